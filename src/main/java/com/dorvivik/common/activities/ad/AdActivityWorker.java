/*
 * Drives ad loading for a host activity that also implements AdActivityDef; the host forwards its
 * lifecycle steps and ad network callbacks here. onCreate initializes Apex, requests prestitial
 * and preroll ads unless one succeeded within the last 12 hours, and builds a banner delegate when
 * a banner layout id was given. onResume and onPause switch banner auto refresh and banner retries
 * on and off, and onDestroy stops refresh and empties the banner layout. Received banner views
 * replace the layout's children on the UI thread, and failed requests are retried through
 * incremental backoff handlers. The prestitial and preroll handlers and download times are static,
 * so every worker in the process shares them.
 */
package com.dorvivik.common.activities.ad;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dorvivik.common.apex.Apex;
import com.dorvivik.common.apex.ApexAdIntervalDelegate;
import com.dorvivik.common.apex.ApexAdViewDelegate;
import com.dorvivik.common.util.IncrementalBackoffHandler;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;
import com.dorvivik.common.util.Utils;

public class AdActivityWorker<T extends Activity & AdActivityDef> {
    /**
     * onCreate compares this against elapsedRealtime; 1000*60*60*12 = 43,200,000 ms.
     */
    private static final long APEX_LONG_REFRESH_DELAY = 1000 * 60 * 60 * 12; // 12 hours
    private static final int APEX_FAILED_INITIAL_DELAY = 1000; // 1 sec
    private static final int APEX_FAILED_MAX_DELAY = 1000 * 60 * 5; // 5 minutes
    private static final int APEX_FAILED_BACKOFF_INTERVAL = -1; // indefinite retries
    /**
     * Static, so the time outlives each activity instance; 0 means no success yet, or the last
     * request failed.
     */
    private static long prerollLastDownloadTime;
    private static long prestitialLastDownloadTime;
    /**
     * Created lazily on the first failure and then reused by later workers; its runnable calls the
     * Utils delegates rather than this worker.
     */
    private static IncrementalBackoffHandler prestitialFailedHandler;
    private static IncrementalBackoffHandler prerollFailedHandler;

    private ApexAdViewDelegate bannerAdDelegate = null;
    private T adActivity;
    /**
     * Every banner path checks this, because bannerAdDelegate stays null when it is false.
     */
    private boolean hasBanner;
    private int adLayoutResId;
    private boolean autoShowEnabled = true;
    private IncrementalBackoffHandler bannerFailedHandler;
    /**
     * Set in onDestroy so that ads arriving late are ignored.
     */
    private boolean destroyed;
    /*
     * Whether a failed banner request is retried; only set while the activity is resumed.
     */
    private boolean retryAdOnFail;

    AdActivityWorker(T activity, int bannerLayoutId) {
        adActivity = activity;
        adLayoutResId = bannerLayoutId;
        // 0 is the no-banner value that the one-argument host constructors pass.
        hasBanner = bannerLayoutId != 0;
    }

    public void onCreate() {
        Apex.init(adActivity);
        Utils.initPrestitialDelegate(adActivity, Apex.getPrestitialZone());
        if (Utils.mPrestitialDelegate != null) {
            // Example: on first launch the time is 0, so a request is made; after a success 3
            // hours ago the difference is under 12 hours, so none is made.
            if (prestitialLastDownloadTime == 0 || SystemClock.elapsedRealtime() - prestitialLastDownloadTime > APEX_LONG_REFRESH_DELAY) {
                Utils.mPrestitialDelegate.requestApexAdView();
            }
        }

        // The banner delegate only exists after this point, so the banner methods rely on onCreate
        // having run first.
        if (hasBanner) {
            bannerAdDelegate = new ApexAdViewDelegate(adActivity, Apex.getBannerZone());
        }

        // load the current ad intervals
        ApexAdIntervalDelegate.loadCurrentIntervals(adActivity);

        Utils.initPrerollDelegate(adActivity, Apex.getPrerollZone());
        if (Utils.mPrerollDelegate != null) {
            if (prerollLastDownloadTime == 0 || SystemClock.elapsedRealtime() - prerollLastDownloadTime > APEX_LONG_REFRESH_DELAY) {
                Utils.mPrerollDelegate.requestApexAdView();
            }
        }
    }

    public void onResume() {
        // Set before resumeBannerRefresh so that a failure of the request it issues is retried.
        retryAdOnFail = true;
        resumeBannerRefresh();
    }

    public void onPause() {
        pauseBannerRefresh();
        // From here on, banner failures are dropped until the next onResume; retries that were
        // already posted are not cancelled here.
        retryAdOnFail = false;
    }

    public void onDestroy() {
        destroyed = true; // for when receiving ad on main thread after destroy
        if (hasBanner) {
            bannerAdDelegate.setAutoRefresh(false);
            LinearLayout v = (LinearLayout) adActivity.findViewById(adLayoutResId);
            if (v != null) {
                releaseBanner(v);
            }
        }
    }

    private void releaseBanner(ViewGroup main) {
        View child;
        // Always takes index 0 until the group is empty; each WebView child is destroyed after it
        // is removed.
        while((child = main.getChildAt(0)) != null) {
            main.removeView(child);
            if (child instanceof WebView) {
                ((WebView)child).destroy();
            }
        }
    }

