/*
 * Gives a preference-screen activity with an action bar the same splash behaviour, by routing its
 * lifecycle, back, menu-key and ad callbacks through a SplashActivityWorker. Creation, start and
 * resume are final and call the worker after the superclass. The subclass supplies its work
 * through the abstract ...AfterSplashShown hooks. Unlike the fragment variant, it does not forward
 * window focus changes, and it exposes the worker's suppression flag to subclasses.
 */
package com.dorvivik.common.activities.splash;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorvivik.common.activities.actionbar.ActionBarPreferenceActivity;

public abstract class SplashPreferenceActivity
    extends ActionBarPreferenceActivity
    implements SplashActivityDef
{
    /**
     * Built in the constructor, before any lifecycle callback can use it.
     */
    private SplashActivityWorker<SplashPreferenceActivity> splashWorker;

    public SplashPreferenceActivity(boolean allowEasyTracker, int contentLayoutResId, boolean waitForLoadResources)
    {
        super(allowEasyTracker);
        splashWorker = new SplashActivityWorker<SplashPreferenceActivity>(
                this, contentLayoutResId, waitForLoadResources);
    }

    /**
     * Final, so every subclass goes through the worker after the superclass has created the
     * activity.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashWorker.onCreate(savedInstanceState);
    }

    @Override
    public abstract void onCreateAfterSplashShown(Bundle savedInstanceState);

    @Override
    public void onSplashVisibilityChanged(boolean splashShowing) {
        // Do nothing by default for subclasses
    }

    public boolean isSplashShown() {
        return splashWorker.isSplashShown();
    }

    /**
     * Layout ids requested while the worker suppresses content views are discarded, not queued.
     */
    @Override
    public void setContentView(int layoutResId) {
        if (!splashWorker.isSuppressSetContentView()) {
            super.setContentView(layoutResId);
        }
    }

    /**
     * Lets subclasses test the same flag that setContentView checks, so they can skip their own
     * view work during the splash.
     */
    protected boolean isSuppressSetContentView() {
        return splashWorker.isSuppressSetContentView();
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
     * The worker is paused before the superclass, and likewise stopped before it in onStop.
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
     * The value passed up comes from the worker, not straight from the caller.
     */
    @Override
    public void setActionBarVisible(boolean visible) {
        super.setActionBarVisible(splashWorker.setActionBarVisible(visible));
    }

    /**
     * Back is consumed by the worker whenever the splash is shown, so the superclass only handles
     * it afterwards.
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
     * Menu presses are swallowed while the splash is up. Any other key, or menu after the splash,
     * returns whatever the superclass returns.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable menu button while the splash is shown.
        return (keyCode == KeyEvent.KEYCODE_MENU
                && splashWorker.isSplashShown())
            || super.onKeyDown(keyCode, event);
    }

    /**
     * The superclass handles the ad before the worker receives it.
     */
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
}
