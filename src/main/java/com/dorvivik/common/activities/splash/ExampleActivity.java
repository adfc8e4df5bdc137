/*
 * Minimal SplashActivity subclass that turns tracking on, passes content layout id 0 and does not
 * wait for loadResources. Its hooks are empty, and the pause, stop and destroy branches run only
 * once the splash has ended.
 */
package com.dorvivik.common.activities.splash;

import android.os.Bundle;

public class ExampleActivity extends SplashActivity {

	public ExampleActivity() {
		// Set the first argument to false if not using Easy Tracker
		super(true, 0, false);
	}

	@Override
	public void onCreateAfterSplashShown(Bundle savedInstanceState) {

	}

	@Override
	public void onStartAfterSplashShown() {

	}

	@Override
	public void onResumeAfterSplashShown() {

	}

	@Override
	public void onPause() {
		super.onPause();
		if (!isSplashShown()) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!isSplashShown()) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isSplashShown()) {

		}
	}
}