    public void pauseBannerRefresh() {
        if (hasBanner) {
            bannerAdDelegate.setAutoRefresh(false);
        }
    }

    public void resumeBannerRefresh() {
        if (hasBanner) {
            bannerAdDelegate.setAutoRefresh(true);
            bannerAdDelegate.requestApexAdView();
        }
    }

    public void setBannerAutoShowEnabled(boolean enabled) {
        autoShowEnabled = enabled;
        // Enabling issues a banner request at once, while disabling only clears the flag.
        if (hasBanner && enabled) {
            bannerAdDelegate.requestApexAdView();
        }
    }

    public void hideBanner(boolean disableAutoShow) {
        // The argument is ignored, and auto show is always turned off.
        setBannerAutoShowEnabled(false);
        if (hasBanner) {
            final ViewGroup layout = (ViewGroup) adActivity.findViewById(adLayoutResId);
            if (layout != null) {
                // runOnUiThread runs the change at once on the UI thread, or posts it there from
                // any other thread.
                adActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        layout.setVisibility(LinearLayout.GONE);
                    }
                });
            }
        }
    }

    public void apexAdDidReceiveAd(final View apexAdView, String zoneId) {
        if (!destroyed) { // net request can return after onDestroy
            // zoneId is matched against Apex's current zone ids, and a zone matching none of them
            // is ignored.
            if (zoneId.equals(Apex.getBannerZone())) {
                if (hasBanner) {
                    final ViewGroup layout = (ViewGroup) adActivity.findViewById(adLayoutResId);
                    if (layout == null) {
                        Log.e(TagCommon.APEX, "No layout with resource ID for " + zoneId);
                    } else {
                        // Old children are removed first, so the layout holds one ad view at a
                        // time.
                        releaseBanner(layout);
                        adActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The new view fills the layout; when auto show is off it is still
                                // attached but the layout's visibility is left unchanged.
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                layout.addView(apexAdView, lp);
                                if (autoShowEnabled) {
                                    layout.setVisibility(LinearLayout.VISIBLE);
                                }
                            }
                        });

                        // The handler is null until a first banner failure has happened.
                        if (bannerFailedHandler != null) {
                            bannerFailedHandler.setSuccessful();
                        }
                    }
                }
            } else if (zoneId.equals(Apex.getPrestitialZone())) {
                // onCreate checks this time against the 12-hour delay before it requests again.
                prestitialLastDownloadTime = SystemClock.elapsedRealtime();
                if (prestitialFailedHandler != null) {
                    prestitialFailedHandler.setSuccessful();
                }

            } else if (zoneId.equals(Apex.getPrerollZone())) {
                prerollLastDownloadTime = SystemClock.elapsedRealtime();
                if (prerollFailedHandler != null) {
                    prerollFailedHandler.setSuccessful();
                }
            }
        }
    }

    public void apexAdDidFailToReceiveAd(String zoneId) {
        if (zoneId.equals(Apex.getBannerZone())) { // Banner zone
            // Banner failures are retried only while the activity is resumed.
            if (hasBanner && retryAdOnFail) {
                if (bannerFailedHandler == null) {
                    // Built once per worker with a 1 s initial and 5 min maximum delay; the
                    // runnable requests again through the same banner delegate.
                    bannerFailedHandler = new IncrementalBackoffHandler(APEX_FAILED_INITIAL_DELAY,
                        APEX_FAILED_MAX_DELAY, APEX_FAILED_BACKOFF_INTERVAL, false, new Runnable() {
                        public void run() {
                            bannerAdDelegate.requestApexAdView();
                        }
                    });
                }
                bannerFailedHandler.postAfterFail();
            }
        } else if (zoneId.equals(Apex.getPrestitialZone())) { // Prestitial zone
            // Zeroing the time makes the next onCreate request again, even within 12 hours.
            prestitialLastDownloadTime = 0;
            if (prestitialFailedHandler == null) {
                prestitialFailedHandler = new IncrementalBackoffHandler(APEX_FAILED_INITIAL_DELAY,
                    APEX_FAILED_MAX_DELAY, APEX_FAILED_BACKOFF_INTERVAL, false, new Runnable() {
                    public void run() {
                        // Only the prestitial delegate is reset before it requests again; the
                        // preroll retry below only requests.
                        Utils.mPrestitialDelegate.reset();
                        Utils.mPrestitialDelegate.requestApexAdView();
                    }
                });
            }
            prestitialFailedHandler.postAfterFail();
        } else if (zoneId.equals(Apex.getPrerollZone())) { // Preroll zone
            prerollLastDownloadTime = 0;
            if (prerollFailedHandler == null) {
                prerollFailedHandler = new IncrementalBackoffHandler(APEX_FAILED_INITIAL_DELAY,
                    APEX_FAILED_MAX_DELAY, APEX_FAILED_BACKOFF_INTERVAL, false, new Runnable() {
                    public void run() {
                        Utils.mPrerollDelegate.requestApexAdView();
                    }
                });
            }
            // Each failure posts the retry runnable once more through the shared handler.
            prerollFailedHandler.postAfterFail();
        }
    }
}
