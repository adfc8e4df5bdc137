package com.dorvivik.common.activities.ad;

import android.os.Bundle;
import android.view.View;

import com.dorvivik.common.activities.lifecycle.LifecyclePreferenceActivity;

/**
 * A preference activity that manages ad network lifecycle.
 *
 * It integrates an ad network by calling the {@link AdActivityWorker} from its
 * transition methods.
 *
 * It also forwards all ad network callbacks to the ad worker.
 *
 * @see {@link AdActivity#AdActivity(boolean)}
 */
public abstract class AdPreferenceActivity extends LifecyclePreferenceActivity implements AdActivityDef {
    /**
     * The worker holds this activity's ad state and receives every lifecycle step and ad callback.
     */
    private final AdActivityWorker<AdPreferenceActivity> adWorker;

    /**
     * Constructs a basic AdPreferenceActivity with no banner layout.
     *
     * @param trackerEnabled {@code true} To enable EasyTracker integration.
     * @see {@link #AdPreferenceActivity(boolean, int)}
     */
    public AdPreferenceActivity(boolean trackerEnabled) {
        // A banner layout of 0 disables every banner operation in the worker.
        this(trackerEnabled, 0);
    }

    /**
     * Constructs a basic AdPreferenceActivity with a banner layout
     * that can be used with {@link #setBannerAutoShowEnabled}.
     *
     * @param trackerEnabled {@code true} To enable EasyTracker integration.
     * @param bannerLayout   Id of the main layout that contains the banner in the related layout XML resource file.
     */
    public AdPreferenceActivity(boolean trackerEnabled, int bannerLayout) {
        super(trackerEnabled);
        adWorker = new AdActivityWorker<AdPreferenceActivity>(this, bannerLayout);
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
        // Banner refresh stops before the superclass pause, mirroring the order in onResume.
        adWorker.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The worker is marked destroyed first, so ads that arrive later are dropped, and banner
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
