package com.dorvivik.common.activities.splash;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorvivik.common.activities.actionbar.ActionBarActivity;

/**
 * Common splash activity to handle pausing and such
 */
public abstract class SplashActivity extends ActionBarActivity
		implements SplashActivityDef {

	/**
	 * Constructor
	 * 
	 * @param useEasyTracker
	 *            Should easy tracker be used
	 * @param contentLayoutResId
	 *            The layout resource id of the main content
	 * @param waitForLoadResources
	 *            Should we wait for the loadResources method to complete before
	 *            proceeding with the splash screen?
	 */
	public SplashActivity(boolean useEasyTracker, int contentLayoutResId,
			boolean waitForLoadResources) {
		super(useEasyTracker);
		// The worker exists before onCreate, which hands it straight to the worker.
		splashWorker = new SplashActivityWorker<SplashActivity>(this,
				contentLayoutResId, waitForLoadResources);
	}

	/**
	 * Constructor
	 * 
	 * @param useEasyTracker
	 *            Should easy tracker be used
	 * @param adLayoutResId
	 *            The layout resource id of the ad layout
	 * @param contentLayoutResId
	 *            The layout resource id of the main content
	 * @param waitForLoadResources
	 *            Should we wait for the loadResources method to complete before
	 *            proceeding with the splash screen?
	 */
	public SplashActivity(boolean useEasyTracker, int adLayoutResId,
			int contentLayoutResId, boolean waitForLoadResources) {
		super(useEasyTracker, adLayoutResId);
		splashWorker = new SplashActivityWorker<SplashActivity>(this,
				contentLayoutResId, waitForLoadResources);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorvivik.common.activities.splash.SplashActivityDef#onCreateAfterSplashShown
	 * (android.os.Bundle)
	 */
	@Override
	public abstract void onCreateAfterSplashShown(Bundle savedInstanceState);

	/**
	 * Shows the splash screen and hands over to the splash worker.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
	 *            null.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run before the worker calls setContentView.
		super.onCreate(savedInstanceState);
		// Subclasses cannot override onCreate. Their setup goes in onCreateAfterSplashShown, which
		// may run later than onCreate.
		splashWorker.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorvivik.common.activities.splash.SplashActivityDef#onSplashVisibilityChanged
	 * (boolean)
	 */
	@Override
	public void onSplashVisibilityChanged(boolean isVisible) {
	}

	public boolean isSplashShown() {
		return splashWorker.isSplashShown();
	}

	@Override
	public void setContentView(int layoutResID) {
		// While the worker inflates the main content and calls onCreateAfterSplashShown,
		// setContentView calls are dropped. Otherwise they would replace the splash layout.
		if (!splashWorker.isSuppressSetContentView()) {
			super.setContentView(layoutResID);
		}
	}

	/**
	 * Activity visibility changed to fully visible
	 */
	@Override
	public final void onStart() {
		super.onStart();
		splashWorker.onStart();
	}

	/**
	 * Activity has focus and can be interacted with
	 */
	@Override
	public final void onResume() {
		super.onResume();
		splashWorker.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The worker records focus first. Regaining focus unpauses the splash timer.
		splashWorker.onWindowFocusChanged(hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Activity no longer has focus and cannot be interacted with
	 */
	@Override
	public void onPause() {
		// The worker stamps the pause time so the paused span is not counted towards the splash
		// duration.
		splashWorker.onPause();
		super.onPause();
	}

	/**
	 * Activity visibility changed and no longer visible (or is finishing)
	 */
	@Override
	public void onStop() {
		// The worker stops its wait thread here. onStart starts a new one if the splash is still
		// active.
		splashWorker.onStop();
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorvivik.common.activities.splash.SplashActivityDef#onResumeAfterSplashShown
	 * ()
	 */
	@Override
	public abstract void onResumeAfterSplashShown();

	/**
	 * Called on a background thread. Load resources needed to show the main
	 * content. Will be called once the main content has been created while the
	 * splash screen is shown.
	 */
	@Override
	public void loadResources() {

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorvivik.common.activities.splash.SplashActivityDef#onStartAfterSplashShown
	 * ()
	 */
	@Override
	public abstract void onStartAfterSplashShown();

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorvivik.common.activities.splash.SplashActivityDef#showSplashScreen
	 * ()
	 */
	@Override
	public void showSplashScreen() {
		splashWorker.showSplashScreen();
	}

	@Override
	public void setActionBarVisible(boolean visible) {
		// While the splash is part of the layout, the action bar stays hidden. The requested value
		// is kept and restored when the splash ends.
		super.setActionBarVisible(splashWorker.setActionBarVisible(visible));
	}

	@Override
	public void onBackPressed() {
		// Back during the splash goes to the home screen rather than finishing the activity.
		if (splashWorker.isSplashShown()) {
			splashWorker.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is swallowed while the splash is active.
		if (keyCode == KeyEvent.KEYCODE_MENU && splashWorker.isSplashShown()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void apexAdDidReceiveAd(View adView, String zoneID) {
		super.apexAdDidReceiveAd(adView, zoneID);
		// The worker only acts on the prestitial zone, and only while the splash is active.
		splashWorker.apexAdDidReceiveAd(adView, zoneID);
	}

	@Override
	public void apexAdDidFailToReceiveAd(String zoneID) {
		super.apexAdDidFailToReceiveAd(zoneID);
		splashWorker.apexAdDidFailToReceiveAd(zoneID);
	}

	private SplashActivityWorker<SplashActivity> splashWorker;
}
