// Stand-in for Google Play's in-app billing service (v3), for the host to hand to bindService in
// this process; no Google Play and no payment are behind it. It keeps the purchases made through it
// and takes no payment: every buy flow it starts ends unbought (see charge).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike Google Play, which signs each purchase, getPurchases gives an empty signature for every
 * item and ignores the continuation token. isBillingSupported answers OK only for type "inapp" at
 * API 3 or above, so subscriptions read as unavailable, and getSkuDetails uses the SKU itself as
 * the title. The buy intent is a broadcast back to this service, not a purchase screen. Since
 * charge returns false, finishBuy records nothing, so getPurchases stays empty and consumePurchase
 * answers NOT_OWNED unless a subclass overrides charge.
 */
public class LocalBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String BUY_ACTION = "com.android.vending.billing.LOCAL_BUY";
    private static final int OK = 0, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ALREADY_OWNED = 7, NOT_OWNED = 8;
    /** The items on sale and their prices. */
    private static final Map<String, String> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("ads_removal", "$2.99");
    }

    private final Context context;
    /** Purchase data of the items owned, by token. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    public LocalBillingService(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finishBuy(intent.getStringExtra("sku"), intent.getStringExtra("payload"));
            }
        }, new IntentFilter(BUY_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Whether the user's payment for the item goes through; this stand-in takes none.
     */
    protected boolean charge(String sku) {
        return false;
    }

    private synchronized void finishBuy(String sku, String payload) {
        if (owned(sku) != null || !charge(sku)) {
            return;
        }
        try {
            String token = UUID.randomUUID().toString();
            purchases.put(token, new JSONObject().put("orderId", "local." + purchases.size())
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", token));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String owned(String sku) {
        for (JSONObject p : purchases.values()) {
            if (p.optString("productId").equals(sku)) return p.optString("purchaseToken");
        }
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (PRICES.containsKey(sku)) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", PRICES.get(sku)).put("title", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!PRICES.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned(sku) != null) return response(ALREADY_OWNED);
        Intent buy = new Intent(BUY_ACTION).setPackage(context.getPackageName())
                .putExtra("sku", sku).putExtra("payload", developerPayload);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject p : purchases.values()) {
            items.add(p.optString("productId"));
            data.add(p.toString());
            signatures.add("");
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? OK : NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
