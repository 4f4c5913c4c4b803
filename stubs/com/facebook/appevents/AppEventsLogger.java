// Stand-in for the Facebook SDK's event logger (not rebuilt): the activation is logged, sent nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName() + " app id " + FacebookSdk.getApplicationId());
    }
}
