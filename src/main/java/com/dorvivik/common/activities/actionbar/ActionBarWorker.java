/*
 * Holds the per-activity action bar state for an activity and applies it whenever the options menu
 * is prepared. The home icon and home activity are static, set by initHomeActivity, and shared by
 * every worker; onPostCreate reads them to set the icon and up arrow, and a home press starts that
 * activity. Callers store a comment count, share URL or title through setters, then call
 * invalidateMenuItems so that onPrepareOptionsMenu re-runs and rebuilds the comment title and
 * badge, the share intent and the login visibility. onDestroy recycles the last badge bitmap.
 */
package com.dorvivik.common.activities.actionbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.SearchView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivityBase;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dorvivik.common.R;
import com.dorvivik.common.util.PersistentData;

import java.text.MessageFormat;

public class ActionBarWorker<T extends Activity & SherlockActivityBase> 
{
	/**
	 * Pairs menu item ids with their icons; each constant registers itself in MENU_ITEM_MAP, so
	 * get returns the constant for an id, or null for an unknown id.
	 */
	public enum MenuItemEnum {
		HOME(android.R.id.home, 0),		
		COMMENT(R.id.menu_comment, R.drawable.ic_menu_comment),
		SHARE(R.id.menu_share, R.drawable.ic_menu_share),
		SEARCH(R.id.menu_search, R.drawable.ic_menu_search),
		REFRESH(R.id.menu_refresh, R.drawable.ic_menu_refresh),
		LOGIN(R.id.menu_login, R.drawable.ic_menu_login),
		DOWNLOAD_IMAGE(R.id.menu_download_image, R.drawable.ic_menu_download),
		SETTINGS(R.id.menu_settings, R.drawable.ic_menu_settings),
		UPLOAD_VIDEO(R.id.menu_upload_video, R.drawable.ic_menu_upload);
	                                 
	                          
		public final int menuItemId;
		public final int menuIconResId;
		
	    MenuItemEnum(int resId, int menuIconResId) {    	
	    	menuItemId = resId;
	    	this.menuIconResId = menuIconResId;
	    	MENU_ITEM_MAP.put(resId, this);
	    }
	    
	    public static MenuItemEnum get(int resId) {
	    	return MENU_ITEM_MAP.get(resId);
	    }
	}
	public static int homeIconResId;
	/**
	 * When this is still null, every activity's class differs from it, so every activity shows the
	 * up arrow.
	 */
	public static Class<?> homeActivity;
	static final SparseArray<MenuItemEnum> MENU_ITEM_MAP = new SparseArray<MenuItemEnum>();
	/**
	 * Inflated on the first refresh and reused after that.
	 */
	private View mRefreshIndeterminateProgressView = null;
	/**
	 * Static cache filled by the first getAppName call and shared by all workers.
	 */
	private static String appName;
	protected T activity;
	/**
	 * The menu from the latest preparation; while it is null, setRefreshActionItemState does
	 * nothing.
	 */
	private Menu mOptionsMenu;
	private MenuItem searchItem;
	protected int commentCount;
	/**
	 * The last badge drawn, kept so it can be recycled and so a badged icon can be recognised.
	 */
	private Bitmap commentIcon;
	protected String shareURL;
	protected String shareTitle;

	public static void initHomeActivity(int homeIconResId, Class<?> homeActivity) {
		ActionBarWorker.homeIconResId = homeIconResId;
		ActionBarWorker.homeActivity = homeActivity;
	}
	
