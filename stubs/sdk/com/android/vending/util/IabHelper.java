// Stand-in for the Google Play in-app billing helper (IabHelper): answers unpaid, later on the
// main thread. Setup and queries succeed; the inventory holds the purchases confirmed since the
// last forgetPurchases(). A purchase flow starts the store's purchase screen for a result, whose
// answer ends it cancelled unless a test confirmed the purchase.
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

    private static boolean confirmNext;

    /** For tests only: the store confirms the next purchase flow. Nothing in the app calls this. */
    public static void confirmNextPurchase() {
        confirmNext = true;
    }

    private static final Map<String, Purchase> purchases = new HashMap<>();

    /** For the host's fresh device: the store holds no purchases. Nothing in the app calls this. */
    public static void forgetPurchases() {
        purchases.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private String purchaseSku;
    private boolean purchaseConfirmed;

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
        for (Purchase purchase : purchases.values()) {
            inventory.addPurchase(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseConfirmed = confirmNext;
        confirmNext = false;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku),
                requestCode);
    }

    /** Ends the started purchase flow with the purchase screen's answer; false if it is not for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_OK && purchaseConfirmed) {
            String json = "{\"productId\":\"" + purchaseSku + "\",\"purchaseState\":0}";
            Purchase purchase = new Purchase(purchaseSku, "unsigned", json, 0);
            purchases.put(purchaseSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        }
        return true;
    }
}
