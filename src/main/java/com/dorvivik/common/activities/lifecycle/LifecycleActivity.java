/*
 * Base activity that relays its lifecycle callbacks to a lazily created list of listeners, with
 * one lock shared by every relay and by add and remove. Create, restart, start and resume run the
 * superclass first and then the listeners, while pause, stop and destroy notify the listeners
 * before the superclass. The four extended callbacks reach only ActivityLifecycleListenerEx
 * listeners, and each one can replace the retained object in turn. Listeners run in the order they
 * were added.
 */
package com.dorvivik.common.activities.lifecycle;

import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorvivik.common.analytics.EasyTrackerWorker;

import java.util.ArrayList;

public abstract class LifecycleActivity extends SherlockActivity implements
		LifecycleActivityDef {
	/**
	 * Null until the first add and set back to null when the last listener is removed, so every
	 * relay checks for null first. Duplicates are kept, and each entry is notified once.
	 */
	private ArrayList<ActivityLifecycleListener> lifecycleListeners;
	/**
	 * One monitor guards both iteration and changes, so a listener added from another thread
	 * cannot alter the list during a relay.
	 */
	private Object lifecycleListenerLock = new Object();

	/**
	 * Passing true registers an EasyTrackerWorker during construction, so it comes before any
	 * listener a subclass adds and receives onCreate like the others.
	 */
	public LifecycleActivity(boolean enableEasyTracker) {
		if (enableEasyTracker) {
			addLifecycleListener(new EasyTrackerWorker());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onCreate(this, savedInstanceState);
				}
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onRestart(this);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onStart(this);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onResume(this);
				}
			}
		}
	}

	/**
	 * Listeners run before the superclass handles the pause, so they see the activity before that
	 * step.
	 */
	@Override
	public void onPause() {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onPause(this);
				}
			}
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onStop(this);
				}
			}
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onDestroy(this);
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass value starts the chain, and each extended listener gets the current value
		// and may replace it. Example: super returns null, A returns X, B receives X and returns
		// Y, so Y is retained.
		Object result = super.onRetainNonConfigurationInstance();
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						result = ((ActivityLifecycleListenerEx) lifecycleListener)
								.onRetainNonConfigurationInstance(this, result);
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						((ActivityLifecycleListenerEx) lifecycleListener)
								.onConfigurationChanged(this, newConfig);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Super runs first, so the framework's view state is already in outState before listeners
		// add their own entries.
		super.onSaveInstanceState(outState);
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						((ActivityLifecycleListenerEx) lifecycleListener)
								.onSaveInstanceState(this, outState);
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			// A failed view-state restore is ignored so listeners are still notified.
		}
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						((ActivityLifecycleListenerEx) lifecycleListener)
								.onRestoreInstanceState(this,
										savedInstanceState);
					}
				}
			}
		}
	}

	@Override
	public void addLifecycleListener(ActivityLifecycleListener listener) {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners == null) {
				lifecycleListeners = new ArrayList<ActivityLifecycleListener>();
			}
			lifecycleListeners.add(listener);
		}
	}

	/**
	 * Returns true whenever a list existed, whether or not the listener was in it.
	 * ArrayList.remove drops only the first matching entry, and emptying the list sets it to null.
	 */
	@Override
	public boolean removeLifecycleListener(ActivityLifecycleListener listener) {
		boolean toReturn = false;
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners != null) {
				lifecycleListeners.remove(listener);
				toReturn = true;
				if (lifecycleListeners.isEmpty()) {
					lifecycleListeners = null;
				}
			}
		}
		return toReturn;
	}
}