	protected ActionBarWorker(T activity) {
		super();
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onPostCreate(Bundle savedInstanceState) {

		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setIcon(homeIconResId);
		// Only the configured home activity gets no up arrow.
		actionBar.setDisplayHomeAsUpEnabled(activity.getClass() != homeActivity);
		
		// Decides title visibility from the activity's current title.
		onTitleChanged(activity.getTitle(), Color.BLACK);		
	}	
	
	public ActionBar getActionBar() {
		return activity.getSupportActionBar();
	}

	public void onDestroy() {
		if (commentIcon != null) {
			commentIcon.recycle();
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stored so that later refresh-state changes can find the refresh item.
		mOptionsMenu = menu;
		
	    // The framework SearchView only exists from Honeycomb onwards.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	onPrepareSearchItemHoneycomb(menu);
	    }
	    
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.menu_comment);
		if ( menuItem != null ) {
	    	addCommentCountText(menuItem);    	
	    	addCommentCountIcon(menuItem);
		}
						
		// The login item is hidden once user credentials are stored.
		boolean showLoginButton = !PersistentData.hasUserCredentials(activity);

	    menuItem = menu.findItem(R.id.menu_login);
	    if (menuItem != null) {
		    menuItem.setVisible(showLoginButton);
	    }
	    
	    menuItem = menu.findItem(R.id.menu_share);
	    if (menuItem != null) {
		    // Share shows only for a non-empty URL; its provider gets a fresh intent built from
		    // the current URL and title.
		    if ((shareURL != null) && (shareURL.length() > 0)) {
		    	menuItem.setVisible(true);
				ShareActionProvider shareActionProvider = (ShareActionProvider)menuItem.getActionProvider(); 
				shareActionProvider.setShareIntent(getDefaultShareIntent());
		    }
		    else {
				menuItem.setVisible(false);		    	
		    }
	    }

	    // Cached for expandSearch; it is null when the menu has no search item.
	    searchItem = menu.findItem(R.id.menu_search);
	    
		return true;
	}
	
	public boolean expandSearch() {
		boolean result = false;
		// If expansion fails or no search item exists, the method returns false and focus is left
		// alone.
		if ((searchItem != null) && (searchItem.expandActionView())) {
			searchItem.getActionView().requestFocus();
			result = true;
		}
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void onPrepareSearchItemHoneycomb(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		
		if (searchItem != null) {
			// Links the search field to the searchable configuration of this activity's component.
			SearchView searchView = (SearchView) searchItem.getActionView();
			SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
		}		
	}

	public void setRefreshActionItemState(boolean refreshing) {
	    if (mOptionsMenu == null) {
	        return;
	    }

	    MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
	    if (refreshItem != null) {
	        if (refreshing) {
	            // Setting the progress view replaces the item's icon; passing null below restores
	            // the normal item.
	            if (mRefreshIndeterminateProgressView == null) {
	                LayoutInflater inflater = (LayoutInflater) getActionBarThemedContext()
	                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	                mRefreshIndeterminateProgressView = inflater.inflate(
	                        R.layout.actionbar_indeterminate_progress, null);
	            }

	            refreshItem.setActionView(mRefreshIndeterminateProgressView);
	        } else {
	            refreshItem.setActionView(null);
	        }
	    }
	}

	protected Context getActionBarThemedContext() {
        Context ctx = null;
        // The themed context is used only on Ice Cream Sandwich or newer; otherwise, or if it is
        // null, the activity itself serves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	ActionBar actionBar = activity.getSupportActionBar();
            ctx = actionBar.getThemedContext();
        } 
        	
        if (ctx == null) {
            ctx = activity;
        }
        return ctx;
	}
	
	protected void onTitleChanged(CharSequence title, int color) {

		ActionBar actionBar = activity.getSupportActionBar();
		
		// A null title, or one equal to the app name, hides the title text; any other title shows
		// it.
		boolean showTitle = ((title != null) && (!title.equals(getAppName(activity))));
		
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/**
	 * Hook for subclasses; this version returns the given inflater unchanged.
	 */
	public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
		return superMenuInflater;
	}
	
	public void setShareURL(String url) {
		shareURL = url;
	}
	
	public boolean hasShareURL() {
		return (shareURL != null) && (shareURL.length() > 0);
		
	}

	public void setShareTitle(String title) {
		shareTitle = title;
	}

	public void invalidateMenuItems() {
		// Makes the activity call onPrepareOptionsMenu again, which reapplies all stored state.
		activity.supportInvalidateOptionsMenu();
	}

