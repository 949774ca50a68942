/*
 * Connects the app to the Amazon in-app purchasing service and mirrors its answers into the shared
 * billing preferences. Each resume asks for user data and, on a background thread, loads the SKUs
 * of database titles flagged iap, then requests their product data. The user data answer in turn
 * starts a paged fetch of purchase updates. The listener callbacks write price:, purchased: and
 * receipt: entries keyed by lowercased SKU, and tell the registered listener when a refresh or
 * purchase completes.
 */
package com.galrolia.library.audio.fragment.billing;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBillingFragment extends BillingFragment {

    private static final String TAG = "AmazonBillingFragment";

    /**
     * Preference keys under which the user data callback stores the store account id and
     * marketplace.
     */
    public static final String KEY_CURRENT_USER_ID = "currentUserId";
    public static final String KEY_CURRENT_MARKETPLACE = "currentMarketplace";

    /**
     * Registers the listener with the application context rather than the activity; every later
     * PurchasingService request reports back through that listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchasingService.registerListener(getActivity().getApplicationContext(), purchasingListener);
        Log.i(TAG, "onCreate: sandbox mode is:" + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the chain that ends in purchase updates: onUserDataResponse requests them once
        // the user answer arrives.
        PurchasingService.getUserData();

        // Runs alongside the user data request; prices arrive separately through
        // onProductDataResponse.
        new LoadSkuSetTask().execute();
    }

    @Override
    public void startPurchase(@NonNull String sku) {
        // The .abibleen suffix is rewritten as .abibleEN, the same form LoadSkuSetTask uses for
        // product data; the result comes back through onPurchaseResponse.
        PurchasingService.purchase(sku.replace(".abibleen", ".abibleEN"));
    }

    /***************** Internal **********************/

    private final PurchasingListener purchasingListener = new PurchasingListener() {

        // Stores the user id and marketplace only on success; on FAILED or NOT_SUPPORTED the
        // editor is applied empty, so earlier values stay.
        public void onUserDataResponse(final UserDataResponse response) {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            SharedPreferences.Editor editor = getBillingPreferences().edit();
            switch (status) {
                case SUCCESSFUL:
                    editor.putString(KEY_CURRENT_USER_ID, response.getUserData().getUserId());
                    editor.putString(KEY_CURRENT_MARKETPLACE, response.getUserData().getMarketplace());
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    break;
            }
            editor.apply();
            // Purchase updates are requested whatever the status, so receipts are refreshed even
            // when user data failed.
            PurchasingService.getPurchaseUpdates(false);
        }

        public void onProductDataResponse(final ProductDataResponse response) {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    for (String unavailableSku : unavailableSkus) {
                        Log.v(TAG, "Unavailable SKU:" + unavailableSku);
                    }

                    SharedPreferences.Editor editor = getBillingPreferences().edit();
                    final Map<String, Product> products = response.getProductData();
                    for (String key : products.keySet()) {
                        Product product = products.get(key);
                        // Lowercasing the key makes a store SKU such as a.abibleEN produce
                        // price:a.abibleen, so the .abibleEN form does not reach the preference
                        // keys.
                        editor.putString("price:" + key.toLowerCase(), product.getPrice());
                    }
                    editor.apply();

                    // The listener is told only on success; a FAILED answer is only logged.
                    if (getListener() != null) {
                        getListener().onInventoryRefreshDone();
                    }
                    break;

                case FAILED:
                    Log.v(TAG, "ProductDataRequestStatus: FAILED");
                    break;
            }
        }

        public void onPurchaseResponse(final PurchaseResponse response) {
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    SharedPreferences.Editor editor = getBillingPreferences().edit();
                    final Receipt receipt = response.getReceipt();
                    // A cancelled receipt clears the purchased flag but leaves any earlier receipt
                    // entry in place.
                    if (receipt.isCanceled()) {
                        editor.putBoolean("purchased:" + receipt.getSku().toLowerCase(), false);
                    } else {
                        editor.putBoolean("purchased:" + receipt.getSku().toLowerCase(), true);
                        editor.putString("receipt:" + receipt.getSku().toLowerCase(), receipt.getReceiptId());
                        Log.d(TAG, "Purchased " + receipt.getSku());
                    }
                    editor.apply();
                    break;
            }

            // Runs for every status, not only SUCCESSFUL, so the listener hears back after any
            // purchase attempt.
            if (getListener() != null) {
                getListener().onInventoryRefreshDone();
            }
        }

        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    SharedPreferences.Editor editor = getBillingPreferences().edit();
                    final List<Receipt> receipts = response.getReceipts();
                    for (Receipt receipt : receipts) {
                        if (receipt.isCanceled()) {
                            editor.putBoolean("purchased:" + receipt.getSku().toLowerCase(), false);
                        } else {
                            editor.putBoolean("purchased:" + receipt.getSku().toLowerCase(), true);
                            editor.putString("receipt:" + receipt.getSku().toLowerCase(), receipt.getReceiptId());
                            Log.d(TAG, "Purchased " + receipt.getSku());
                        }
                    }
                    editor.apply();

                    // Receipts come in pages: while hasMore is true another request is issued and
                    // this callback runs again, and the listener is told only after the last page.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    } else {
                        if (getListener() != null) {
                            getListener().onInventoryRefreshDone();
                        }
                    }
                    break;

                case FAILED:
                    break;
            }
        }
    };

    /**
     * Reads SKUs off the main thread and hands them to the store from onPostExecute on the main
     * thread.
     */
    private class LoadSkuSetTask extends AsyncTask<Void, Void, Set<String>> {
        @Override
        protected Set<String> doInBackground(Void... params) {
            List<Title> titles = null;
            try {
                Dao<Title, Long> titleDao = DatabaseHelper.with(getContext()).getTitleDao();
                // Selects titles whose iap column equals true.
                titles = titleDao.queryForEq("iap", true);
            } catch (SQLException e) {
                Log.e(TAG, "Problem loading database", e);
            }
            // On a database error titles stays null and the task returns null rather than an empty
            // set.
            if (titles == null) {
                return null;
            }

            Set<String> skuList = new HashSet<>(titles.size());
            for (Title title : titles) {
                // Same rewrite as startPurchase, for example x.abibleen becomes x.abibleEN; the
                // HashSet keeps one entry for titles that map to the same SKU.
                String sku = title.sku.replace(".abibleen", ".abibleEN");
                Log.d(TAG, sku);
                skuList.add(sku);
            }
            return skuList;
        }

        @Override
        protected void onPostExecute(Set<String> s) {
            super.onPostExecute(s);

            // Prices for these SKUs come back through onProductDataResponse.
            PurchasingService.getProductData(s);
        }
    }
}
