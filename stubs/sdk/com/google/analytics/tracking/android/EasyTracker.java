// Stand-in for the Google Analytics SDK v2 EasyTracker (not served by any registry): one tracker
// for the app, and a view hit for each activity start, as the SDK sends.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    /**
     * Nothing is read here, whereas the library's setContext loads the tracker's settings from the
     * app's resources.
     */
    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        TRACKER.trackView(activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
    }
}
