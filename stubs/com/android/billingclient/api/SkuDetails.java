// Stand-in for the Play billing library (com.android.billingclient), which no registry here serves.
// Made from an entry of billing_catalog.json (see BillingStandIn).
package com.android.billingclient.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SkuDetails {
    private final String originalJson;
    private final JsonObject json;

    SkuDetails(String originalJson) {
        this.originalJson = originalJson;
        this.json = JsonParser.parseString(originalJson).getAsJsonObject();
    }

    public String getSku() {
        return json.get("productId").getAsString();
    }

    public String getPrice() {
        return json.get("price").getAsString();
    }

    public long getPriceAmountMicros() {
        return json.get("price_amount_micros").getAsLong();
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
