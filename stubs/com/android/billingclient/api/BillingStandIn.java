// Stand-in for Google Play's billing service behind the stand-in BillingClient: the store of this
// process. The products come from billing_catalog.json (class path); it holds no purchase until a
// test calls addPurchase, so the app runs unpaid. Nothing in the app calls addPurchase or clear.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingStandIn {
    private static final String TAG = "BillingStandIn";

    private static final List<Purchase> purchases = new ArrayList<>();
    private static JsonArray catalogue = null;
    private static BillingClient lastClient = null;
    private static int orderCount = 0;

    // Test entry: a purchase of a catalogue product, reported to the client that connected last
    // (its PurchasesUpdatedListener gets OK with it) and answered by later purchase queries.
    public static Purchase addPurchase(String productType, String productId) {
        BillingClient client;
        Purchase purchase;
        synchronized (BillingStandIn.class) {
            if (catalogueItem(productType, productId) == null) {
                throw new IllegalArgumentException("not in billing_catalog.json: " + productType + " " + productId);
            }
            orderCount++;
            purchase = new Purchase(productType, productId, "standin." + UUID.randomUUID(),
                    String.format("GPA.STANDIN-%04d", orderCount));
            purchases.add(purchase);
            client = lastClient;
        }
        Log.d(TAG, "addPurchase: " + purchase);
        if (client != null) {
            client.reportPurchase(purchase);
        }
        return purchase;
    }

    // Test entry: forget every purchase and the connected client.
    public static synchronized void clear() {
        purchases.clear();
        lastClient = null;
    }

    static synchronized void connected(BillingClient client) {
        lastClient = client;
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(productType)) {
                list.add(purchase);
            }
        }
        return list;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchases.remove(purchase);
                return true;
            }
        }
        return false;
    }

    static synchronized JsonObject catalogueItem(String productType, String productId) {
        if (catalogue == null) {
            catalogue = new JsonArray();
            try (InputStream in = BillingStandIn.class.getResourceAsStream("billing_catalog.json")) {
                catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("products");
            } catch (Exception e) {
                Log.e(TAG, "billing_catalog.json not read: " + e);
            }
        }
        for (JsonElement element : catalogue) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("type").getAsString().equals(productType) && item.get("productId").getAsString().equals(productId)) {
                return item;
            }
        }
        return null;
    }

    // Like the real client, every answer reaches its listener on the main looper.
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
