// Stand-in for the comScore analytics SDK (not served by any registry): the start notification is
// only logged and counted.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {
    private static final Census INSTANCE = new Census();
    public static int starts;

    public static Census getInstance() {
        return INSTANCE;
    }

    public void notifyStart(Context context, String customerId, String publisherSecret) {
        starts++;
        Log.i("comScore", "start " + customerId + " for " + context.getPackageName());
    }
}
