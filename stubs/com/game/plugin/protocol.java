// Stand-in for the game-box plug-in's hook (its server and protocol are unknown): logs the call, sends nothing.
package com.game.plugin;

import android.app.Activity;
import android.util.Log;

public class protocol {
    public static void r(Activity activity) {
        Log.i("gamebox", "hooked " + activity.getClass().getName());
    }
}
