package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    private WeakReference contextRef;

    AppsFlyerLib$1(final AppsFlyerLib appsFlyerLib, final Map attributionData, final WeakReference contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˊ(final Map<String, String> map) {
        for (final String s : map.keySet()) {
            this.attributionData.put(s, map.get(s));
        }
        this.sendDeepLinkAttribution(this.attributionData);
        AppsFlyerLib.access$3200(this.attributionData);
    }

    @Override
    public final void ˎ(String s) {
        if (AppsFlyerLib.ˏॱ != null) {
            this.sendDeepLinkAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(s);
        }
    }

    private void sendDeepLinkAttribution(final Map<String, String> map) {
        if (this.contextRef.get() != null) {
            final String string = new JSONObject(map).toString();
            AppsFlyerLib.access$1500((Context)this.contextRef.get(), "deeplinkAttribution", string);
        }
    }
}
