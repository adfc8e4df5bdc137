/*
 * Adds the splash contract to a side-drawer activity and keeps the drawer disabled while the
 * splash is visible. Each lifecycle, back, menu-key and ad callback is forwarded to a
 * SplashActivityWorker, whose state decides what the activity lets through.
 * onCreateAfterSplashShown is made final and passes straight to the abstract
 * onCreateAfterSplashShownEx. Subclasses therefore implement that method instead, and cannot
 * replace the drawer-disabling in onSplashVisibilityChanged by overriding the creation hook.
 */
package com.dorvivik.common.activities.splash;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorvivik.common.activities.SideDrawerActivity;

public abstract class SplashSideDrawerActivity
    extends SideDrawerActivity
    implements SplashActivityDef
{
    /**
     * Shared by every override below; both constructors create it right after the superclass is
     * set up.
     */
    private SplashActivityWorker<SplashSideDrawerActivity> splashWorker;

    /**
     * The drawer layout id goes to the superclass, and the content layout id and wait flag go to
     * the worker.
     */
    public SplashSideDrawerActivity(boolean allowEasyTracker, int sideDrawerLayoutId, int contentLayoutResId, boolean waitForLoadResources)
    {
        super(allowEasyTracker, sideDrawerLayoutId);
        splashWorker = new SplashActivityWorker<SplashSideDrawerActivity>(
                this, contentLayoutResId, waitForLoadResources);
    }

    public SplashSideDrawerActivity(boolean allowEasyTracker, int sideDrawerLayoutId, int adLayoutResId, int contentLayoutResId, boolean waitForLoadResources)
    {
        super(allowEasyTracker, sideDrawerLayoutId, adLayoutResId);
        splashWorker = new SplashActivityWorker<SplashSideDrawerActivity>(
                this, contentLayoutResId, waitForLoadResources);
    }

    /**
     * Final so the worker always runs after the superclass has created the activity and its
     * drawer.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashWorker.onCreate(savedInstanceState);
    }

    /**
     * Final so this class stays the only implementation; subclass creation code goes in
     * onCreateAfterSplashShownEx.
     */
    @Override
    public final void onCreateAfterSplashShown(Bundle savedInstanceState) {
        onCreateAfterSplashShownEx(savedInstanceState);
    }

    /**
     * The drawer is enabled exactly when the splash is not showing, e.g. true turns it off and
     * false turns it back on.
     */
    @Override
    public void onSplashVisibilityChanged(boolean splashShowing) {
        setSideDrawerEnabled(!splashShowing);
    }

    public boolean isSplashShown() {
        return splashWorker.isSplashShown();
    }

    /**
     * A layout requested during suppression is dropped entirely.
     */
    @Override
    public void setContentView(int layoutResId) {
        if (!splashWorker.isSuppressSetContentView()) {
            super.setContentView(layoutResId);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        splashWorker.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        splashWorker.onResume();
    }

    @Override
    public abstract void onResumeAfterSplashShown();

    @Override
    public abstract void onStartAfterSplashShown();

    /**
     * Pause and stop reach the worker before the superclass; start and resume reach it after.
     */
    @Override
    public void onPause() {
        splashWorker.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        splashWorker.onStop();
        super.onStop();
    }

    @Override
    public void loadResources() {
        // Do nothing by default.
    }

    @Override
    public void showSplashScreen() {
        splashWorker.showSplashScreen();
    }

    /**
     * The superclass receives the worker's answer, not necessarily the requested visibility.
     */
    @Override
    public void setActionBarVisible(boolean visible) {
        super.setActionBarVisible(splashWorker.setActionBarVisible(visible));
    }

    /**
     * The worker handles back while the splash is visible; otherwise the drawer activity's own
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (splashWorker.isSplashShown()) {
            splashWorker.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true for menu during the splash without asking the superclass; otherwise returns the
     * superclass result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable menu button while the splash is shown.
        return (keyCode == KeyEvent.KEYCODE_MENU
                && splashWorker.isSplashShown())
            || super.onKeyDown(keyCode, event);
    }

    @Override
    public void apexAdDidReceiveAd(View adView, String zoneId) {
        super.apexAdDidReceiveAd(adView, zoneId);
        splashWorker.apexAdDidReceiveAd(adView, zoneId);
    }

    @Override
    public void apexAdDidFailToReceiveAd(String zoneId) {
        super.apexAdDidFailToReceiveAd(zoneId);
        splashWorker.apexAdDidFailToReceiveAd(zoneId);
    }

    /**
     * Receives the saved state given to onCreateAfterSplashShown.
     */
    public abstract void onCreateAfterSplashShownEx(Bundle savedInstanceState);
}