	public boolean isActionBarVisible() {
		// Stays false when the activity has no action bar.
		boolean result = false;
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			result = actionBar.isShowing();
		}		
		return result;
	}

	public void setActionBarVisible(boolean visible) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			if (visible) {
				actionBar.show();
			}
			else {
				actionBar.hide();
			}
		}		
	}
	
	public void setCommentCount(int count) {
		commentCount = count;
	}
	
	protected void addCommentCountText(MenuItem menuItem) {
		String menuCommentFormat = activity.getResources().getString(R.string.menu_comment);
    	// MessageFormat replaces {0} with the count; for example "Comments ({0})" with 5 gives
    	// "Comments (5)", and 1234 gives "1,234" in an English locale.
    	menuItem.setTitle(MessageFormat.format(menuCommentFormat, commentCount));    	
	}
		
	protected void addCommentCountIcon(MenuItem menuItem) {

		// A count of zero or less leaves the current icon untouched.
		if (commentCount > 0) {
	    	BitmapDrawable iconDrawable = (BitmapDrawable)menuItem.getIcon();    	
	    	// An icon that already carries a count is replaced by the plain one.
	    	if (iconDrawable == null || iconDrawable.getBitmap() == commentIcon) {
	    		try {
	    			iconDrawable = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.ic_menu_comment);
	    		} catch (Throwable th) {
	    			// Safety
	    			return; 
	    		}
	    	}
	
	    	Bitmap icon = iconDrawable.getBitmap();
	        int icon_width = icon.getWidth();
	        int icon_height = icon.getHeight();
	        
	        
	        // A new bitmap the size of the plain icon is drawn on each call and becomes the new
	        // commentIcon.
	        commentIcon = Bitmap.createBitmap(icon_width, icon_height, Bitmap.Config.ARGB_8888);
	        
	        Canvas canvas = new Canvas(commentIcon);
	        Paint bitmapPaint = new Paint();
	
	        // SRC copies the icon's pixels and alpha as they are, with no blending.
	        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	        canvas.drawBitmap(icon, 0, 0, bitmapPaint); 
	        
	        bitmapPaint.setXfermode(null);
	        bitmapPaint.setColor(Color.BLACK);
	        bitmapPaint.setAntiAlias(true);
	        // 10 units scaled by screen density, so density 2 gives 20 px text.
	        bitmapPaint.setTextSize(10 * activity.getResources().getDisplayMetrics().density);
	
	        String s;
	        // Large counts are shortened by integer division: 999 shows "999", 2500 shows "2K".
	        if (commentCount < 1000) {
	        	s = Integer.toString(commentCount);
	        }
	        else {
	        	s = Integer.toString(commentCount / 1000)+"K"; 
	        }
	        float w = bitmapPaint.measureText(s);
	        float h = -bitmapPaint.ascent();
	        // Centred horizontally; the baseline sits at the vertical centre plus half the ascent,
	        // raised by 0.3 ascent, so a 48 px icon with ascent 10 gives 29 - 3 = 26.
	        canvas.drawText(s, (icon_width - w) * 0.5f, (icon_height+ h) * 0.5f - 0.3f * h, bitmapPaint);
	        menuItem.setIcon(new BitmapDrawable(activity.getResources(), commentIcon));		
		}
	}
	
	public Intent getDefaultShareIntent(){		
		// The plain-text intent carries the share URL as its text.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareURL);
		if (shareTitle != null) {
			// When a title is set it goes into both the title and subject extras.
			shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, shareTitle);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
		}
		return shareIntent;
	}
	
	protected static String getAppName(Context ctx) {

		// Only the first caller's context is used; after that the cached name is returned.
		if (appName == null) {
			appName = ctx.getResources().getString(R.string.app_name);
		}
		
		return appName;
	}

	public void onActionBarHomePressed() {
		Intent intent = new Intent(activity, homeActivity);
		// CLEAR_TOP finishes the activities above the home activity if it is already in the task,
		// rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    activity.startActivity(intent);	    	
	}
	
}
