// Stand-in for the Play billing library (com.android.billingclient), which no registry here serves.
// Only BillingStandIn.addPurchase (a test's call) makes one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    final String productType;
    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    boolean acknowledged = false;

    Purchase(String productType, String productId, String purchaseToken, String orderId) {
        this.productType = productType;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    /**
     * Always PURCHASED in this stub, while the library's purchases can also report PENDING or
     * UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return getSkus();
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> list = new ArrayList<>();
        list.add(productId);
        return list;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase(" + productType + "/" + productId + ", order " + orderId + ", acknowledged " + acknowledged + ")";
    }
}
