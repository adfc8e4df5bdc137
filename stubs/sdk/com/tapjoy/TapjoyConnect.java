// Stand-in for the Tapjoy SDK (not served by any registry): the connect request is only logged and
// remembered.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    public static String connectedAppId;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        connectedAppId = appId;
        Log.i("Tapjoy", "connect " + appId);
    }
}
