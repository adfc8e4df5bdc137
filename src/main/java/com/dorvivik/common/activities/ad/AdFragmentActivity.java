package com.dorvivik.common.activities.ad;

import android.os.Bundle;
import android.view.View;

import com.dorvivik.common.activities.lifecycle.LifecycleFragmentActivity;

/**
 * A fragment activity that manages ad network lifecycle.
 *
 * It integrates an ad network by calling the {@link AdActivityWorker} from its
 * transition methods.
 *
 * It also forwards all ad network callbacks to the ad worker.
 *
 * @see {@link AdActivity#AdActivity(boolean)}
 */
public abstract class AdFragmentActivity extends LifecycleFragmentActivity implements AdActivityDef {
    /**
     * The worker holds this activity's ad state and receives every lifecycle step and ad callback.
     */
    private final AdActivityWorker<AdFragmentActivity> adWorker;

    /**
     * Constructs a basic AdFragmentActivity. Enables or disables EasyTracker integration.
     *
     * @param trackerEnabled {@code true} To enable EasyTracker integration.
     * @see {@link #AdFragmentActivity(boolean, int)}
     */
    public AdFragmentActivity(boolean trackerEnabled) {
        // A banner layout of 0 disables every banner operation in the worker.
        this(trackerEnabled, 0);
    }

    /**
     * Constructs a basic AdFragmentActivity, enables or disables
     * EasyTracker integration, and accepts a main banner layout
     * is used when the ad network passes a view during
     * {@link #apexAdDidReceiveAd(View, String)}.
     *
     * @param trackerEnabled {@code true} To enable EasyTracker integration.
     * @param bannerLayout   Id of the main layout that contains the banner in the related layout XML resource file.
     */
    public AdFragmentActivity(boolean trackerEnabled, int bannerLayout) {
        super(trackerEnabled);
        adWorker = new AdActivityWorker<AdFragmentActivity>(this, bannerLayout);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The superclass is created first, then the worker starts Apex and asks for ads.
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
        // Banner refresh stops before the superclass pause, so the worker stops retrying failed
        // banners while paused.
        adWorker.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The worker is marked destroyed first, so ads that arrive later are ignored, and banner
        // web views are freed before the superclass runs.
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
        // The worker ignores this flag and always disables auto show.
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
