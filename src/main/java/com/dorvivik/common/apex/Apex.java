/*
 * Loads the four ad zone identifiers from the app's string resources once, and hands them out
 * through static getters that other code calls by zone type.
 */
package com.dorvivik.common.apex;

import android.content.Context;
import android.content.res.Resources;

import com.dorvivik.common.R;

public class Apex {
    public static final boolean DEBUG = false;

    private static boolean initialized = false;

    private static String ZONE_BANNER;
    private static String ZONE_PRESTITIAL;
    private static String ZONE_INTERSTITIAL;
    private static String ZONE_PREROLL;

    /**
     * Only the first call reads resources, and later calls do nothing even with a different
     * Context. Every getter returns null until this has run.
     */
    public static void init(Context ctx) {
        if (!initialized) {
            initialized = true;
            final Resources res = ctx.getResources();
            ZONE_BANNER = res.getString(R.string.apex_zone_banner);
            ZONE_PRESTITIAL = res.getString(R.string.apex_zone_prestitial);
            ZONE_INTERSTITIAL = res.getString(R.string.apex_zone_interstitial);
            ZONE_PREROLL = res.getString(R.string.apex_zone_preroll);
        }
    }

    public static String getBannerZone() {
        return ZONE_BANNER;
    }

    public static String getPrestitialZone() {
        return ZONE_PRESTITIAL;
    }

    public static String getInterstitialZone() {
        return ZONE_INTERSTITIAL;
    }

    public static String getPrerollZone() {
        return ZONE_PREROLL;
    }
}
