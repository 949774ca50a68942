// Stand-in for the Samsung in-app purchase library's InboxVo: a purchased item id and its payment id.
package com.sec.android.iap.lib.vo;

public class InboxVo {
    private final String itemId;
    private final String paymentId;

    public InboxVo(String itemId, String paymentId) {
        this.itemId = itemId;
        this.paymentId = paymentId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String dump() {
        return "ItemId: " + itemId + ", PaymentId: " + paymentId;
    }
}
