/*
 * Gives apps a shared Application base whose one helper passes the notification icon and home
 * activity to the static ActionBarWorker.initHomeActivity. Calling it before super.onCreate() puts
 * that setup in place before any activity is started.
 */
package com.dorvivik.common;

import android.app.Application;

import com.dorvivik.common.activities.actionbar.ActionBarWorker;

/**
 * Application base for apps built on this library. Subclasses call initializeApp before
 * super.onCreate().
 */
public class BaseApplication extends Application {

	/**
	 * Hands the app's icon and home activity to the action bar, so that every other activity shows
	 * Home/Up leading back to mainActivity, and the splash's back key has a home to go to.
	 *
	 * @param notificationIconResId the app's icon, shown in the action bar
	 * @param mainActivity the home activity
	 * @param topVideoCount number of top videos to download
	 * @param portraitBackgroundHeight portrait background image height, as a share of the view
	 * @param showSplash whether the splash page is shown
	 */
	protected void initializeApp(int notificationIconResId, Class<?> mainActivity, int topVideoCount,
			float portraitBackgroundHeight, boolean showSplash) {
		ActionBarWorker.initHomeActivity(notificationIconResId, mainActivity);
	}
}
