/*
 * Implements s.c with one success and one error callback that send deep-link attribution data back
 * through AppsFlyerLib. On success, the received entries are merged into the stored map, which is
 * then serialized to JSON and passed both to AppsFlyerLib.access$1500 under the name
 * "deeplinkAttribution" and to access$3200. On error, the stored map is sent unchanged before the
 * message goes to onAttributionFailure on AppsFlyerLib.ˏॱ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
    private AppsFlyerLib appsFlyerLib;
    private Map<String, String> attributionData;
    private WeakReference<Context> contextRef;

    AppsFlyerLib$1(final AppsFlyerLib appsFlyerLib, final Map<String, String> attributionData, final WeakReference<Context> contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˊ(final Map<String, String> map) {
        // Incoming values replace stored ones with the same key, so a stored "x"→"1" and an
        // incoming "x"→"2" leave "2"; the map given to the constructor is changed in place.
        for (final String key : map.keySet()) {
            this.attributionData.put(key, map.get(key));
        }
        this.sendDeepLinkAttribution(this.attributionData);
        AppsFlyerLib.access$3200(this.attributionData);
    }

    @Override
    public final void ˎ(String errorMessage) {
        // When ˏॱ is null, the error path sends nothing at all.
        if (AppsFlyerLib.ˏॱ != null) {
            this.sendDeepLinkAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(errorMessage);
        }
    }

    private void sendDeepLinkAttribution(final Map<String, String> map) {
        if (this.contextRef.get() != null) {
            AppsFlyerLib.access$1500(this.contextRef.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
