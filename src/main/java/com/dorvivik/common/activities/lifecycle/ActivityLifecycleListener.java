/*
 * Callbacks that mirror the Activity lifecycle; the lifecycle activity bases call each one and
 * pass themselves as the activity argument.
 */
package com.dorvivik.common.activities.lifecycle;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityLifecycleListener {
	void onCreate(Activity activity, Bundle savedInstanceState);
	void onStart(Activity activity);
	void onRestart(Activity activity);
	void onPause(Activity activity);
	void onResume(Activity activity);
	void onStop(Activity activity);
	void onDestroy(Activity activity);
}
