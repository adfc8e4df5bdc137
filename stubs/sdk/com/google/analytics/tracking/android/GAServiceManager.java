// Stand-in for the Google Analytics SDK v2 dispatcher (not served by any registry): there is no
// network here, so a dispatch is only logged.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void dispatch() {
        // HITS is never emptied, so the count covers every hit of the run; the library's dispatch
        // sends the queued hits away.
        android.util.Log.i("GAv2", "dispatch " + Tracker.HITS.size() + " hits");
    }
}
