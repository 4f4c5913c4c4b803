/*
 * Hosts the Unity player and adds in-app billing, vibration and a store-page link that the game's
 * scripts can call. onCreate binds the billing service through an IABServiceConnection whose
 * IABService stays null until the connection completes, so Purchase and GetAllSkusDetails check
 * support first and do nothing without it. A purchase result comes back through onActivityResult,
 * where the item is consumed and only then reported. Replies reach Unity via UnitySendMessage on
 * the object named in the static callObjName, which Purchase overwrites and which both purchase
 * and SKU-list replies use.
 */
package com.cydario.flipped;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.cydario.iab.IABHelper;
import com.cydario.iab.IABServiceConnection;
import com.game.plugin.protocol;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import utils.gamebox.req.ProtocolBase;

public class UnityCydarioActivity extends UnityPlayerActivity {
    /**
     * Static, so the latest Purchase call also decides where later replies go, including those
     * from consuming owned items at startup.
     */
    private static String callObjName = "GameController";
    protected IABServiceConnection iabServiceConnection = new IABServiceConnection();
    /**
     * Static so StartShock can use it without an instance; it stays null until onCreate runs.
     */
    private static Vibrator vibrator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Runs before super.onCreate, so before the Unity player is set up.
        protocol.r(this);
        super.onCreate(savedInstanceState);
        // Every IABHelper billing call sends this name, and it is set before bindService so it is
        // ready when the connection triggers CostAllPurchasedItem.
        IABHelper.packageName = this.getPackageName();
        vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        // Binding is asynchronous: IABService is filled in later by onServiceConnected, so billing
        // calls made before then see null.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.bindService(serviceIntent, iabServiceConnection, BIND_AUTO_CREATE);

        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onStart() {
        // Runs before super.onStart on every start, including after onRestart.
        ProtocolBase.postRequest(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips unbinding when the connection never completed or was already reported lost.
        if (iabServiceConnection.IABService != null) {
            this.unbindService(iabServiceConnection);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result Intent gets a toast asking the user to allow the store's background
        // pop-ups.
        if (null != data) {
            OnResult(requestCode, data);
        } else {
            Log.e("iab", "onActivityResult intent is null, requestCode:" + requestCode);
            IABHelper.TryRemindOperation(this);
        }
    }

    private void OnResult(int requestCode, Intent data) {
        Log.d("iab", "requestCode:" + requestCode + ", resultCode:" + requestCode);
        // Only results for IABHelper's buy request code are handled; others end after the log line
        // above.
        if (requestCode == IABHelper.REQUEST_CODE) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d("iab", "responseCode " + responseCode + ", purchaseData:" + purchaseData + ", purchaseSignature:" + purchaseSignature);
            // A missing or empty payload ends here without consuming or notifying Unity, whatever
            // responseCode holds.
            if (null != purchaseData && !purchaseData.isEmpty()) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String orderId = jo.getString("orderId");
                    Toast.makeText(getApplicationContext(), "buy success.sku:" + sku, Toast.LENGTH_LONG).show();
                    Log.d("iab", "buy success.sku:" + sku);
                    // Reads "token", falling back to "purchaseToken"; with neither, optString
                    // yields an empty string.
                    String token = jo.optString("token", jo.optString("purchaseToken"));
                    // Consumption runs on this thread, and Unity hears of the purchase only if it
                    // succeeds; otherwise the item stays owned until CostAllPurchasedItem retries
                    // on the next service connection.
                    boolean consumed = IABHelper.CostItem(sku, token, iabServiceConnection.IABService);
                    if (consumed) {
                        CostSuccCallUnity(orderId, purchaseData, purchaseSignature);
                    }
                } catch (JSONException e) {
                    Log.e("iab", "拼装unity的json参数出错:" + e);
                }

            }
        }
    }

    /**
     * Vibrates for millisec milliseconds, e.g. 200 for a fifth of a second; does nothing before
     * onCreate sets vibrator.
     */
    public static void StartShock(long millisec) {
        if (null != vibrator) {
            vibrator.vibrate(millisec);
            Log.i("cydario", "shock...");
        }
    }

    /**
     * Returns CheckSupport's code: 0 means BuyItem was called, -1 no service yet, -2 billing
     * unsupported, -3 remote failure; the callback object changes only on 0.
     */
    public int Purchase(String skuName, String objName) {
        int isSucc = IABHelper.CheckSupport(iabServiceConnection.IABService);
        if (0 == isSucc) {
            callObjName = objName;
            IABHelper.BuyItem(skuName, this, iabServiceConnection.IABService);
        }
        return isSucc;
    }

    /**
     * skusJson should be a JSON array of product ids such as ["a","b"]; results arrive later
     * through GetItemsCallUnity from a worker thread.
     */
    public void GetAllSkusDetails(String skusJson) {
        if (null == skusJson || skusJson.isEmpty()) {
            Log.e("iab", "no skus, check params");
            return;
        }
        final IInAppBillingService service = iabServiceConnection.IABService;
        if (0 == IABHelper.CheckSupport(service)) {
            IABHelper.GetAllSkuDetails(skusJson, service);
        }
    }

    /**
     * Also called from IABHelper's worker thread; a failed put is only printed, so Unity may get a
     * partial object.
     */
    public static void CostSuccCallUnity(String orderId, String purchaseData, String purchaseSignature) {
        JSONObject sendParam = new JSONObject();
        try {
            sendParam.put("OrderId", orderId);
            sendParam.put("PurchaseData", purchaseData);
            sendParam.put("PurchaseSignature", purchaseSignature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("iab", "call unity objName" + callObjName + "func:OnPurchaseSuccCallback.sendParam:" + sendParam.toString());
        UnityPlayer.UnitySendMessage(callObjName, "OnPurchaseSuccCallback", sendParam.toString());
    }

    /**
     * Forwards the JSON array text built in IABHelper.GetAllSkuDetails unchanged.
     */
    public static void GetItemsCallUnity(String itemDetailsJson) {
        Log.d("iab","call unity objName" + callObjName + "func:OnGetSkusCallback.sendParam:" + itemDetailsJson);
        UnityPlayer.UnitySendMessage(callObjName, "OnGetSkusCallback", itemDetailsJson);
    }

    public void DoEvaluation()
    {
        // With the store app installed the view intent is pinned to it; otherwise any app handling
        // the web link may open it.
        if(IsInstalledPlayStore())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cydario.flipped"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }
        else
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cydario.flipped")));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, leaving packageInfo
     * null and the result false.
     */
    public boolean IsInstalledPlayStore()
    {
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

}
