/*
 * Lifecycle listener that sets up analytics services once, from parameters read when the first
 * activity is created, and decides when a new analytics session begins. Its state is static and
 * shared by every activity it is attached to: a count of live activities, the time of the latest
 * pause, and a sessionNeeded flag. A session is needed at first launch, after the last activity is
 * destroyed other than by a retained-instance recreation, or on returning after a pause of at
 * least sessionTimeout. When a session starts on an activity implementing SplashActivityDef, that
 * activity is asked to show its splash screen.
 */
package com.dorvivik.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;

import com.apsalar.sdk.Apsalar;
import com.dorvivik.common.activities.lifecycle.ActivityLifecycleListenerEx;
import com.dorvivik.common.activities.splash.SplashActivityDef;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.ParameterLoader;
import com.dorvivik.common.util.TagCommon;
import com.dorvivik.common.util.Utils;
import com.comscore.analytics.Census;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;

public class EasyTrackerWorker
    implements ActivityLifecycleListenerEx
{
    /**
     * Set in initialize from whether a tracking id parameter exists. It is package-visible so
     * Tracker can check it before each call, and the legacy flag below works the same way.
     */
    static boolean trackerEnabled;

    static boolean legacyTrackerEnabled;

    /**
     * Scope codes passed as the last argument of the legacy tracker's setCustomVar.
     */
    public static final int CUSTOM_SCOPE_VISITOR = 1;
    public static final int CUSTOM_SCOPE_SESSION = 2;
    public static final int CUSTOM_SCOPE_PAGE = 3;

    private static final String KEY_TRACKING_ID = "ga_trackingId";
    private static final String KEY_LEGACY_TRACKING_ID = "ga_api_key";

    private static final String KEY_TIMEOUT = "ga_sessionTimeout";
    private static final String KEY_APSALAR_TRACKING_ID = "apsalar_app_id";
    private static final String KEY_TAPJOY_TRACKING_ID = "tapjoy_app_id";
    private static final String KEY_TAPJOY_TRACKING_SECRET = "tapjoy_secret_key";
    /**
     * Milliseconds. initialize replaces the 30 s default with the session timeout parameter, which
     * is read in seconds.
     */
    private static long sessionTimeout = 30 * 1000;
    private static boolean initialized;
    private static String apsalarTrackId;
    private static boolean apsalarEnabled;
    private static String tapjoyTrackId;
    private static String tapjoySecretKey;
    private static boolean tapjoyEnabled;

    /**
     * Incremented by each onCreate and decremented by each onDestroy; zero after a destroy means
     * no activity remains.
     */
    private static int activitiesInExistence = 0;
    /**
     * Set in onRetainNonConfigurationInstance so the destroy that follows a recreation does not
     * end the session. It covers exactly one destroy.
     */
    private static boolean ignoreNextDestroy = false;
    /**
     * elapsedRealtime of the most recent pause, or 0 while not paused.
     */
    private static long appSuspendedTime = 0;
    /**
     * True at class load, so the very first start opens a session.
     */
    private static boolean sessionNeeded = true;

    /**
     * Runs from the first onCreate with that activity as context, which the Apsalar branch depends
     * on by casting it to Activity. Each service is enabled only when its parameters exist; the
     * Tapjoy service needs both id and secret.
     */
    private static void initialize(Context context) {
        initialized = true;
        legacyTrackerEnabled = ParameterLoader.getString(context, KEY_LEGACY_TRACKING_ID) != null;
        trackerEnabled = ParameterLoader.getString(context, KEY_TRACKING_ID) != null;
        apsalarTrackId = ParameterLoader.getString(context, KEY_APSALAR_TRACKING_ID);
        tapjoyTrackId = ParameterLoader.getString(context, KEY_TAPJOY_TRACKING_ID);
        tapjoySecretKey = ParameterLoader.getString(context, KEY_TAPJOY_TRACKING_SECRET);
        apsalarEnabled = apsalarTrackId != null;
        tapjoyEnabled = tapjoyTrackId != null && tapjoySecretKey != null;
        // The default is passed in seconds: 30000 / 1000 = 30, and with no parameter 30 * 1000
        // gives 30000 ms again. Widening to long before multiplying keeps large second values from
        // overflowing int.
        sessionTimeout = ((long) ParameterLoader.getInt(context, KEY_TIMEOUT, (int) (sessionTimeout / 1000))) * 1000;
        if (trackerEnabled) {
            EasyTracker.getInstance().setContext(context);
            // Package prefixes handed, with the context, to the ExceptionParser installed on the
            // tracker.
            ArrayList<String> packages = new ArrayList<String>();
            packages.add("com.dorvivik");
            packages.add("com.facebook");
            packages.add("com.actionbarsherlock");
            packages.add("com.nineoldandroids");
            packages.add("com.slidingmenu");
            packages.add("com.google.android.apps.analytics");
            packages.add("net.hockeyapp");
            packages.add("com.astuetz");
            packages.add("com.dalriria");
            packages.add("com.mobeta");
            packages.add("com.devsmart");
            ExceptionParser exceptionParser = new ExceptionParser(context, packages);
            EasyTracker.getTracker().setExceptionParser(exceptionParser);
        }
        if (apsalarEnabled) {
            Activity activity = (Activity) context;
            Apsalar.startSession(activity, apsalarTrackId, "APSALAR_SECRET_PLACEHOLDER");
        }
        if (tapjoyEnabled) {
            TapjoyConnect.requestTapjoyConnect(context, tapjoyTrackId, tapjoySecretKey);
        }
    }

    /**
     * Does nothing unless a session is starting and the activity implements the splash contract.
     */
    private static void handleNewSession(Activity activity, boolean newSession)
    {
        if (newSession && activity instanceof SplashActivityDef) {
            SplashActivityDef splashDef = (SplashActivityDef)activity;
            splashDef.showSplashScreen();
        }
    }

    /**
     * Any Throwable from the comScore call is logged and swallowed so it cannot break activity
     * creation.
     */
    public static void trackComScoreStart(Context context)
    {
        try {
            Census.getInstance().notifyStart(
                    context.getApplicationContext(),
                    "COMSCORE_CUSTOMER_ID_PLACEHOLDER",
                    "COMSCORE_PUBLISHER_SECRET_PLACEHOLDER");
        }
        catch (Throwable tr) {
            Log.e(TagCommon.ANALYTICS, "Unexpected error from comScore", tr);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Setup runs once for the whole process, triggered by whichever activity is created first.
        if (!initialized) {
            initialize(activity);
            trackComScoreStart(activity);
        }
        // A create after a long enough pause marks a session and clears the pause time. For
        // example, paused at 10,000 ms and created at 45,000 ms with a 30,000 ms timeout gives
        // 35,000 >= 30,000.
        if (appSuspendedTime != 0) {
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - appSuspendedTime >= sessionTimeout) {
                sessionNeeded = true;
                appSuspendedTime = 0;
            }
        }
        if (trackerEnabled) {
            EasyTracker tracker = EasyTracker.getInstance();
            tracker.setContext(activity);
        }
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            tracker.setContext(activity);
        }
        // Counted before handleNewSession, so the count already includes this activity.
        activitiesInExistence++;

        // sessionNeeded stays set after this call; onStart reads it again to inform the trackers
        // and only then clears it.
        handleNewSession(activity, sessionNeeded);
    }

    @Override
    public void onRestart(Activity activity)
    {
    }

    @Override
    public void onStart(Activity activity) {
        // Same timeout check as onCreate, but the pause time is cleared below whether or not the
        // gap was long enough.
        if (appSuspendedTime != 0) {
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - appSuspendedTime >= sessionTimeout) {
                sessionNeeded = true;
            }
        }
        appSuspendedTime = 0;
        if (trackerEnabled) {
            // The new tracker learns whether this start opens a session, and a session start is
            // dispatched immediately.
            EasyTracker.getTracker().setStartSession(sessionNeeded);
            EasyTracker.getInstance().activityStart(activity);
            if (sessionNeeded) {
                GAServiceManager.getInstance().dispatch();
            }
        }
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            // Slots 1 to 3 hold the app version (session scope), screen size (visitor scope) and
            // connectivity (page scope).
            tracker.setCustomVar(
                1,
                "App Version",
                Utils.getVersionName(activity),
                CUSTOM_SCOPE_SESSION);
            tracker.setCustomVar(
                2,
                "Screen Size",
                Utils.getScreenSizeType(activity),
                CUSTOM_SCOPE_VISITOR);
            tracker.setCustomVar(
                3,
                "Connectivity",
                Utils.getNetworkConnectionType(activity),
                CUSTOM_SCOPE_PAGE);
            if (sessionNeeded) {
                tracker.setStartSession(sessionNeeded);
            }
            tracker.trackActivityStart(activity);
        }
        handleNewSession(activity, sessionNeeded);
        // Cleared so later starts within the same session do not open another one.
        sessionNeeded = false;
    }

    @Override
    public void onResume(Activity activity) {
        // Only the page-scoped connectivity slot is refreshed on resume.
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            tracker.setCustomVar(
                3,
                "Connectivity",
                Utils.getNetworkConnectionType(activity),
                CUSTOM_SCOPE_PAGE);
            tracker.trackActivityResume(activity);
        }
        // A nonzero pause time here means onStart has not run since the pause, as when the
        // activity was paused but not stopped. A timed-out gap then starts the session in this
        // method and records a view with it.
        boolean showSplash = false;
        if (appSuspendedTime != 0) {
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - appSuspendedTime >= sessionTimeout) {
                if (trackerEnabled) {
                    com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
                    tracker.setStartSession(true);
                    String activityName = Utils.getActivityName(activity);
                    tracker.trackView(activityName);
                }
                if (legacyTrackerEnabled) {
                    com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                        com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
                    tracker.setStartSession(true);
                    String activityName = tracker.getActivityName(activity);
                    tracker.trackPageView(activityName);
                }
                showSplash = true;
                sessionNeeded = false;
            }
        }
        appSuspendedTime = 0;
        handleNewSession(activity, showSplash);
    }

    @Override
    public void onPause(Activity activity) {
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            tracker.trackActivityPause(activity);
        }
        // Every pause stamps the time; the next onStart or onResume resets it to 0.
        appSuspendedTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onStop(Activity activity) {
        // Each stop ends the activity in the new tracker and dispatches its queued hits.
        if (trackerEnabled) {
            EasyTracker.getInstance().activityStop(activity);
            GAServiceManager.getInstance().dispatch();
        }
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            tracker.trackActivityStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // A new session is marked only when this destroy leaves no activities and was not flagged
        // as a recreation. The flag is then reset so the next destroy counts normally.
        activitiesInExistence--;
        sessionNeeded = !ignoreNextDestroy && activitiesInExistence == 0;
        ignoreNextDestroy = false;
        if (trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.setStartSession(sessionNeeded);
            if (sessionNeeded) {
                GAServiceManager.getInstance().dispatch();
            }
        }
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            tracker.setStartSession(sessionNeeded);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) { }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) { }

    /**
     * Returns superResult unchanged. The two flags mark the coming destroy as a configuration
     * recreation, so that destroy does not by itself request a new session.
     */
    @Override
    public Object onRetainNonConfigurationInstance(Activity activity, Object superResult) {
        if (legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            tracker.trackActivityRetainNonConfigurationInstance();
        }
        sessionNeeded = false;
        ignoreNextDestroy = true;
        return superResult;
    }
}
