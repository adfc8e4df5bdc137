// Stand-in for the legacy Google Analytics EasyTracker (not served by any registry). It sends
// nothing: each page view, event, custom variable and session start is logged and kept in HITS.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EasyTracker {
    public static final List<String> HITS = new CopyOnWriteArrayList<String>();
    private static final EasyTracker TRACKER = new EasyTracker();

    private boolean startSession;

    public static EasyTracker getTracker() {
        return TRACKER;
    }

    private void hit(String hit) {
        if (startSession) {
            startSession = false;
            hit("session start");
        }
        HITS.add(hit);
        Log.i("GAlegacy", hit);
    }

    /**
     * Nothing is read here, whereas the library's setContext loads its settings from the app's
     * resources.
     */
    public void setContext(Context context) {
    }

    public void setStartSession(boolean start) {
        startSession = start;
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        hit("var " + index + " " + name + "=" + value + " scope " + scope);
    }

    public String getActivityName(Activity activity) {
        return activity.getClass().getName();
    }

    public void trackActivityStart(Activity activity) {
        trackPageView(getActivityName(activity));
    }

    public void trackActivityResume(Activity activity) {
    }

    public void trackActivityPause(Activity activity) {
    }

    public void trackActivityStop(Activity activity) {
    }

    public void trackActivityRetainNonConfigurationInstance() {
    }

    public void trackPageView(String page) {
        hit("page " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        hit("event " + category + "/" + action + "/" + label + "/" + value);
    }
}
