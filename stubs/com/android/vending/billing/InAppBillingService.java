// Stand-in for the Play Store's billing service (the store is not rebuilt). It answers unpaid:
// nothing is owned until a test's own call pay(sku) records a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Answers the version-3 billing calls from an in-memory map of owned purchases, which pay fills
 * and consumePurchase empties, so each test decides what is owned.
 */
public class InAppBillingService extends Service {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ALREADY_OWNED = 7, NOT_OWNED = 8;
    /** sku of each owned purchase: {purchaseToken, purchase data, signature}. */
    private final Map<String, String[]> owned = new ConcurrentHashMap<>();
    private final Map<String, String> payloads = new ConcurrentHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only version 3 with type inapp is supported here, whereas Google Play also supports
            // subscriptions.
            return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject(Map.of("productId", sku, "type", type)).toString());
            }
            Bundle answer = response(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (owned.containsKey(sku)) {
                return response(ALREADY_OWNED);
            }
            payloads.put(sku, developerPayload);
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            Bundle answer = response(OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue()[1]);
                signatures.add(purchase.getValue()[2]);
            }
            Bundle answer = response(OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.values().removeIf(purchase -> purchase[0].equals(purchaseToken)) ? OK : NOT_OWNED;
        }
    };

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A test's own call: pays for sku and returns what the purchase screen hands back. */
    public Intent pay(String sku) {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject(Map.of("orderId", "GPA." + token, "productId", sku, "purchaseToken", token,
                "developerPayload", payloads.getOrDefault(sku, ""))).toString();
        String signature;
        try {
            // A plain SHA-256 digest of the data, not the RSA signature Google Play makes, so a
            // check against the app's public key does not accept it.
            signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, new String[] {token, data, signature});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
