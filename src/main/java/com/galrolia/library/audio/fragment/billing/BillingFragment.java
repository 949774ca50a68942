package com.galrolia.library.audio.fragment.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

/**
 * Base of the store-specific billing fragments. They keep purchase state and store prices in the
 * "purchases" preferences (purchased:, price:, signature:, originalJson:, receipt:, paymentId:,
 * purchaseId:, currentUserId) that the lists and DownloadService read. The host activity must
 * implement OnFragmentInteractionListener, or onAttach throws.
 */
public abstract class BillingFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Store answers can arrive after a detach, so the preferences come from the application
        // context.
        context = activity.getApplicationContext();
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

    public OnFragmentInteractionListener getListener() {
        return listener;
    }

    public SharedPreferences getBillingPreferences() {
        return context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    public abstract void startPurchase(@NonNull String sku);

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onPurchaseFinished(String sku);

        void onInventoryRefreshDone();
    }
}
