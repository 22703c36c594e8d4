// Stand-in for the Play billing library (com.android.billingclient), which no registry here serves.
// It answers unpaid: the products come from billing_catalog.json, purchases only from a test's
// BillingStandIn.addPurchase, and a purchase flow ends USER_CANCELED. Listeners run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the library's builder uses it to connect to the
     * Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build checks nothing here, while the library's build throws when no
         * PurchasesUpdatedListener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in answer " + code);
    }

    /**
     * Setup always answers OK here and onBillingServiceDisconnected is never called, while the
     * library can report a failed setup or a lost connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        BillingStandIn.connected(this);
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    /**
     * ready turns true in startConnection and never goes back to false in this stub, unlike the
     * library, where a lost connection clears it.
     */
    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), BillingStandIn.purchases(params.productType));
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                boolean found = BillingStandIn.acknowledge(params.purchaseToken);
                responseListener.onAcknowledgePurchaseResponse(result(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                boolean found = BillingStandIn.consume(params.purchaseToken);
                responseListener.onConsumeResponse(result(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> list = new ArrayList<>();
                for (String sku : params.skusList) {
                    JsonObject item = BillingStandIn.catalogueItem(params.skuType, sku);
                    if (item != null) {
                        list.add(new SkuDetails(item.toString()));
                    }
                }
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
            }
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> list = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.productList) {
                    JsonObject item = BillingStandIn.catalogueItem(product.productType, product.productId);
                    if (item != null) {
                        list.add(new ProductDetails(item));
                    }
                }
                responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), list);
            }
        });
    }

    // The flow "opens" (OK) and ends as a user who cancelled: no purchase is made.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow: the stand-in answers USER_CANCELED");
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    // A purchase a test added reaches the app as the real library reports one made outside the app.
    void reportPurchase(final Purchase purchase) {
        BillingStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
                }
            }
        });
    }
}
