// Stand-in for the Amazon in-app purchasing SDK's Receipt: a purchased sku and its receipt id.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String sku;
    private final String receiptId;
    private final boolean canceled;

    public Receipt(String sku, String receiptId, boolean canceled) {
        this.sku = sku;
        this.receiptId = receiptId;
        this.canceled = canceled;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
