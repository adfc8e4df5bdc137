package com.dorvivik.common.activities.actionbar;

import com.actionbarsherlock.app.SherlockActivityBase;

/**
 * Contract shared by ActionBarActivity and ActionBarFragmentActivity, which implement it the same
 * way.
 */
public interface ActionBarActivityDef extends SherlockActivityBase {

	ActionBarWorker<? extends ActionBarActivityDef> getActionBarHelper();

	/**
	 * See if the action bar is currently shown/visible
	 */
	boolean isActionBarVisible();

	/**
	 * Hides or shows the action bar
	 * 
	 * @param visible
	 */
	void setActionBarVisible(boolean visible);

	void refreshActionBar();

	/**
	 * Implemented as an exact class match against ActionBarWorker.homeActivity.
	 */
	boolean isHomeActivity();

	boolean isDisplayHomeAsUp();

}
