/*
 * Serves as the base for the app's screens built on SplashActivity. After the splash it styles the
 * action bar home icon and tracks a page view on start when no splash is showing. On resume it
 * refreshes the action bar and cancels any pending purge of the shared bitmap cache. On pause it
 * schedules that purge 30 seconds ahead, so a quick return keeps the cached bitmaps.
 */
package com.dorvivik.gamefront.walkthroughs.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvivik.common.activities.splash.SplashActivity;
import com.dorvivik.common.network.BitmapCache;
import com.dorvivik.gamefront.walkthroughs.R;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;

public abstract class BaseActivity extends SplashActivity implements
        BaseActivityDef {
    protected int contentId;
    protected int commentCount;

    static boolean launchTracked = false;

    static final int PURGE_DELAY_MILLIS = 30 * 1000;

    public BaseActivity(boolean useBannerAd, int contentLayoutResId) {
        // The ad container id is R.id.adLayout when banner ads are wanted and 0 otherwise.
        super(true, useBannerAd ? R.id.adLayout : 0, contentLayoutResId,
                false);
    }

    @Override
    public void onCreateAfterSplashShown(Bundle savedInstanceState) {
        initializeActionBarStyle(this);
    }

    public static void initializeActionBarStyle(Activity activity) {

        View homeImage = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            homeImage = activity.findViewById(android.R.id.home);
        }
        // The platform home view is looked up only on Honeycomb and later, with the other id as
        // the fallback; if both lookups return null, the calls below throw.
        if (homeImage == null) {
            homeImage = activity.findViewById(R.id.abs__home);
        }

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        // The icon gets full height, the top-left corner and a 2 pixel left margin. Its parent's
        // background is then set to color 0, which is transparent.
        lp.setMargins(2, 0, 0, 0);

        homeImage.setLayoutParams(lp);

        View homeButton = (View) homeImage.getParent();
        homeButton.setBackgroundColor(0);
    }

    @Override
    public void onStartAfterSplashShown() {
        if (!isSplashShown())
            onTrackPageView();
    }

    @Override
    public void onTrackPageView() {
        Tracker.trackView(this);
    }

    @Override
    public void onResumeAfterSplashShown() {
        refreshActionBar();

        BitmapCache.cancelScheduledPurge();
    }

    @Override
    public void onPause() {
        BitmapCache.schedulePurge(PURGE_DELAY_MILLIS);
        super.onPause();
    }

}
