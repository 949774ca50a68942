// Stand-in for the Google Play in-app billing helper's SkuDetails: a sku and its price.
package com.android.vending.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
