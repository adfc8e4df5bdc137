/*
 * A preference screen that gets action bar behaviour by forwarding its lifecycle and menu
 * callbacks to an ActionBarWorker it owns. It also handles the home button and logs every
 * options-menu click through Tracker. Visibility, refresh and up-navigation queries go through the
 * worker or the support action bar.
 */
package com.dorvivik.common.activities.actionbar;

import android.os.Bundle;
import android.view.MenuInflater;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.activities.ad.AdPreferenceActivity;
import com.dorvivik.common.analytics.Tracker;

public class ActionBarPreferenceActivity extends AdPreferenceActivity implements ActionBarActivityDef {

	/**
	 * One worker per activity instance, bound to this activity so it can reach the support action
	 * bar, resources and menu.
	 */
	private final ActionBarWorker<ActionBarPreferenceActivity> actionBarHelper = 
				new ActionBarWorker<ActionBarPreferenceActivity>(this);
	
	public ActionBarPreferenceActivity(boolean useEasyTracker) {
		super(useEasyTracker);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		actionBarHelper.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		actionBarHelper.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public ActionBarWorker<ActionBarPreferenceActivity> getActionBarHelper() {
		return actionBarHelper;
	}

	@Override
	public MenuInflater getMenuInflater() {
		// The worker may wrap or replace the platform inflater; as shown it returns it unchanged.
		return actionBarHelper.getMenuInflater(super.getMenuInflater());
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The worker runs after the base class has finished its own post-create, and sets the
		// icon, up arrow and title visibility.
		super.onPostCreate(savedInstanceState);		
		actionBarHelper.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The non-short-circuit | makes both the worker and the base class run on every
		// preparation, even when the worker already returned true.
		return actionBarHelper.onPrepareOptionsMenu(menu) | 
				super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean isHomeActivity() {
		// An exact class match, so a subclass of the configured home activity is not treated as
		// home.
		return (getClass() == ActionBarWorker.homeActivity);
	}

	@Override
	public void refreshActionBar() {
		// Posted to the UI thread so it can be called from background threads; invalidating makes
		// the menu be prepared again.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				actionBarHelper.invalidateMenuItems();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home) {
			actionBarHelper.onActionBarHomePressed();
			result = true;
		}
		
	    // Every click is tracked, home included, before the result is decided.
	    Tracker.trackEvent("Menu", "click", getMenuItemTrackingName(item));
	    
		// A handled home press returns true without calling the base implementation.
		return result || super.onOptionsItemSelected(item);
	}

	protected String getMenuItemTrackingName(MenuItem item) {
		return ((item.getItemId() == android.R.id.home) ? "Home" : item.getTitle().toString());
	}

	@Override
	public boolean isActionBarVisible() {
		return actionBarHelper.isActionBarVisible();
	}

	@Override
	public void setActionBarVisible(boolean visible) {
		actionBarHelper.setActionBarVisible(visible);
	}

	@Override
	public boolean isDisplayHomeAsUp() {
		// Masks the display options and checks only the up-arrow bit.
		return ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP);
	}
	
}
