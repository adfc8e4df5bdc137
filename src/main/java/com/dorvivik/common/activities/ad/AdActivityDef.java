package com.dorvivik.common.activities.ad;

import android.view.View;

/**
 * Banner controls and ad callbacks shared by the ad activities. AdActivityWorker needs its
 * activity to implement this. Callers match zone IDs against the Apex banner, prestitial and
 * preroll zones.
 */
public interface AdActivityDef {
    /**
     * Pauses banner refresh.
     */
    void pauseBannerRefresh();

    /**
     * Resumes banner refresh.
     */
    void resumeBannerRefresh();

    /**
     * Sets whether the banner should auto display or not upon an ad request.
     * @param show {@code true} if the banner auto displays, {@code false} otherwise.
     */
    void setBannerAutoShowEnabled(boolean show);

    /**
     * Hides the banner and turns off banner auto display.
     * @param disableAutoshow Currently not used.
     */
    void hideBanner(boolean disableAutoshow);

    /**
     * This callback is invoked when an ad request successfully returned a view.
     *
     * @param apexAdView The view for the zone.
     * @param zoneId The related zone ID.
     */
    void apexAdDidReceiveAd(View apexAdView, String zoneId);

    /**
     * This callback is invoked if the ad request is unsuccessful.
     *
     * @param zoneId The related zone id involved.
     */
    void apexAdDidFailToReceiveAd(String zoneId);
}
