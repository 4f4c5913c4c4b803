// Stand-in for the AppsFlyer SDK (an ad-attribution service, not rebuilt): the members AppsFlyerLib$1 calls.
// It holds no anonymous class, so that AppsFlyerLib$1 stays the project's own.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    /** The app's conversion listener, when one is registered. */
    static AppsFlyerConversionListener ˏॱ;

    static void access$1500(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static void access$3200(Map<String, String> attributionData) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attributionData);
        }
    }
}
