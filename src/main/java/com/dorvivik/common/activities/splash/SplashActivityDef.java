package com.dorvivik.common.activities.splash;

import android.os.Bundle;

import com.dorvivik.common.activities.actionbar.ActionBarActivityDef;

/**
 * Definitions for classes that extend {@link SplashActivity}. Business logic
 * and utility methods are contained in the ancestor classes.
 */
public interface SplashActivityDef extends ActionBarActivityDef {
	/**
	 * Question: Does the main content need to be populated with data first?
	 * Answer: No, populate this in {@link #onCreateAfterSplashShown(Bundle)}.
	 * The main content needs to be populated with data only if this process is
	 * time consuming and split between threads. If it is needed it should be
	 * done in this method (populating with data is called in a thread on this
	 * method, which means you do not have to create/start/finalize a thread
	 * yourself)<br>
	 * <br>
	 * Question: What would be an example of things to do in this thread?<br>
	 * Answer: Populating a list and pre-downloading images, etc. Setup the
	 * {@link android.support.v4.app.FragmentManager} so that it and it's views
	 * are ready for attachment.<br>
	 * <br>
	 * Question: What are some things not to do in this thread?<br>
	 * Answer: Add fragments to the {@link android.support.v4.app.FragmentTabHost}
	 * (or similar as they must be added from the UI (main) thread)
	 */
	abstract void loadResources();

	/**
	 * This only acts once the activity is created and no splash is active. It shows the splash as
	 * a dialog over the existing content.
	 */
	abstract void showSplashScreen();

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	abstract void onCreateAfterSplashShown(Bundle savedInstanceState);

	/**
	 * This is called after onStart once the main content exists. It may be replayed later if
	 * onStart came before the content was inflated.
	 */
	abstract void onStartAfterSplashShown();

	abstract void onResumeAfterSplashShown();

	/**
	 * This is true when the splash is drawn or shown, and false after it is removed.
	 */
	abstract void onSplashVisibilityChanged(boolean isVisible);
}
