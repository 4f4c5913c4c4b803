/*
 * Checks the deep-link callback AppsFlyerLib$1 under Robolectric. Calling ˊ with link data must
 * leave the merged attribution as JSON under deeplinkAttribution in the appsflyer-data
 * preferences, and the registered listener must hear the same map. A failure must reach the
 * listener and, without one, store nothing. The listener sits in the static AppsFlyerLib.ˏॱ, so
 * each test sets it itself instead of relying on test order.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAttributionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    private final Map<String, String> attributionData = new HashMap<>(Map.of("media_source", "fb"));
    private final AppsFlyerLib$1 callback = new AppsFlyerLib$1(new AppsFlyerLib(), attributionData, new WeakReference<>(context));

    @Test
    public void resolvedLinkIsMergedStoredAndHandedOnAndFailureReachesListener() throws Exception {
        List<Object> heard = new ArrayList<>();
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                // Copied, so a later change to the passed map cannot alter what the test compares.
                heard.add(new HashMap<>(data));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                heard.add(errorMessage);
            }
        };
        callback.ˊ(Map.of("link", "flipped://shop", "campaign", "winter"));

        Map<String, String> merged = Map.of("media_source", "fb", "link", "flipped://shop", "campaign", "winter");
        JSONObject json = new JSONObject(stored.getString("deeplinkAttribution", "{}"));
        // Exactly three keys: the one from attributionData plus the two passed in, so no extra key
        // may be written.
        assertEquals(3, json.length());
        for (String key : merged.keySet()) {
            assertEquals(merged.get(key), json.getString(key));
        }
        assertEquals(merged, heard.get(0));

        callback.ˎ("link timed out");
        // Index 1, since index 0 holds the map heard on success.
        assertEquals("link timed out", heard.get(1));
    }

    @Test
    public void failureWithoutListenerStoresNothing() {
        AppsFlyerLib.ˏॱ = null;
        callback.ˎ("link timed out");
        assertFalse(stored.contains("deeplinkAttribution"));
    }
}
