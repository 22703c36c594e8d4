// Stand-in for the Play billing library (com.android.billingclient), which no registry here serves.
// Made from an entry of billing_catalog.json (see BillingStandIn).
package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    private final List<SubscriptionOfferDetails> offerDetails;

    ProductDetails(JsonObject item) {
        if (item.has("offerToken")) {
            offerDetails = new ArrayList<>();
            offerDetails.add(new SubscriptionOfferDetails(item.get("offerToken").getAsString()));
        } else {
            offerDetails = null;    // one-time products have no offers, as in the real library
        }
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offerDetails;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
