package com.dorvivik.common.activities.ad;

import android.os.Bundle;
import android.view.View;

import com.dorvivik.common.activities.lifecycle.LifecycleActivity;

/**
 * An {@link android.app.Activity} that manages ad network lifecycle.
 *
 * It integrates an ad network by calling the {@link AdActivityWorker} from its
 * transition methods.
 *
 * It also forwards all ad network callbacks to the ad worker.
 */
public abstract class AdActivity extends LifecycleActivity implements AdActivityDef {
    /**
     * All ad state for this activity lives in the worker, and every lifecycle step and ad callback
     * below is forwarded to it.
     */
    private final AdActivityWorker<AdActivity> adWorker;

    /**
     * Constructs an AdActivity with no banner layout.
     * And optionally enables EasyTracker integration.
     *
     * @param trackerEnabled {@code true} to enable EasyTracker integration.
     * @see {@link AdFragmentActivity#AdFragmentActivity(boolean, int)}
     */
    public AdActivity(boolean trackerEnabled) {
        // A banner layout id of 0 means no banner, so the banner refresh, show and hide calls then
        // do nothing.
        this(trackerEnabled, 0);
    }

    /**
     * Constructs an AdActivity with and optionally enables EasyTracker integration.
     * With a banner layout that can be used with {@link #setBannerAutoShowEnabled}, e.g.
     * {@code setBannerAutoShowEnabled(true)} to auto show the banner when the ad mediation requests
     * for a new banner ad.
     *
     * @param trackerEnabled {@code true} to enable EasyTracker integration.
     * @param bannerLayout Id of the main layout that contains the banner in the related layout XML resource file.
     */
    public AdActivity(boolean trackerEnabled, int bannerLayout) {
        super(trackerEnabled);
        adWorker = new AdActivityWorker<AdActivity>(this, bannerLayout);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The superclass is created first, so the activity exists before the worker starts Apex
        // and asks for ads.
        super.onCreate(savedInstance);
        adWorker.onCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        adWorker.onResume();
    }

    @Override
    public void onPause() {
        // The worker stops banner refresh before the superclass pauses, the reverse of the order
        // in onResume.
        adWorker.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The worker marks itself destroyed and frees the banner views before the superclass tears
        // the activity down.
        adWorker.onDestroy();
        super.onDestroy();
    }

    @Override
    public void pauseBannerRefresh() {
        adWorker.pauseBannerRefresh();
    }

    @Override
    public void resumeBannerRefresh() {
        adWorker.resumeBannerRefresh();
    }

    @Override
    public void setBannerAutoShowEnabled(boolean enabled) {
        adWorker.setBannerAutoShowEnabled(enabled);
    }

    @Override
    public void hideBanner(boolean disableAutoShow) {
        // Hiding always turns auto show off, whatever the argument is.
        adWorker.hideBanner(disableAutoShow);
    }

    @Override
    public void apexAdDidReceiveAd(View adView, String zoneId) {
        adWorker.apexAdDidReceiveAd(adView, zoneId);
    }

    @Override
    public void apexAdDidFailToReceiveAd(String zoneId) {
        adWorker.apexAdDidFailToReceiveAd(zoneId);
    }
}
