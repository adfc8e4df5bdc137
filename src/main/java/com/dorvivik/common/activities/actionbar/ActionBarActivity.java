package com.dorvivik.common.activities.actionbar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.activities.ad.AdActivity;
import com.dorvivik.common.analytics.Tracker;
import com.dorvivik.common.util.Utils;

/**
 * <p>
 * This Activity adds extra action bar functionality.
 * Currently this Activity includes:
 * <ul>
 * <li>Ability to automatically track menu item clicks.</li>
 * <li>Easily change view items in the Action Bar (see:
 * {@link #refreshActionBar()})</li>
 * <li>Ability to show or hide the Action Bar.</li>
 * <li>Centralise sharing code and display</li>
 * </ul>
 * </p>
 * 
 */
public abstract class ActionBarActivity extends AdActivity implements ActionBarActivityDef {

	/**
	 * One worker per activity. Lifecycle calls are forwarded to it after the superclass in
	 * creation and before the superclass in onDestroy.
	 */
	private final ActionBarWorker<ActionBarActivity> actionBarHelper = new ActionBarWorker<ActionBarActivity>(this);

	/**
	 * See {@link ActionBarActivity}
	 */
	public ActionBarActivity(boolean useEasyTracker) {
		super(useEasyTracker);
	}

	/**
	 * See {@link ActionBarActivity}
	 */
	public ActionBarActivity(boolean useEasyTracker, int adLayoutResId) {
		super(useEasyTracker, adLayoutResId);
	}

	@Override
	public ActionBarWorker<ActionBarActivity> getActionBarHelper() {
		return actionBarHelper;
	}

	/**
	 * Returns the menu inflater supplied by the action bar helper.
	 */
	@Override
	public MenuInflater getMenuInflater() {
		return actionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the worker sees a created activity.
		actionBarHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		actionBarHelper.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		actionBarHelper.onTitleChanged(title, color);
	}

	@Override
	public void onDestroy() {
		// Reverse of creation order: the worker is torn down before the superclass.
		actionBarHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Re-read on every menu preparation, so the overrides below may return changing values.
		actionBarHelper.setShareURL(getShareURL());
		actionBarHelper.setShareTitle(getShareTitle());
		actionBarHelper.setCommentCount(getCommentCount());
		// Non-short-circuit |, so both the worker and the superclass always prepare the menu.
		return actionBarHelper.onPrepareOptionsMenu(menu) | super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean isHomeActivity() {
		// Exact class match, so a subclass of the home activity is not treated as home.
		return getClass() == ActionBarWorker.homeActivity;
	}

	/**
	 * Perform the default Action Bar item actions and tracks them in Analytics
	 * and updates item layout.<br>
	 * If an Action Bar item is not implemented here then the sub-class can
	 * override {@link #onOptionsItemSelected(MenuItem)} but must call this
	 * method and check it's return value before doing its own handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		ActionBarWorker.MenuItemEnum menuItemEnum = ActionBarWorker.MenuItemEnum.get(item.getItemId());
		if (menuItemEnum != null) {
			switch (menuItemEnum) {
				case HOME:
					// In the home activity HOME stays unhandled and falls through to the
					// superclass.
					if (!isHomeActivity()) {
						actionBarHelper.onActionBarHomePressed();
						result = true;
					}
					break;
				case COMMENT:
					viewComments();
					result = true;
					break;
				case SHARE:
					// On API 14 and above nothing is done here, but the item still counts as
					// handled.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						showShareDialog();
					}
					result = true;
					break;
				case SEARCH:
					// On API 11 and above nothing is done here, but the item still counts as
					// handled.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						onSearchRequested();
					}
					result = true;
					break;
				case REFRESH:
					getActionBarHelper().setRefreshActionItemState(true);
					refresh();
					result = true;
					break;
				case LOGIN:
					login();
					result = true;
					break;
				case SETTINGS:
					showSettings();
					result = true;
					break;
			}
		}

		// Track that the menu item was clicked (best to track before next
		// activity is launched otherwise item will be tracked under that
		// activity)
		Tracker.trackEvent("Menu", "click", getMenuItemTrackingName(item));

		// Only continue if we didn't handle the item above eg. refresh
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Override this to show comments
	 */
	protected void viewComments() {
	}

	/**
	 * Override this to show settings
	 */
	protected void showSettings() {
	}

	/**
	 * Override this to refresh current content
	 */
	protected void refresh() {
	}

	/**
	 * Override this to login
	 */
	protected void login() {
	};

	/**
	 * Returns the name that the menu item will be tracked by in Google
	 * Analytics.
	 * 
	 * @param item
	 */
	protected String getMenuItemTrackingName(MenuItem item) {
		// Items other than home are tracked by title, so they must have one.
		return (item.getItemId() == android.R.id.home) ? "Home" : item.getTitle().toString();
	}

	@Override
	public boolean onSearchRequested() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above, the system search runs only if the action bar search did not
			// expand; either one counts as launched.
			result = actionBarHelper.expandSearch();
		}
		return result || super.onSearchRequested();
	}

	/**
	 * If an Action Bar activity then the sub-class should override this method
	 * and supply the share URL
	 */
	protected String getShareURL() {
		return null;
	}

	/**
	 * If an Action Bar activity then the sub-class should override this method
	 * and supply the share title
	 */
	protected String getShareTitle() {
		return null;
	}

	/**
	 * If an Action Bar activity then the sub-class should override this method
	 * and supply the comment count
	 */
	protected int getCommentCount() {
		return 0;
	}

	@Override
	public void refreshActionBar() {
		// Posted to the UI thread, so this may be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				actionBarHelper.invalidateMenuItems();
			}
		});
	}

	/**
	 * See if the action bar is currently shown/visible
	 */
	@Override
	public boolean isActionBarVisible() {
		return actionBarHelper.isActionBarVisible();
	}

	/**
	 * Hides or shows the action bar
	 * 
	 * @param visible
	 */
	@Override
	public void setActionBarVisible(boolean visible) {
		actionBarHelper.setActionBarVisible(visible);
	}

	/**
	 * Displays the share dialog, the sub-class should override
	 * {@link #getShareURL()} and {@link #getShareTitle()} as appropriate and
	 * track the action, you can override this method to change sharing link
	 * structure if needed.
	 */
	public void showShareDialog() {
		if (actionBarHelper.hasShareURL()) {
			startActivity(Intent.createChooser(actionBarHelper.getDefaultShareIntent(), "Share with"));
		} else {
			Utils.showToast(this, "Share not available for this content", Toast.LENGTH_LONG);
		}
	}

	@Override
	public boolean isDisplayHomeAsUp() {
		// True only when the DISPLAY_HOME_AS_UP bit is set in the display options.
		return (getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP;
	}

}
