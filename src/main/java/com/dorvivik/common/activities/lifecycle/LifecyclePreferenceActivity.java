/*
 * Preference-screen base activity that forwards its lifecycle callbacks to listeners kept in a
 * lazily created list. A single lock covers every forwarding loop and each add or remove. Create,
 * restart, start and resume call the superclass before the listeners, and pause, stop and destroy
 * call the listeners first. Retain, configuration, save and restore reach only
 * ActivityLifecycleListenerEx listeners, and retain threads one value through them in registration
 * order.
 */
package com.dorvivik.common.activities.lifecycle;

import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dorvivik.common.analytics.EasyTrackerWorker;

import java.util.ArrayList;

public abstract class LifecyclePreferenceActivity extends SherlockPreferenceActivity implements LifecycleActivityDef {
	/**
	 * Stays null while no listener is registered. The first add creates it, and removing the last
	 * entry nulls it again.
	 */
	private ArrayList<ActivityLifecycleListener> lifecycleListeners;
	/**
	 * Every relay and every add or remove synchronizes here, so the list cannot change under a
	 * running loop from another thread.
	 */
	private Object lifecycleListenerLock = new Object();

	/**
	 * True adds an EasyTrackerWorker here, ahead of listeners added later, so it gets every
	 * callback starting with onCreate.
	 */
	public LifecyclePreferenceActivity(boolean enableEasyTracker) {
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
	 * The listener loop comes before super.onPause, so listeners act before the superclass
	 * processes the pause.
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
	 * Listeners are told of destruction first, then the superclass completes it.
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

	@Override
	public Object onRetainNonConfigurationInstance() {
	  // Start from the superclass value and let each extended listener replace it. Example: super
	  // returns null, listener A returns X, then listener B is given X and its return value is
	  // what the method returns.
	  Object result = super.onRetainNonConfigurationInstance();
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
        // Happens only for configuration changes the activity handles itself, and listeners are
        // called after the superclass.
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
    	// Running super first means listeners write into a bundle that already holds the
    	// framework's view state.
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
        // Listeners get the same bundle whether or not the superclass restore above completed.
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
	 * Reports true for any existing list, even when the listener was absent. Only the first equal
	 * entry is removed, and an emptied list becomes null so later relays skip their loops.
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
