/*
 * Optional extra callbacks, which the lifecycle activity bases deliver only to listeners that
 * implement this type rather than the plain listener.
 */
package com.dorvivik.common.activities.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ActivityLifecycleListenerEx extends ActivityLifecycleListener {
	/**
	 * Receives the value built so far and returns the value to retain or pass to the next
	 * listener.
	 */
	Object onRetainNonConfigurationInstance(Activity activity, Object superResult);
	void onConfigurationChanged(Activity activity, Configuration newConfig);
	void onSaveInstanceState(Activity activity, Bundle outState);
	void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
}
