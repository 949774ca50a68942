// Stand-in for the kankan wheel widget (WheelView): draws the adapter's text for its current item.
// A tap on the upper half steps back one item, on the lower half forward one (a disabled wheel
// ignores taps). Cyclic wheels wrap around, others stay in range.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws only the current item and steps one item per released tap, where the kankan wheel scrolls
 * and flings.
 */
public class WheelView extends View {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NumericWheelAdapter adapter;
    private boolean cyclic;
    private int currentItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        adapter = viewAdapter;
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * animated is ignored, and a non-cyclic out-of-range index is clamped, whereas the kankan
     * wheel scrolls when animated and leaves that index unchanged.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter != null && adapter.getItemsCount() > 0) {
            float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(adapter.getItemText(currentItem), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setCurrentItem(currentItem + (event.getY() < getHeight() / 2f ? -1 : 1), true);
        }
        return true;
    }
}
