// Stand-in for the Google Play in-app billing helper (IabHelper): answers unpaid, later on the
// main thread. Setup and queries succeed with no purchases; every purchase flow ends cancelled.
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Map<String, String> testPrices = new HashMap<>();

    /** For tests only: gives a sku a price (null takes it away). Nothing in the app calls this. */
    public static void setTestPrice(String sku, String price) {
        testPrices.put(sku, price);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (testPrices.get(sku) != null) {
                    inventory.addSkuDetails(new SkuDetails(sku, testPrices.get(sku)));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
