/*
 * Drives UnityCydarioActivity under Robolectric against the InAppBillingService class, which each
 * test binds before launch so that the activity's bind request reaches it. Messages for the game
 * appear in the log under tag Unity, and awaitUnity polls that log because they can arrive after
 * the triggering call returns. Tests cover binding and Facebook activation on start, consuming
 * purchases already owned, the purchase flow and its refusals, the locale-dependent reminder, SKU
 * details, vibration and the store-page link.
 */
package com.cydario.flipped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.os.Vibrator;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.cydario.flipped.resources.R;
import com.cydario.iab.IABHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityCydarioActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private InAppBillingService store;

    @Before
    public void bindStore() throws ReflectiveOperationException {
        Field callObjName = UnityCydarioActivity.class.getDeclaredField("callObjName");
        callObjName.setAccessible(true);
        callObjName.set(null, "GameController"); // as at the process's start: the statics outlive each test here
        // A fresh service per test, so no purchase recorded by pay carries over from an earlier
        // test.
        store = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registers the service's binder as the answer to bindService with this intent, so the
        // activity's connection receives it when it binds on start.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
    }

    private ActivityController<UnityCydarioActivity> launch() {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage("com.cydario.flipped");
        // Fails if the manifest stops naming UnityCydarioActivity as the launcher; setup() then
        // runs it from create through resume.
        assertEquals(UnityCydarioActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(UnityCydarioActivity.class, launcher).setup();
    }

    /** What the game received by the call method, waiting for the billing threads. */
    private static String awaitUnity(String gameObject, String method) throws InterruptedException {
        String prefix = gameObject + "." + method + ": ";
        // At most 100 polls 50 ms apart, about five seconds, before the test fails.
        for (int tries = 0; tries < 100; tries++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.startsWith(prefix)) {
                    // The first matching entry wins, and only the text after the prefix is
                    // returned: "Shop.OnPurchaseSuccCallback: {...}" gives "{...}".
                    return item.msg.substring(prefix.length());
                }
            }
            Thread.sleep(50);
        }
        fail("the game got no " + prefix);
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    private static List<String> ownedByStore(UnityCydarioActivity activity) throws RemoteException {
        // Asks the bound service directly, with API version 3 and an empty continuation token; an
        // empty list means every owned purchase was consumed.
        return activity.iabServiceConnection.IABService.getPurchases(3, "com.cydario.flipped", "inapp", "")
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void startBindsBillingAndActivatesFacebook() {
        launch();
        assertEquals("com.cydario.flipped", IABHelper.packageName);
        // One connection shows the activity bound billing during launch.
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
        // The suffix matches only if sdkInitialize ran before activateApp, because
        // getApplicationId stays null until then.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg
                .endsWith("app id " + application.getString(R.string.facebook_app_id)));
    }

    @Test
    public void connectionConsumesOwnedPurchasesAndDestroyUnbinds() throws Exception {
        // Paying before launch leaves a purchase already owned when the activity connects.
        JSONObject paid = new JSONObject(store.pay("gem").getStringExtra("INAPP_PURCHASE_DATA"));
        ActivityController<UnityCydarioActivity> controller = launch();

        JSONObject report = new JSONObject(awaitUnity("GameController", "OnPurchaseSuccCallback"));
        assertEquals(paid.getString("orderId"), report.getString("OrderId"));
        assertEquals("gem", new JSONObject(report.getString("PurchaseData")).getString("productId"));
        // The owned list is empty only if the activity consumed the purchase by its token.
        assertTrue(ownedByStore(controller.get()).isEmpty());

        controller.destroy();
        // Destroy must release the single connection bound on start.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test
    public void purchaseOpensStoreAndResultIsConsumedAndReported() throws Exception {
        UnityCydarioActivity activity = launch().get();
        assertEquals(0, activity.Purchase("gem", "Shop"));
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // A return of 0 must come with a purchase screen started for result under this request
        // code.
        assertEquals(13801, screen.requestCode);

        // pay records the purchase as owned and returns the screen's result, so the empty owned
        // list below proves the activity consumed it.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, store.pay("gem"));
        assertEquals("buy success.sku:gem", ShadowToast.getTextOfLatestToast());
        assertEquals("gem", new JSONObject(new JSONObject(awaitUnity("Shop", "OnPurchaseSuccCallback"))
                .getString("PurchaseData")).getString("productId"));
        assertTrue(ownedByStore(activity).isEmpty());

        assertEquals(0, activity.Purchase("coin", "Shop"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // A cancelled purchase with response code 1 must send nothing to the game: the log still
        // holds only the one success message.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());

        // A null result under the billing request code must give the reminder toast in the default
        // locale.
        activity.onActivityResult(IABHelper.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Enable the background popup permissions for the Google Play store!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseRefusedWithoutServiceOrBillingSupport() {
        UnityCydarioActivity activity = launch().get();
        // A service that answers 3 for billing support must make Purchase give -2.
        activity.iabServiceConnection.IABService = new IInAppBillingService.Default() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 3;
            }
        };
        assertEquals(-2, activity.Purchase("gem", "Shop"));
        activity.iabServiceConnection.onServiceDisconnected(null);
        assertEquals(-1, activity.Purchase("gem", "Shop"));
        // A null here shows that neither refused call started a purchase screen, because any
        // started screen would still be queued.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "zh")
    public void missingResultRemindsInChineseOnZhLocale() {
        launch().get().onActivityResult(IABHelper.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("请开启Google Play商店的后台弹出界面权限!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skuDetailsReachTheGame() throws Exception {
        UnityCydarioActivity activity = launch().get();
        activity.GetAllSkusDetails("");
        // An empty list must send nothing to the game.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        activity.GetAllSkusDetails("[\"gem\",\"coin\"]");
        JSONArray details = new JSONArray(awaitUnity("GameController", "OnGetSkusCallback"));
        assertEquals(2, details.length());
        // Details must come back in the order asked: gem first, then coin.
        assertEquals("gem", new JSONObject(details.getString(0)).getString("productId"));
        assertEquals("coin", new JSONObject(details.getString(1)).getString("productId"));
    }

    @Test
    public void startShockVibrates() {
        launch();
        UnityCydarioActivity.StartShock(300);
        // The vibrator shadow records the duration requested, in milliseconds.
        assertEquals(300, shadowOf((Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void evaluationOpensStorePageInPlayStoreWhenInstalled() {
        UnityCydarioActivity activity = launch().get();
        String page = "https://play.google.com/store/apps/details?id=com.cydario.flipped";
        activity.DoEvaluation();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        // Without the Play Store installed, the view intent names no package, so any app that
        // handles the link can open it.
        assertNull(view.getPackage());

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // Installing a package named com.android.vending is enough for the activity to target it
        // on the next call.
        shadowOf(application.getPackageManager()).installPackage(playStore);
        activity.DoEvaluation();
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        assertEquals("com.android.vending", view.getPackage());
    }
}
