/*
 * Shows a time text view that the host activity fills and toggles, and forwards taps on it to the
 * activity. show, hide and setText may be called before onCreateView has found the view. In that
 * case the call throws on the null field, and the catch logs it instead of passing it to the
 * caller.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrolia.library.audio.R;

public class TimeIndicatorFragment extends Fragment {
    private static final String TAG = "TimeIndicatorFragment";

    private OnFragmentInteractionListener listener;
    private TextView timeIndicator;

    public TimeIndicatorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_indicator, container, false);

        // The layout must contain a TextView with the platform text1 id.
        timeIndicator = (TextView) view.findViewById(android.R.id.text1);

        // Taps after onDetach are ignored because the listener is cleared there.
        timeIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeClicked();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the interface, otherwise attaching fails with a message
            // naming the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Start showing time.
     */
    public void show() {
        try {
            timeIndicator.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "Problem", e);
        }
    }

    /**
     * Hide time indicator.
     */
    public void hide() {
        try {
            timeIndicator.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "Problem", e);
        }
    }

    /**
     * Set text of time indicator.
     */
    public void setText(String time) {
        try {
            timeIndicator.setText(time);
        } catch (Exception e) {
            Log.e(TAG, "Problem", e);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onTimeClicked();
    }

}
