/*
 * Fragment-capable base activity that relays every lifecycle callback to registered listeners
 * under one shared lock. Setup callbacks notify the listeners after the superclass, and teardown
 * callbacks notify them before it. Configuration, save, restore and retain callbacks reach only
 * extended listeners. Retained state travels through FragmentActivity's custom retain hook, each
 * extended listener in turn.
 */
package com.dorvivik.common.activities.lifecycle;

import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvivik.common.analytics.EasyTrackerWorker;

import java.util.ArrayList;

public abstract class LifecycleFragmentActivity extends SherlockFragmentActivity implements LifecycleActivityDef {
	/**
	 * Created on the first add and nulled when it empties, so relays must test for null before
	 * iterating.
	 */
	private ArrayList<ActivityLifecycleListener> lifecycleListeners;
	/**
	 * Shared by all relays and by add and remove, so the list is never changed while a callback
	 * loop runs on another thread.
	 */
	private Object lifecycleListenerLock = new Object();
	
	/**
	 * With true, an EasyTrackerWorker becomes the first listener, registered before any subclass
	 * constructor body runs.
	 */
	public LifecycleFragmentActivity(boolean enableEasyTracker) {
		if (enableEasyTracker) {
			addLifecycleListener(new EasyTrackerWorker());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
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
			if (lifecycleListeners!=null) {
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
			if (lifecycleListeners!=null) {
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
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onResume(this);
				}
			}
		}
	}

	/**
	 * Listeners hear about the pause before super.onPause runs, and stop and destroy follow the
	 * same order.
	 */
	@Override
	public void onPause() {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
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
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onStop(this);
				}
			}
		}
		super.onStop();
	}

	/**
	 * Notifying before super.onDestroy lets listeners release their state while the activity has
	 * not yet finished its own teardown.
	 */
	@Override
	public void onDestroy() {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.onDestroy(this);
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * FragmentActivity keeps onRetainNonConfigurationInstance for its own fragment state, so this
	 * custom variant carries the listeners' chain instead.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	  // Each extended listener receives the previous result and returns the next one. Example:
	  // with listeners A and B, super gives null, A returns X and B gets X, and whatever B returns
	  // is the retained value.
	  Object result = super.onRetainCustomNonConfigurationInstance();
      synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
                    if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						result = ((ActivityLifecycleListenerEx) lifecycleListener).onRetainNonConfigurationInstance(this, result);
					}
				}
			}
		}
        return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for changes the activity handles itself. Super runs before any listener is
        // told.
        super.onConfigurationChanged(newConfig);
        synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
                    if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						((ActivityLifecycleListenerEx) lifecycleListener).onConfigurationChanged(this, newConfig);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Super saves view state into outState first, and listeners then add to the same bundle.
		super.onSaveInstanceState(outState);
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
                    if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						((ActivityLifecycleListenerEx) lifecycleListener).onSaveInstanceState(this, outState);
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
			if (lifecycleListeners!=null) {
				for (ActivityLifecycleListener lifecycleListener : lifecycleListeners) {
                    if (lifecycleListener instanceof ActivityLifecycleListenerEx) {
						((ActivityLifecycleListenerEx) lifecycleListener).onRestoreInstanceState(this, savedInstanceState);
					}
				}
			}
		}
	}

	@Override
	public void addLifecycleListener(ActivityLifecycleListener listener) {
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners==null) {
				lifecycleListeners = new ArrayList<ActivityLifecycleListener>();
			}
			lifecycleListeners.add(listener);
		}
	}
	
	/**
	 * True means only that a list was present, not that this listener was found. Removing the last
	 * entry resets the list to null.
	 */
	@Override
	public boolean removeLifecycleListener(ActivityLifecycleListener listener) {
		boolean toReturn = false;
		synchronized (lifecycleListenerLock) {
			if (lifecycleListeners!=null) {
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
