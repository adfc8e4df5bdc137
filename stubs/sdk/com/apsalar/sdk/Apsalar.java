// Stand-in for the Apsalar analytics SDK (not served by any registry): a session start is only
// logged and counted.
package com.apsalar.sdk;

import android.app.Activity;
import android.util.Log;

public class Apsalar {
    public static int sessions;

    public static void startSession(Activity activity, String apiKey, String secret) {
        sessions++;
        Log.i("Apsalar", "session " + apiKey + " for " + activity.getClass().getSimpleName());
    }
}
