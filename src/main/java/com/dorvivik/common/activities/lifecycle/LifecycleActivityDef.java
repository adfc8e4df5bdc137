/*
 * Lets other objects hook into an activity's lifecycle by adding and removing listeners, without
 * depending on the activity's own class.
 */
package com.dorvivik.common.activities.lifecycle;

/**
 * Implemented by the Lifecycle activities, which forward each of their lifecycle callbacks to the
 * listeners registered here.
 */
public interface LifecycleActivityDef {
	void addLifecycleListener(ActivityLifecycleListener listener);

	/**
	 * @return false when no listener was registered
	 */
	boolean removeLifecycleListener(ActivityLifecycleListener listener);
}
