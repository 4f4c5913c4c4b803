/*
 * Static helpers for the in-app billing service, always asking for API version 3 and "inapp"
 * items. CheckSupport gates purchases and queries. BuyItem starts the store's buy screen, whose
 * result returns to the activity's onActivityResult under REQUEST_CODE, and CostItem consumes a
 * purchase by its token. GetAllSkuDetails and CostAllPurchasedItem run their remote calls on a new
 * thread and report through UnityCydarioActivity's static Unity callbacks, so those callbacks run
 * off the main thread. TryRemindOperation shows a toast in Chinese or English depending on the
 * device language.
 */
package com.cydario.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cydario.flipped.UnityCydarioActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABHelper {
    public final static String TAG_IAB = "iab";
    /**
     * Empty until UnityCydarioActivity.onCreate sets it; every billing call sends it.
     */
    public static String packageName = "";
    /**
     * The activity handles a result only when its request code equals this value.
     */
    public static int REQUEST_CODE = 13801;

    /**
     * Returns 0 when in-app billing is supported, -1 when no service is bound, -2 for a non-zero
     * billing response and -3 after a RemoteException.
     */
    public static int CheckSupport(IInAppBillingService service) {
        if (null == service) {
            Log.e(TAG_IAB, "IABService is null");
            return -1;
        } else {
            try {
                int isSucc = service.isBillingSupported(3, packageName, "inapp");
                if (0 != isSucc) {
                    Log.e(TAG_IAB, "not support Billing, error code:" + isSucc);
                    return -2;
                } else {
                    return 0;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return -3;
    }

    public static void GetAllSkuDetails(String skus, final IInAppBillingService service) {
        final Bundle queryBundle = new Bundle();
        ArrayList<String> skuList = new ArrayList<String>();
        JSONArray skuArray;
        // If parsing fails partway, the ids gathered so far are still queried; a string that is
        // not an array gives an empty list.
        try {
            skuArray = new JSONArray(skus);
            for (int i = 0; i < skuArray.length(); i++) {
                skuList.add(skuArray.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG_IAB, "GetAllSkuDetails"+e.toString());
        }

        queryBundle.putStringArrayList("ITEM_ID_LIST", skuList);
        // The query runs on its own thread, so the method returns before any result and the Unity
        // callback comes from that thread.
        Thread queryThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Bundle skuDetails = service.getSkuDetails(3, packageName, "inapp", queryBundle);
                    int ret = skuDetails.getInt("RESPONSE_CODE");
                    Log.d(TAG_IAB, "GetAllSkuDetails, response:" + ret);
                    // A non-zero response sends nothing to Unity; a zero response without
                    // DETAILS_LIST sends "[]".
                    if (ret == 0) {
                        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                        JSONArray jsonArray = new JSONArray();
                        if (detailsList != null) {
                            // Each entry is added as a string, so Unity receives an array of JSON
                            // texts rather than nested objects.
                            for (String item : detailsList)
                                jsonArray.put(item);
                        }
                        UnityCydarioActivity.GetItemsCallUnity(jsonArray.toString());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        queryThread.start();
    }

    /**
     * 服务链接成功时，拿出已购买项并消耗
     *
     * @param service billing service to query and consume with
     */
    static void CostAllPurchasedItem(final IInAppBillingService service) {
        Thread queryThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Bundle ownedItems = service.getPurchases(3, packageName, "inapp", "");
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Purchase data and signatures are paired by index, so entry i of each list
                    // must describe the same purchase.
                    if (response == 0) {
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        if (purchaseDataList != null) {
                            for (int i = 0; i < purchaseDataList.size(); i++) {
                                String purchaseData = purchaseDataList.get(i);
                                String purchaseSignature = signatureList.get(i);
                                // Any exception, such as a JSON error on one entry, ends the whole
                                // loop in the catch below, leaving later items for the next
                                // connection.
                                JSONObject jsonData = new JSONObject(purchaseData);
                                String sku = jsonData.getString("productId");
                                String orderId = jsonData.getString("orderId");
                                String token = jsonData.optString("token", jsonData.optString("purchaseToken"));
                                Log.d(TAG_IAB, "purchaseData is:" + purchaseData);

                                // Entries without a token are skipped rather than consumed.
                                if (token == null || token.isEmpty()) {
                                    continue;
                                }

                                // Each consumed item is reported to Unity with its order id,
                                // payload and signature, just as a fresh purchase is in the
                                // activity.
                                boolean success = CostItem(sku, token, service);
                                if (success) {
                                    UnityCydarioActivity.CostSuccCallUnity(orderId, purchaseData, purchaseSignature);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        queryThread.start();

    }

    /**
     * Returns true only when consumePurchase answers 0; a RemoteException leaves resCode at -1 and
     * gives false. Runs on the calling thread.
     */
    public static boolean CostItem(String sku, String token, IInAppBillingService service) {
        int resCode = -1;
        try {
            resCode = service.consumePurchase(3, packageName, token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG_IAB, "comsume sku:" + sku + ", token:" + token);
        if (resCode == 0) {
            Log.d(TAG_IAB, "Successfully consumed sku: " + sku);
        } else {
            Log.d(TAG_IAB, "Error consuming consuming sku " + sku + ". " + resCode);
        }

        return resCode == 0;
    }

    /**
     * Every failure is caught and only printed, and a missing BUY_INTENT only logs, so the user
     * sees nothing in either case.
     */
    public static void BuyItem(String sku, Activity context, IInAppBillingService service) {

        try {
            Log.d(TAG_IAB, "Try BuyItem");
            Bundle buyIntentBundle = service.getBuyIntent(3, packageName, sku, "inapp", "bGoadV7gAyqDXvKRqqOJTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                Log.d(TAG_IAB, "maybe had purchased this item");
            } else {
                // The buy screen's result returns to context's onActivityResult under
                // REQUEST_CODE; the three zeros are the flag mask, flag values and extra flags.
                context.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void TryRemindOperation(Context context) {
        Toast.makeText(context, GetShowTip(context), Toast.LENGTH_LONG).show();
    }

    private static String GetShowTip(Context context) {
        if (IsZh(context)) {
            return "请开启Google Play商店的后台弹出界面权限!";
        } else {
            return "Enable the background popup permissions for the Google Play store!";
        }
    }

    /**
     * True when the language code ends in "zh", as for Chinese locales; "en" and others give
     * false.
     */
    public static boolean IsZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    private static void GotoMiuiPermission(Context context) {
        Log.d(TAG_IAB, "goto permission");
        String storePackName = "com.android.vending";
        try {
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            localIntent.putExtra("extra_pkgname", storePackName);
            context.startActivity(localIntent);
        } catch (Exception e) {
            try {
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", storePackName);
                context.startActivity(localIntent);
            } catch (Exception ee) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", storePackName, null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        }
    }
}
