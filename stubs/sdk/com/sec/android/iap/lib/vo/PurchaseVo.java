// Stand-in for the Samsung in-app purchase library's PurchaseVo: a confirmed payment of an item.
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
    private final String itemId;
    private final String paymentId;
    private final String purchaseId;

    public PurchaseVo(String itemId, String paymentId, String purchaseId) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
