// Stand-in for the Google Play in-app billing helper's Purchase: a confirmed purchase of a sku.
package com.android.vending.util;

public class Purchase {
    private final String sku;
    private final String signature;
    private final String originalJson;
    private final int purchaseState;

    Purchase(String sku, String signature, String originalJson, int purchaseState) {
        this.sku = sku;
        this.signature = signature;
        this.originalJson = originalJson;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
