package com.dorvivik.common.analytics;

import android.app.Activity;
import android.content.Context;

import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;

/**
 * Static facade that sends each call to the new tracker, the legacy tracker, or both, as enabled
 * by EasyTrackerWorker. Both flags are false until the first activity onCreate runs initialize, so
 * every earlier call is dropped.
 */
public class Tracker
{
    public static final String CATEGORY_ACCOUNT = "Account";
    public static final String CATEGORY_ACTIVITY_SHARE = "ActivityShare";
    public static final String CATEGORY_MENU = "Menu";
    public static final String CATEGORY_VIDEO = "video";
    public static final String CATEGORY_YOUTUBE_API = "YouTubeApi";

    /**
     * Track a user event with an empty label and no value.
     *
     * @param category The event category.
     * @param action The event action.
     */
    public static void trackEvent(String category, String action) {
        // An empty string, not null, is passed as the label.
        trackEvent(category, action, "", null);
    }

    /**
     * Track a user event with no value.
     *
     * @param category The event category.
     * @param action The event action.
     * @param label The event label.
     */
    public static void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    /**
     * Track a user event.
     *
     * @param category The event category.
     * @param action The event action.
     * @param label The event label.
     * @param value The event value, or {@code null}; the legacy tracker gets it
     *            clamped to the int range, or -1 if {@code null}.
     */
    public static void trackEvent(String category, String action, String label, Long value) {
        if (EasyTrackerWorker.trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.trackEvent(category, action, label, value);
        }
        if (EasyTrackerWorker.legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            // -1 stands for an absent value because the legacy call takes a plain int.
            long val = -1;
            if (value != null) {
                val = value;
                // Clamped instead of cast: 3000000000L would wrap to a negative int, but here it
                // becomes 2147483647.
                if (val > Integer.MAX_VALUE) {
                    val = Integer.MAX_VALUE;
                }
                else if (val < Integer.MIN_VALUE) {
                    val = Integer.MIN_VALUE;
                }
            }
            tracker.trackEvent(category, action, label, (int) val);
        }
    }

    /**
     * Track an exception.
     *
     * @param description A description of the exception.
     * @param fatal Whether the exception was fatal.
     */
    public static void trackException(String description, boolean fatal) {
        // Only the new tracker records exceptions; the legacy flag is not consulted.
        if (EasyTrackerWorker.trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.trackException(description, fatal);
        }
    }

    /**
     * Track an exception.
     *
     * @param threadName A thread name.
     * @param exception An exception.
     * @param fatal Whether the exception was fatal.
     */
    public static void trackException(String threadName, Throwable exception, boolean fatal) {
        if (EasyTrackerWorker.trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.trackException(threadName, exception, fatal);
        }
    }

    /**
     * Track the time it takes for an operation to complete.
     * The legacy tracker records it as an event named "timing_" + name.
     *
     * @param category The event category.
     * @param intervalInMilliseconds The measured interval, in milliseconds, it
     *            took to complete the operation.
     * @param name The name for this operation.
     * @param label The label for this operation.
     */
    public static void trackTiming(
            String category,
            long intervalInMilliseconds,
            String name,
            String label)
    {
        if (EasyTrackerWorker.trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.trackTiming(category, intervalInMilliseconds, name, label);
        }
        if (EasyTrackerWorker.legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            // Clamped like event values, so a 3000000000 ms interval becomes 2147483647 instead of
            // wrapping negative.
            int interval = 0;
            if (intervalInMilliseconds > Integer.MAX_VALUE) {
                interval = Integer.MAX_VALUE;
            }
            else if (intervalInMilliseconds < Integer.MIN_VALUE) {
                interval = Integer.MIN_VALUE;
            }
            else {
                interval = (int) intervalInMilliseconds;
            }
            // The legacy tracker records timings as events: the name "load" gives the action
            // "timing_load", with the interval as the value.
            tracker.trackEvent(category, "timing_" + name, label, interval);
        }
    }

    /**
     * Track a social interaction.
     *
     * @param network The social network.
     * @param action The social action.
     * @param target The target of the action.
     */
    public static void trackSocial(String network, String action, String target) {
        if (EasyTrackerWorker.trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.trackSocial(network, action, target);
        }
        if (EasyTrackerWorker.legacyTrackerEnabled) {
            com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
            // The legacy tracker records this as an event with the network as category, the target
            // as label and the value 0.
            tracker.trackEvent(network, action, target, 0);
        }
    }

    /**
     * Track a screen view by name.
     * See {@link #trackView(Activity)}, which passes the Activity name automatically.
     *
     * @param context Context.
     * @param appScreen Screen name to register with the tracker.
     */
    public static void trackView(Context context, String appScreen) {
        if (EasyTrackerWorker.trackerEnabled) {
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.trackView(appScreen);
            // Dispatched at once rather than left queued.
            GAServiceManager.getInstance().dispatch();
        }
        if (EasyTrackerWorker.legacyTrackerEnabled) {
            try {
                com.google.android.apps.analytics.easytracking.EasyTracker tracker =
                    com.google.android.apps.analytics.easytracking.EasyTracker.getTracker();
                tracker.trackPageView(appScreen);
            }
            catch (IllegalStateException ex) {
                // Only IllegalStateException is caught. It is logged, and the new tracker's hit
                // above is still sent.
                Log.e(Tracker.class, "Unable to track page view", ex);
            }
        }
    }

    /**
     * Track a view of an Activity, using its name as the screen name.
     *
     * @param activity Activity whose view is tracked.
     */
    public static void trackView(Activity activity) {
        // The screen name comes from Utils.getActivityName, the same name EasyTrackerWorker uses
        // for session-start views.
        Tracker.trackView(activity, Utils.getActivityName(activity));
    }
}
