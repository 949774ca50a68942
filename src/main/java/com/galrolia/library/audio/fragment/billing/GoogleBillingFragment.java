/*
 * Drives Google Play in-app billing through IabHelper and keeps the shared billing preferences in
 * step with it. On creation a background task loads the SKUs of database titles flagged iap. Only
 * then is the helper built and set up, after which it queries inventory for those SKUs, rewrites
 * the preferences with prices and purchase records, and notifies the listener. Purchases started
 * through startPurchase come back through onActivityResult, which hands the result to the helper,
 * and finish in onIabPurchaseFinished.
 */
package com.galrolia.library.audio.fragment.billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.android.vending.util.SkuDetails;
import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GoogleBillingFragment extends BillingFragment implements IabHelper.OnIabPurchaseFinishedListener {

    private static final String TAG = "BillingFragment";
    /**
     * Passed to launchPurchaseFlow so the helper can match the result that arrives in
     * onActivityResult.
     */
    private static final int RC_REQUEST = 10001; // request code for the purchase flow

    /**
     * Null until LoadSkusTask reaches onPostExecute; until then startPurchase and onActivityResult
     * skip it.
     */
    private IabHelper iabHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SKUs and inventory are loaded once per fragment creation, not on each resume.
        new LoadSkusTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (iabHelper != null) {
            // Lets the helper finish the purchase flow it launched and report the outcome to
            // onIabPurchaseFinished.
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.purchase_cancelled_this, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        Log.d(TAG, "Purchase successful.");

        SharedPreferences preferences = getBillingPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("purchased:" + purchase.getSku(), true);
        editor.putString("signature:" + purchase.getSku(), purchase.getSignature());
        editor.putString("originalJson:" + purchase.getSku(), purchase.getOriginalJson());
        editor.apply();

        if (getListener() != null) {
            getListener().onPurchaseFinished(purchase.getSku());
        }
    }

    @Override
    public void startPurchase(@NonNull String sku) {
        try {
            if ((iabHelper != null) && (getActivity() != null)) {
                // This fragment is the finish callback, and the result carries RC_REQUEST back
                // through onActivityResult.
                iabHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, this, "");
            }
        } catch (Exception e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.purchase_billing_unavailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
            Log.e(TAG, "Problem with iab helper", e);
        }
    }

    /***************** Internal **********************/

    private class LoadSkusTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Collects the SKUs of titles whose iap column equals true, unchanged and in query order.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            List<Title> titles = null;
            try {
                Dao<Title, Long> titleDao = DatabaseHelper.with(getContext()).getTitleDao();
                titles = titleDao.queryForEq("iap", true);
            } catch (SQLException e) {
                Log.e(TAG, "Problem loading database", e);
            }
            // A database error yields null instead of an empty list.
            if (titles == null) return null;

            List<String> skuList = new ArrayList<>(titles.size());
            for (Title title : titles) {
                Log.d(TAG, title.sku);
                skuList.add(title.sku);
            }
            return skuList;
        }

        @Override
        protected void onPostExecute(final List<String> skus) {
            super.onPostExecute(skus);

            Log.d(TAG, "Creating IAB helper.");
            // Built on the main thread only after the SKUs are known, since the inventory query
            // below needs them; the key comes from the billing_api_key string resource.
            iabHelper = new IabHelper(getActivity(), getString(R.string.billing_api_key));

            // start iabHelper
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    // When setup fails the helper stays assigned but no inventory is queried, and
                    // the preferences keep their old values.
                    if (!result.isSuccess()) {
                        Log.d(TAG, "Problem setting up in-app billing: " + result);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            R.string.purchase_billing_unavailable,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                        return;
                    }
                    Log.d(TAG, "Setup successful. Querying inventory.");

                    // Passing true asks for SKU details as well as purchases, which supplies the
                    // prices written below.
                    iabHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // A null inventory leaves the preferences untouched and the listener
                            // is not told.
                            if (inventory == null) {
                                return;
                            }

                            SharedPreferences preferences = getBillingPreferences();
                            SharedPreferences.Editor editor = preferences.edit();
                            // Clearing first drops every entry in the billing preferences, so
                            // after apply they hold only what this query reported; a SKU bought
                            // earlier but absent from the inventory loses its purchased flag.
                            editor.clear();

                            for (String sku : skus) {
                                if (inventory.hasDetails(sku)) {
                                    SkuDetails details = inventory.getSkuDetails(sku);
                                    Log.d(TAG, details.toString());
                                    editor.putString("price:" + details.getSku(), details.getPrice());
                                }
                                if (inventory.hasPurchase(sku)) {
                                    Purchase purchase = inventory.getPurchase(sku);
                                    // Purchase state 0 records the flag, signature and JSON; any
                                    // other state removes those three entries.
                                    if (purchase.getPurchaseState() == 0) {
                                        editor.putBoolean("purchased:" + sku, true)
                                                .putString("signature:" + purchase.getSku(), purchase.getSignature())
                                                .putString("originalJson:" + purchase.getSku(),
                                                purchase.getOriginalJson());
                                    } else {
                                        editor.remove("purchased:" + sku)
                                                .remove("signature:" + purchase.getSku())
                                                .remove("originalJson:" + purchase.getSku());
                                    }
                                }
                            }
                            editor.apply();

                            // Called once, after every SKU has been written.
                            if (getListener() != null) {
                                getListener().onInventoryRefreshDone();
                            }
                        }
                    });
                }
            });
        }
    }
}
