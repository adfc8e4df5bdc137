/*
 * Adapts a fragment-capable action bar activity to the splash-screen contract. It forwards
 * lifecycle, focus, back, menu-key and ad callbacks to one SplashActivityWorker, which holds the
 * splash state. onCreate, onStart and onResume are final and run the superclass step before the
 * worker. Subclasses put their setup in the abstract ...AfterSplashShown hooks instead. Pause,
 * stop and focus changes reach the worker before the superclass, while ad callbacks reach the
 * superclass first.
 */
package com.dorvivik.common.activities.splash;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorvivik.common.activities.actionbar.ActionBarFragmentActivity;

public abstract class SplashFragmentActivity
    extends ActionBarFragmentActivity
    implements SplashActivityDef
{
    /**
     * Created in either constructor with the content layout and the wait flag, so every override
     * below can call it without a null check.
     */
    private SplashActivityWorker<SplashFragmentActivity> splashWorker;

    public SplashFragmentActivity(boolean allowEasyTracker, int contentLayoutResId, boolean waitForLoadResources)
    {
        super(allowEasyTracker);
        splashWorker = new SplashActivityWorker<SplashFragmentActivity>(
                this, contentLayoutResId, waitForLoadResources);
    }

    /**
     * Builds the worker the same way as the other constructor; it only differs by passing an ad
     * layout to the superclass.
     */
    public SplashFragmentActivity(boolean allowEasyTracker, int adLayoutResId, int contentLayoutResId, boolean waitForLoadResources)
    {
        super(allowEasyTracker, adLayoutResId);
        splashWorker = new SplashActivityWorker<SplashFragmentActivity>(
                this, contentLayoutResId, waitForLoadResources);
    }

    /**
     * Final so a subclass cannot bypass the worker. The superclass sets up the activity first,
     * then the worker receives the same saved state.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashWorker.onCreate(savedInstanceState);
    }

    /**
     * Subclasses place their creation code here because onCreate is final.
     */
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
     * While the worker suppresses content views, the requested layout id is dropped and never
     * passed on, so the call has no lasting effect.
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
     * The worker sees a focus change before the superclass, the reverse of the start and resume
     * order.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        splashWorker.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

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
     * The superclass applies whatever visibility the worker returns, which may differ from the
     * value the caller asked for.
     */
    @Override
    public void setActionBarVisible(boolean visible) {
        super.setActionBarVisible(splashWorker.setActionBarVisible(visible));
    }

    /**
     * While the splash is shown, back goes only to the worker, and the superclass never sees it.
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
     * A menu press during the splash returns true without calling the superclass, because ||
     * short-circuits. Other keys fall through to the superclass result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable menu button while the splash is shown.
        return (keyCode == KeyEvent.KEYCODE_MENU
                && splashWorker.isSplashShown())
            || super.onKeyDown(keyCode, event);
    }

    /**
     * The superclass handles the ad before the worker gets the same view and zone id.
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
