/*
 * Fetches an ad for one zone and turns the server's decision into a view handed to the parent
 * activity through its AdActivityDef callbacks. makeAdRequest parses the zone's XML with
 * ApexParser on a background thread, then posts one of the result runnables to a Handler. As a
 * result, requestSucceeded and the failure paths run on the thread that built this delegate. A
 * decision yields one of three views: a WebView showing the image with click tracking, an
 * AdWhirlLayout for remnant ads, or a GoogleAdView for DART. The outstandingRequest flag allows
 * only one request at a time, backed by a 30-second timeout and an optional 30-second auto
 * refresh.
 */
package com.dorvivik.common.apex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.dorvivik.common.activities.ad.AdActivityDef;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;
import com.dorvivik.common.util.fixes.FixedWebView;
import com.dorvivik.common.view.AsyncImageView;
import com.google.ads.DoubleClickSpec;
import com.google.ads.GoogleAdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ApexAdViewDelegate {

    /**
     * Holds the runtime class, so subclasses log under their own name.
     */
    private final Class<?> TAG = this.getClass();

    /**
     * Every callback casts this to AdActivityDef, so it must be an activity implementing that
     * interface, as the generic constructor and setter require.
     */
    public Activity parentActivity = null;

    /** Zone ID being associated with this ad view */
    protected String zoneID = "";

    public static final int AD_TIMEOUT_LENGTH_MS = 30000; // 30 seconds

    public static final int AD_REFRESH_LENGTH_MS = 30000; // 30 seconds

    public static final int DECISION_APEX = 0;

    public static final int DECISION_DART = 1;

    public static final int DECISION_REMNANT = 2;

    /** Decision whether to use Apex, DART or remnant, -1 until decided */
    protected int adDecision = -1;

    /** Flag to enable auto refresh */
    protected boolean autoRefresh;

    /** Ad View passed to parent application */
    protected View adView;

    /** Ad Image once it comes down to parse */
    protected AsyncImageView adImageView;

    /**
     * Handler() binds to the Looper of the constructing thread. The delegate must therefore be
     * created on a thread with a Looper, normally the UI thread, for these posts to run there.
     */
    final Handler mHandlerRequestResult = new Handler();

    final Handler mHandlerRefreshAd = new Handler();

    final Handler mHandlerAdTimeout = new Handler();

    /**
     * Each result runnable wraps its work in try/catch, so an exception while building views is
     * logged rather than escaping the Looper.
     */
    final Runnable mRequestSucceededDecisionApex = new Runnable() {

        public void run() {
            try {
                // This runs on the UI thread, it's safe to modify the Views
                // here
                requestSucceeded(DECISION_APEX);
            } catch (Exception e) {
                Log.e(TAG, "Unable to process request", e);
            }
        }
    };

    final Runnable mRequestSucceededDecisionRemnant = new Runnable() {

        public void run() {
            try {
                // This runs on the UI thread, it's safe to modify the Views
                // here
                requestSucceeded(DECISION_REMNANT);
            } catch (Exception e) {
                Log.e(TAG, "Unable to process request", e);
            }
        }
    };

    final Runnable mRequestSucceededDecisionDART = new Runnable() {

        public void run() {
            try {
                // This runs on the UI thread, it's safe to modify the Views
                // here
                requestSucceeded(DECISION_DART);
            } catch (Exception e) {
                Log.e(TAG, "Unable to process request", e);
            }
        }
    };

    final Runnable mRequestFailedBadImage = new Runnable() {

        public void run() {
            try {
                // This runs on the UI thread, it's safe to modify the Views
                // here
                requestFailedBadImage();
            } catch (Exception e) {
                Log.e(TAG, "Unable to process request", e);
            }
        }
    };

    /**
     * Posted both when the response matches no decision and when the request throws.
     */
    final Runnable mRequestFailed = new Runnable() {

        public void run() {
            // This runs on the UI thread: no ad was received, so remove the outstanding request
            // flag and notify the parent
            outstandingRequest = false;
            ((AdActivityDef) parentActivity).apexAdDidFailToReceiveAd(zoneID);
        }
    };

    final Runnable mRefreshAdTask = new Runnable() {

        public void run() {
            try {
                // This runs on the UI thread, it's safe to modify the Views
                // here
                refreshAd();
            } catch (Exception e) {
                Log.e(TAG, "Unable to process request", e);
            }
        }
    };

    /**
     * Fires AD_TIMEOUT_LENGTH_MS after a request starts unless the worker thread removes it first.
     */
    final Runnable mTimedOutAdTask = new Runnable() {

        public void run() {
            try {
                // This runs on the UI thread, it's safe to modify the Views
                // here
                requestTimedOut();
            } catch (Exception e) {
                Log.e(TAG, "Unable to process request", e);
            }
        }
    };

    /**
     * Leaves parentActivity null and zoneID empty until they are set.
     */
    ApexAdViewDelegate() {

    }

    /**
     * Passes the static AdSense values to the AdWhirl adapter. initialize must therefore run
     * before the first delegate is built, or these settings receive null.
     */
    public <T extends Activity & AdActivityDef> ApexAdViewDelegate(T adActivity, String zoneID) {
        parentActivity = adActivity;
        this.zoneID = zoneID;

        AdWhirlAdapter.setGoogleAdSenseCompanyName("Break Media");
        AdWhirlAdapter
                .setGoogleAdSenseAppName(adSenseAppName);
        AdWhirlAdapter
                .setGoogleAdSenseChannel(adSenseChannel);
        AdWhirlAdapter
                .setGoogleAdSenseExpandDirection("BOTTOM");
    }

    /** The master ad object that will be returned, one for each delegate and its zone */
    protected ApexAsset apexAsset;

    /** Google AdSense Data */
    private static String adSenseAppName;

    private static String adSenseChannel;

    /** AdWhirl data */
    private static String adWhirlKey;

    /** DART Data */
    private static String dartAppId;

    /**
     * Initialize data
     * 
     */
    public static void initialize(String adSenseAppName,
            String adSenseChannel,
            String adWhirlKey,
            String dartAppId) {

        // These values are shared by every delegate: the constructor reads the AdSense pair, and
        // requestSucceeded reads adWhirlKey and dartAppId.
        ApexAdViewDelegate.adSenseAppName = adSenseAppName;
        ApexAdViewDelegate.adSenseChannel = adSenseChannel;
        ApexAdViewDelegate.adWhirlKey = adWhirlKey;

        ApexAdViewDelegate.dartAppId = dartAppId;
    }

    /**
     * Set the parent activity
     * 
     * @param adActivity
     */
    public <T extends Activity & AdActivityDef> void setAdActivity(T adActivity) {
        parentActivity = adActivity;

    }

    /**
     * Get the parent activity
     */
    public Activity getAdActivity() {
        return parentActivity;
    }

    /**
     * Initiate's an Apex ad request.
     * 
     */
    public boolean requestApexAdView() {
        // Returns false without starting anything if a request is already outstanding.
        return makeAdRequest();
    }

    /**
     * Returns true if decision is Apex
     */
    public boolean isDecisionApex() {
        return (adDecision == DECISION_APEX);
    }

    /**
     * Returns true if the decision is DART
     */
    public boolean isDecisionDart() {
        return (adDecision == DECISION_DART);
    }

    /**
     * Returns true if we are using the remnant soltion
     */
    public boolean isDecisionRemnant() {
        return (adDecision == DECISION_REMNANT);
    }

    /**
     * Set refresh ad state
     * 
     * @param shouldAutoRefresh
     */
    public void setAutoRefresh(boolean shouldAutoRefresh) {
        autoRefresh = shouldAutoRefresh;

        // Turning refresh off cancels a pending refresh. Turning it on schedules nothing until the
        // next successful request.
        if (!autoRefresh) {
            mHandlerRefreshAd.removeCallbacks(mRefreshAdTask);
        }
    }

    /**
     * Returns the state of auto-refresh of ads
     */
    public boolean isAutoRefreshEnabled() {
        return autoRefresh;
    }

    /**
     * Prepare the request URL for the current zone
     */
    protected String formatRequest() {

        Log.i(TagCommon.APEX, "Zone: " + zoneID);
        // Builds the request URL by placing zoneID into the zoneid query parameter exactly as
        // given.
        final String formatted = String
                .format("http://apex-ad.com/www/delivery/fc.php?script=bannerTypeHtml:amastAd:amastAd&zoneid=%s",
                        zoneID);
        Log.i(TagCommon.APEX, "The formatted request: " + formatted);
        return formatted;
    }

    /** Used to prevent concurrent ad requests */
    protected boolean outstandingRequest;

    /** Make a Request from Apex */
    protected boolean makeAdRequest() {
        // The flag is set here on the caller's thread and cleared only on the Handler's thread, by
        // the success, failure or timeout path.
        boolean requested = true;
        if (outstandingRequest) {
            requested = false;
        } else {
            outstandingRequest = true;
            // Any pending timeout is replaced, so only one is armed at a time.
            mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
            mHandlerAdTimeout.postDelayed(mTimedOutAdTask, AD_TIMEOUT_LENGTH_MS);
            new Thread(new Runnable() {

                public void run() {

                    /* Kicks in the Request */
                    String urlToRequest = formatRequest();
                    Log.i(TagCommon.APEX, "Request from url: " + urlToRequest);
                    try {
                        final int IO_BUFFER_SIZE = 4 * 1024;

                        URL url = new URL(urlToRequest);
                        /* Open a connection to that URL. */

                        InputStream content = new BufferedInputStream(url
                                .openStream(), IO_BUFFER_SIZE);

                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setValidating(false);
                        // Do not resolve external entities from the server response
                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        SAXParser sp = spf.newSAXParser();

                        InputSource input = new InputSource(content);

                        ApexParser handler = new ApexParser();
                        sp.parse(input, handler);

                        // Remnant is checked first, so it wins even if the parser also set isApex
                        // or isDart. The Apex and DART branches also need a non-null asset.
                        if (handler.isRemnant) {
                            Log.i(TagCommon.ADS, "********************");
                            Log.i(TagCommon.ADS, "No ads - use remnant solution");
                            Log.i(TagCommon.ADS, "********************");
                            mHandlerRequestResult.post(mRequestSucceededDecisionRemnant);
                        } else if (handler.isApex && handler.apexAsset != null) {
                            Log.i(TagCommon.ADS, "********************");
                            Log.i(TagCommon.ADS,
                                    "New ad will be queued: "
                                            + handler.apexAsset.getImageUrl());
                            Log.i(TagCommon.ADS, "********************");

                            // set up ad
                            apexAsset = handler.apexAsset;

                            mHandlerRequestResult.post(mRequestSucceededDecisionApex);
                        } else if (handler.isDart && handler.apexAsset != null) {
                            Log.i(TagCommon.ADS, "********************");
                            Log.i(TagCommon.ADS,
                                    "New ad will be queued: "
                                            + handler.apexAsset.getImageUrl());
                            Log.i(TagCommon.ADS, "********************");

                            // set up ad
                            apexAsset = handler.apexAsset;

                            mHandlerRequestResult.post(mRequestSucceededDecisionDART);
                        } else {
                            // failed to receive ad: the UI thread removes the outstanding
                            // request and notifies the parent
                            mHandlerRequestResult.post(mRequestFailed);
                        }

                        content.close();

                    } catch (Throwable tr) {
                        Log.e(ApexAdViewDelegate.this.getClass(), "Error making request", tr);
                        // Any exception, including a network or parse error, reports failure the
                        // same way as an unrecognised response.
                        mHandlerRequestResult.post(mRequestFailed);
                    }

                    // Runs after the result is posted, so once a response arrives within 30
                    // seconds the timeout never reports for it.
                    mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
                }
            }, "ApexRequestThread").start();
        }
        return requested;
    }

    /**
     * Handle a response from the Apex ad server. Prepare the ad objects to be
     * returned to parent.
     * 
     */
    protected void requestSucceeded(int decisionType) {

        // remove outstanding request flag
        outstandingRequest = false;

        // Every success, including a repeated remnant, reschedules a single refresh
        // AD_REFRESH_LENGTH_MS later. With auto refresh on, the delegate keeps requesting in a
        // loop.
        if (autoRefresh) {
            mHandlerRefreshAd.removeCallbacks(mRefreshAdTask);
            mHandlerRefreshAd.postDelayed(mRefreshAdTask, AD_REFRESH_LENGTH_MS);
        }

        // A remnant decision that follows a remnant keeps the existing AdWhirlLayout and sends no
        // new callback. Any other case rebuilds adView and notifies the parent.
        if (!(decisionType == DECISION_REMNANT && adDecision == DECISION_REMNANT)) {

            adDecision = decisionType;

            if (adDecision == DECISION_APEX) {
                // The application context serves both the WebView and the browser launch. Starting
                // an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the
                // touch listener adds.
                final Context appCtx = parentActivity.getApplicationContext();
                adView = new FixedWebView(appCtx);
                ((WebView) adView).setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // After each page load, the page's resize() script is invoked.
                        view.loadUrl("javascript:resize()");
                    }
                });
                adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                adView.setBackgroundColor(Color.TRANSPARENT);

                // grab ad object
                final ApexAsset adData = apexAsset;

                // AsyncImageView loads the asset's image URL into this WebView.
                adImageView = new AsyncImageView((WebView) adView, "#FFFFFF", false);
                adImageView.setImageUrl(adData.getImageUrl());
                adImageView.loadImage();

                adView.setClickable(true);

                // track impressions on load
                adData.trackImpression();

                adView.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_MASK strips the pointer index bits, so a POINTER_UP from any
                        // finger matches.
                        final int action = event.getAction() & MotionEvent.ACTION_MASK;
                        boolean handled = false;
                        // Only a release inside the view's own bounds counts as a click; a release
                        // dragged outside is left unhandled.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {

                            // The event's coordinates are the view's own.
                            if (event.getY() >= 0 && event.getY() <= v.getHeight()
                                    && event.getX() >= 0
                                    && event.getX() <= v.getWidth()) {
                                final String clickThroughUrl = adData.getClickThroughUrl();
                                // An empty or null click-through URL still consumes the touch, but
                                // it tracks no click and opens nothing.
                                if (!TextUtils.isEmpty(clickThroughUrl)) {
                                    adData.trackClick();
                                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(clickThroughUrl));
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appCtx.startActivity(browserIntent);
                                }
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });
            } else if (adDecision == DECISION_REMNANT) {
                // AdWhirlLayout takes the activity itself and the adWhirlKey set by initialize.
                adView = new AdWhirlLayout(parentActivity, adWhirlKey);
                adView.setBackgroundColor(Color.TRANSPARENT);
            } else if (adDecision == DECISION_DART) {

                // grab ad object
                final ApexAsset adData = apexAsset;

                // The asset must be an ApexAssetDART. For example, app ID X with creative ID 42
                // gives the key X;creativeid=42.
                final String keyname = dartAppId + ";creativeid=" + ((ApexAssetDART) adData).getCreativeID();

                final DoubleClickSpec doubleClickSpec = new DoubleClickSpec(keyname);
                adView = new GoogleAdView(parentActivity);
                ((GoogleAdView) adView).showAds(doubleClickSpec);
            }

            // send notification to parent app
            ((AdActivityDef) parentActivity).apexAdDidReceiveAd(adView, zoneID);
        }
    }

    /**
     * Handle a failed download of the image
     * 
     */
    protected void requestFailedBadImage() {
        Log.e(TagCommon.APEX, "failed to download image");

        // Clearing the flag lets a new request start; the parent is then told this zone failed.
        outstandingRequest = false;

        ((AdActivityDef) parentActivity).apexAdDidFailToReceiveAd(zoneID);

    }

    /**
     * Handle a timed-out request
     * 
     */
    protected void requestTimedOut() {
        // The worker thread keeps running after this. Clearing the flag lets the next request
        // start while the worker finishes.
        Log.e(TagCommon.APEX, "Failed to receive ad");

        // remove outstanding request flag
        outstandingRequest = false;

        ((AdActivityDef) parentActivity).apexAdDidFailToReceiveAd(zoneID);
    }

    /**
     * Try to refresh an ad
     * 
     */
    protected void refreshAd() {
        // When a request is still outstanding, makeAdRequest returns false and this does nothing.
        // No further refresh is then scheduled until a later success.
        makeAdRequest();
    }

}
