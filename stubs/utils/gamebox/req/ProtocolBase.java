// Stand-in for the game-box plug-in's request (its server and protocol are unknown): logs the call, sends nothing.
package utils.gamebox.req;

import android.content.Context;
import android.util.Log;

public class ProtocolBase {
    public static void postRequest(Context context) {
        Log.i("gamebox", "postRequest " + context.getPackageName());
    }
}
