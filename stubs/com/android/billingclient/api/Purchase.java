// Stand-in for Google Play Billing's Purchase: one bought item, as reported to the purchases listener.
package com.android.billingclient.api;

public final class Purchase {
    private final String originalJson;
    private final String orderId;
    private final String purchaseToken;

    Purchase(String originalJson, String orderId, String purchaseToken) {
        this.originalJson = originalJson;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
