/*
 * Lets the user pick a sleep-timer length on two cyclic wheels, hours 0 to 23 and minutes 0 to 59,
 * and starts or stops the timer in the host activity with a toggle button. A change listener keeps
 * the pair from being 0:00 by moving minutes to 1. The wheels start from the activity's
 * preferences (default 0 h 30 min) on a fresh start, or from the saved state after recreation.
 * Toggling saves the chosen time to those preferences and calls the host's start or stop. onResume
 * syncs the toggle and the wheel enabled state with the host's timer state.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galrolia.library.audio.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerFragment extends Fragment {
    private static final String KEY_LAST_HOUR = "hours";
    private static final String KEY_LAST_MINUTE = "minutes";
    private OnFragmentInteractionListener listener;
    private ToggleButton startStopToggleButton;
    private WheelView hoursWheelView;
    private WheelView minutesWheelView;

    public TimerFragment() {
    }

    /**
     * Stores the flag as the "timeTimerActive" argument. onResume takes its state from the
     * listener's isTimerActive.
     */
    public static TimerFragment newInstance(boolean timeTimerActive) {
        TimerFragment fragment = new TimerFragment();
        Bundle args = new Bundle();
        args.putBoolean("timeTimerActive", timeTimerActive);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the duration at least one minute. Both wheels reading 0 moves minutes to 1 with
     * animation, and that change re-enters this check, which then finds 0:01.
     */
    private void correctZeroTime() {
        int hour = hoursWheelView.getCurrentItem();
        int min = minutesWheelView.getCurrentItem();

        if (hour == 0 && min == 0) {
            minutesWheelView.setCurrentItem(1, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer_duration, container, false);

        hoursWheelView = (WheelView) view.findViewById(R.id.wheelViewHours);
        minutesWheelView = (WheelView) view.findViewById(R.id.wheelViewMinutes);
        hoursWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 23));
        hoursWheelView.setCyclic(true);
        // "%02d" pads minutes, so 5 shows as "05".
        minutesWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59, "%02d"));
        minutesWheelView.setCyclic(true);
        hoursWheelView.setMinimumWidth(50);
        minutesWheelView.setMinimumWidth(50);
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldValue, int newValue) {
                correctZeroTime();
            }
        };
        // The same listener is registered on both wheels, so either wheel reaching 0 while the
        // other is 0 triggers the correction.
        minutesWheelView.addChangingListener(listener);
        hoursWheelView.addChangingListener(listener);

        if (savedInstanceState == null) {
            // get last set time
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            hoursWheelView.setCurrentItem(prefs.getInt(KEY_LAST_HOUR, 0));
            minutesWheelView.setCurrentItem(prefs.getInt(KEY_LAST_MINUTE, 30));
        } else {
            hoursWheelView.setCurrentItem(savedInstanceState.getInt(KEY_LAST_HOUR, 0));
            minutesWheelView.setCurrentItem(savedInstanceState.getInt(KEY_LAST_MINUTE, 30));
        }

        startStopToggleButton = (ToggleButton) view.findViewById(R.id.btnTimerStartStop);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean timeTimerActive = false;
        if (listener != null) {
            timeTimerActive = listener.isTimerActive();
        }
        // Detaches the listener before setChecked, so restoring the state does not call start or
        // stop on the host again.
        startStopToggleButton.setOnCheckedChangeListener(null);
        startStopToggleButton.setChecked(timeTimerActive);
        // The wheels are locked while a timer runs, so the shown time stays the one that was
        // started.
        hoursWheelView.setEnabled(!timeTimerActive);
        minutesWheelView.setEnabled(!timeTimerActive);

        startStopToggleButton.setOnCheckedChangeListener(toggleButtonListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int min = minutesWheelView.getCurrentItem();
        int hour = hoursWheelView.getCurrentItem();

        outState.putInt(KEY_LAST_HOUR, hour);
        outState.putInt(KEY_LAST_MINUTE, min);
    }

    /**
     * Called for each toggle change by the user. Checked starts a new timer with the current wheel
     * values, unchecked stops it, and both save the wheel values first.
     */
    public void onToggleStartStop(boolean checked) {
        hoursWheelView.setEnabled(!checked);
        minutesWheelView.setEnabled(!checked);
        int min = minutesWheelView.getCurrentItem();
        int hour = hoursWheelView.getCurrentItem();

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_LAST_HOUR, hour).putInt(KEY_LAST_MINUTE, min).apply();

        if (checked) {
            // The arguments are passed minutes first, matching startNewTimeTimer(min, hour).
            if (listener != null) listener.startNewTimeTimer(min, hour);
        } else {
            if (listener != null) listener.stopTimer();
        }
    }

    private final CompoundButton.OnCheckedChangeListener toggleButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            onToggleStartStop(checked);
        }

    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void startNewTimeTimer(int min, int hour);

        void stopTimer();

        /**
         * Read in onResume to set the toggle and lock the wheels.
         */
        boolean isTimerActive();
    }

}
