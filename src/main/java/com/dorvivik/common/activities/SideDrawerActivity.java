package com.dorvivik.common.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.R;
import com.dorvivik.common.activities.actionbar.ActionBarActivity;
import com.dorvivik.common.activities.actionbar.ActionBarWorker;
import com.dorvivik.common.analytics.Tracker;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityHelper;

/**
 * Activity with a side drawer behind the main content. The drawer layout id passed to the
 * constructor is inflated in onCreate.
 */
public class SideDrawerActivity extends ActionBarActivity implements SlidingMenu.OnOpenListener,
		SlidingMenu.OnCloseListener {

	public enum DrawerTouchMode {
		DISABLED, // Touch is disabled
		MARGIN, // Touch is allowed only on the margin of the view
		FULLSCREEN // Touch almost anywhere on the window to open the drawer
	}

	private int						sideDrawerLayoutResId;
	private int						drawerClosedIconResId;
	private int						drawerOpenIconResId;
	private SlidingActivityHelper	sideDrawerHelper;
	/**
	 * Kept even while the drawer is disabled, so that re-enabling restores the chosen touch mode.
	 */
	private int						sideDrawerTouchMode	= SlidingMenu.TOUCHMODE_MARGIN;
	private boolean					sideDrawerEnabled	= true;

	public SideDrawerActivity(boolean useEasyTracker, int sideDrawerLayoutResId) {
		super(useEasyTracker);
		this.sideDrawerLayoutResId = sideDrawerLayoutResId;
	}

	public SideDrawerActivity(boolean useEasyTracker, int sideDrawerLayoutResId, int adLayoutResId) {
		super(useEasyTracker, adLayoutResId);
		this.sideDrawerLayoutResId = sideDrawerLayoutResId;
	}

	/**
	 * Sets what Icon IDs to use in the action bar to represent a side drawer,
	 * the closed icon falls back to the open icon if it is 0
	 * 
	 * @param drawerClosedIconResId
	 * @param drawerOpenIconResId
	 */
	public void setActionBarHomeIcon(int drawerClosedIconResId, int drawerOpenIconResId) {
		// If both ids are 0, no icons are swapped and the up indicator marks the drawer instead.
		// Example: (0, x) stores x as both closed and open icon.
		this.drawerClosedIconResId = (drawerClosedIconResId != 0) ? drawerClosedIconResId : drawerOpenIconResId;
		this.drawerOpenIconResId = drawerOpenIconResId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created only here, so any setContentView or findViewById call before super.onCreate of
		// this class returns would hit a null helper.
		sideDrawerHelper = new SlidingActivityHelper(this);
		sideDrawerHelper.onCreate(savedInstanceState);
		// Sets the View Layout of the Side Drawer, set before onPostCreate to
		// allow user to modify this setup
		setSideDrawerContentView(sideDrawerLayoutResId);
		// The drawer content must already be set, since the sliding menu is read from the helper.
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.sidedrawer_shadow_width);
		sm.setShadowDrawable(R.drawable.sidedrawer_shadow);
		sm.setBehindOffsetRes(R.dimen.sidedrawer_width_offset);
		sideDrawerHelper.setSlidingActionBarEnabled(true);
		// A scroll scale of 0 keeps the drawer still while the content slides over it.
		sm.setBehindScrollScale(0);
		sm.setFadeEnabled(false);
		// These listeners swap the home icon in onOpen and onClose.
		sm.setOnOpenListener(this);
		sm.setOnCloseListener(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		sideDrawerHelper.onPostCreate(savedInstanceState);

		// With icons set, a disabled drawer in the home activity also turns off the home button,
		// because there is neither a drawer to open nor a parent to go up to.
		if (drawerClosedIconResId != 0) {
			getSupportActionBar().setIcon((sideDrawerEnabled) ? drawerClosedIconResId : ActionBarWorker.homeIconResId);
			getSupportActionBar().setHomeButtonEnabled((sideDrawerEnabled) ? true : !isHomeActivity());
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled((sideDrawerEnabled) ? true : !isHomeActivity());
		}
	}

	/**
	 * See if side drawer is enabled
	 */
	public boolean isSideDrawerEnabled() {
		return sideDrawerEnabled;
	}

	/**
	 * Set whether or not the side drawer is enabled
	 * 
	 * @param enabled
	 *            true/false
	 */
	public void setSideDrawerEnabled(boolean enabled) {
		this.sideDrawerEnabled = enabled;
		// Make sure the drawer is closed and try to disable touch mode above if
		// enabled
		setSideDrawerVisible(false);
		// -1 is the same value that the DISABLED touch mode stores.
		getSlidingMenu().setTouchModeAbove((enabled) ? sideDrawerTouchMode : -1);
		// Update the display icon as user might have swapped between enabled
		// and disabled
		if (drawerClosedIconResId != 0) {
			getSupportActionBar().setIcon((sideDrawerEnabled) ? drawerClosedIconResId : ActionBarWorker.homeIconResId);
			getSupportActionBar().setHomeButtonEnabled((sideDrawerEnabled) ? true : !isHomeActivity());
		} else if (isHomeActivity()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(sideDrawerEnabled);
			getSupportActionBar().setHomeButtonEnabled(sideDrawerEnabled);
		}
	}

	/**
	 * Only recorded while the drawer is disabled. setSideDrawerEnabled(true) applies it later.
	 */
	public void setSideDrawerTouchMode(DrawerTouchMode touchMode) {
		switch (touchMode) {
			case DISABLED:
				sideDrawerTouchMode = -1;
				break;
			case MARGIN:
				sideDrawerTouchMode = SlidingMenu.TOUCHMODE_MARGIN;
				break;
			case FULLSCREEN:
				sideDrawerTouchMode = SlidingMenu.TOUCHMODE_FULLSCREEN;
				break;
		}
		if (sideDrawerEnabled) {
			getSlidingMenu().setTouchModeAbove(sideDrawerTouchMode);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		if (item.getItemId() == android.R.id.home) {
			if (sideDrawerEnabled && isHomeActivity()) {
				// Tracked before toggling, so "Open" means the drawer was closed when tapped.
				Tracker.trackEvent("Menu", "click", "Side Drawer " + (isSideDrawerVisible() ? "Close" : "Open"));
				toggleSideDrawerVisible();
			} else {
				// Outside the home activity, a shown up indicator means the superclass handles up
				// navigation. Otherwise the tap only closes the drawer.
				if (isDisplayHomeAsUp()) {
					return super.onOptionsItemSelected(item);
				} else {
					Tracker.trackEvent("Menu", "click", "Side Drawer Close");
					setSideDrawerVisible(false);
				}
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Override this in order to get views that are above or behind the
	 * SlidingMenu layer
	 */
	@Override
	public View findViewById(int id) {
		// Looks in the activity first, then in the drawer's views.
		View v = super.findViewById(id);
		if (v == null) {
			v = sideDrawerHelper.findViewById(id);
		}

		return v;
	}

	/**
	 * Overrides standard setContentView method to set the main view being displayed
	 */
	@Override
	public void setContentView(int id) {
		// Inflated without a parent, so the XML root's layout params are dropped and MATCH_PARENT
		// is used both ways.
		setContentView(getLayoutInflater().inflate(id, null));
	}

	/**
	 * Overrides standard setContentView method to set the main view being displayed
	 */
	@Override
	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Overrides standard setContentView method to set the main view being displayed
	 */
	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		// The helper must also see the view so the sliding menu can wrap it.
		sideDrawerHelper.registerAboveContentView(v, params);
	}

	/**
	 * Sets the layout of the side drawer
	 * 
	 * @param id
	 */
	public void setSideDrawerContentView(int id) {
		setSideDrawerContentView(getLayoutInflater().inflate(id, null));
	}

	/**
	 * Sets the layout of the side drawer
	 * 
	 * @param v
	 */
	public void setSideDrawerContentView(View v) {
		setSideDrawerContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the layout of the side drawer
	 * 
	 * @param v
	 */
	public void setSideDrawerContentView(View v, ViewGroup.LayoutParams params) {
		sideDrawerHelper.setBehindContentView(v, params);
	}

	public SlidingMenu getSlidingMenu() {
		return sideDrawerHelper.getSlidingMenu();
	}

	/**
	 * Checks to see if the side drawer is currently shown/visible
	 */
	public boolean isSideDrawerVisible() {
		return getSlidingMenu().isBehindShowing();
	}

	/**
	 * Toggles the visibility of the side drawer
	 */
	public void toggleSideDrawerVisible() {
		sideDrawerHelper.toggle();
	}

	/**
	 * Hides or shows the side drawer, it is only shown while the side drawer
	 * is enabled
	 * 
	 * @param visible
	 */
	public void setSideDrawerVisible(boolean visible) {
		// Asking to show a disabled drawer shows the content instead.
		if (visible && sideDrawerEnabled) {
			sideDrawerHelper.showBehind();
		} else {
			sideDrawerHelper.showAbove();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The drawer helper gets the key first. Only keys it does not consume reach the activity.
		boolean b = sideDrawerHelper.onKeyUp(keyCode, event);
		if (!b) {
			b = super.onKeyUp(keyCode, event);
		}
		return b;
	}

	@Override
	public void onClose() {
		// Restores what onOpen changed. A disabled drawer shows the plain home icon.
		if (drawerClosedIconResId != 0) {
			getSupportActionBar().setIcon((sideDrawerEnabled) ? drawerClosedIconResId : ActionBarWorker.homeIconResId);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled((sideDrawerEnabled) ? true : !isHomeActivity());
		}
	}

	@Override
	public void onOpen() {
		// Without an open icon, the up indicator is hidden while the drawer is open.
		if (drawerOpenIconResId != 0) {
			getSupportActionBar().setIcon(drawerOpenIconResId);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

}
