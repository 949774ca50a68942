// Stand-in for the kankan wheel widget's OnWheelChangedListener: told a wheel's old and new item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
