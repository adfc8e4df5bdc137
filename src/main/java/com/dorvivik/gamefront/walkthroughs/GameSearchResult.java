package com.dorvivik.gamefront.walkthroughs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.Utils;
import com.dorvivik.gamefront.walkthroughs.adapter.SearchResultAdapter;
import com.dorvivik.gamefront.walkthroughs.base.BaseActivity;
import com.dorvivik.gamefront.walkthroughs.handler.SearchVideosHandler;
import com.dorvivik.gamefront.walkthroughs.handler.XmlParser;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;
import com.dorvivik.gamefront.walkthroughs.interfaces.IVideoClickHandler;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.util.ArrayList;

public class GameSearchResult extends BaseActivity implements
IVideoClickHandler
{
	protected static final int BROWSE_HOMEPAGE = 1;
	protected static final int BROWSE_CHANNEL = 2;
	protected static final int BROWSE_GALLERIES = 3;
	protected static final int BROWSE_SPICY_GALLERIES = 4;
	protected static boolean isRefreshable = true;
	protected static boolean isPopTabSubView = false;
	// Shared search results, filled by the worker thread.
	public static ArrayList<Video> videos = null;

	protected Thread videoThread = null;

	protected boolean loadingAnimShowing = false;

	protected AnimationDrawable loadingAnim;

	protected int mCurrentPage = 1;
	// total pages.
	protected int mTotalPages = 0;
	protected int mBrowseMode = BROWSE_HOMEPAGE;
	protected String mBrowseChannel = "";
	protected String mBrowseChannelTitle = "";
	String mSearchTerm = "";
	private final Class<?> TAG = getClass();
	private ProgressDialog pDialog;
	SearchResultAdapter resultlistAdapter;

	@Override
	public void onCreateAfterSplashShown(Bundle savedInstanceState)
	{
		super.onCreateAfterSplashShown(savedInstanceState);
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			// Only a search intent sets the term. Any other launch searches with the empty string.
			mSearchTerm = queryIntent.getStringExtra(SearchManager.QUERY).trim();
		}

		displaySearchResultsView();

		Tracker.trackEvent("Search", "Search", mSearchTerm);
	}

	public GameSearchResult()
	{
		// Tell the system which layout file we want to display.
		super(true, R.layout.game_search_result);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Pressing the app icon should cause the content gallery to be
			// reloaded as the main activity.
			if ((Object) this instanceof MainActivity)
			{
				return super.onOptionsItemSelected(item);
			}
			else
			{
				Intent mainIntent = new Intent(this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity back to the front and closes the
				// activities above it.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the loading dialog and fetches the search results for the current
	 * search term on a worker thread.
	 */
	private void displaySearchResultsView()
	{
		displayLoadingWidget();
		// The list is static and shared by every instance, so a new search empties it before
		// fetching.
		if (videos != null)
		{
			// Re-use the existing list.
			videos.clear();
		}
		else
		{
			// from scratch.
			videos = new ArrayList<Video>();
		}
		// This only interrupts a running fetch and does not wait for it to end.
		cleanUpExistingThread();
		// don't fetch anything unless the network is available.
		if (Utils.isNetworkAvailable(this))
		{
			videoThread = new Thread(null, new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						SearchVideosHandler newHandler = new SearchVideosHandler(mSearchTerm);
						// This replaces the shared list reference with the parsed result. If
						// parsing throws, the list stays as cleared above and only the error,
						// which offers a reload, shows.
						videos = XmlParser.parseSAX(newHandler);
					}
					catch (Exception re)
					{
						Log.w(TAG, "Error fetching content", re);
						if (!isFinishing())
						{
							runOnUiThread(showErrorMessage);
						}
						return;
					}

					if (!isFinishing())
					{
						if (videos.size() > 0)
						{
							// The runnable keeps the list reference taken at this moment.
							runOnUiThread(new ProcessVideos(videos));
						}
						else
						{
							runOnUiThread(noVideosFound);
						}
					}
				}
			}, "SeachVids");
			videoThread.start();
		}
	}

	protected void cleanUpExistingThread()
	{
		if (videoThread != null)
		{
			if (videoThread.isAlive())
			{
				try
				{
					videoThread.interrupt();
				}
				catch (Exception e)
				{
					Log.i(TAG, "Error interrupting a thread");
				}
			}
		}
	}

	// runs until we hide it.

	private void displayLoadingWidget()
	{
		if (!isFinishing())
		{
			try
			{
				// The dialog is indeterminate and cancelable, and cancelling it (for example with
				// back) closes the activity.
				pDialog = ProgressDialog.show(this, "", "Loading ...", true, true,
				new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}});
				pDialog.setCanceledOnTouchOutside(false);
			}
			catch(WindowManager.BadTokenException e)
			{
				;
			}
		}
	}

	private void hideLoadingWidget()
	{
		if (pDialog != null)
		{
			try
			{
				pDialog.dismiss();
			}
			catch(IllegalArgumentException e)
			{
				;
			}
			// Setting this to null makes a second hide do nothing.
			pDialog = null;
		}
	}

	private void displayBannerAd()
	{

		LinearLayout adl = ((LinearLayout)findViewById(R.id.adLayout));
		adl.setVisibility(View.VISIBLE);
		resumeBannerRefresh();

	}

	// Error handlers from our worker thread, back on the UI thread. They
	// should try to reload/reset the view.

	protected Runnable showErrorMessage = new Runnable()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK and Cancel share this listener. Only OK reloads, and both dismiss the dialog.
				if (which==AlertDialog.BUTTON_POSITIVE)
				{
					refresh();
				}
				try
				{
					dialog.dismiss();
				}
				catch(IllegalArgumentException e)
				{
					;
				}
			}
		};

		private AlertDialog dlg;

		@Override
		public void run()
		{
			hideLoadingWidget();
			if (!isFinishing())
			{
				// Reusing one dialog field stops repeated errors from stacking a second dialog
				// while one is showing.
				if (dlg == null || !dlg.isShowing())
				{
					try
					{
						dlg = new AlertDialog.Builder(GameSearchResult.this)
						.setMessage(
						"Unable to get the list of videos. Click OK to reload.")
						.setPositiveButton("OK", listener)
						.setNegativeButton("Cancel", listener).create();
						dlg.show();
						dlg.setCanceledOnTouchOutside(false);
					}
					catch(WindowManager.BadTokenException e)
					{
						;
					}
				}
			}
		}
	};

	protected Runnable noVideosFound = new Runnable()
	{

		@Override
		public void run()
		{
			hideLoadingWidget();
			if (!isFinishing())
			{
				try
				{
					new AlertDialog.Builder(GameSearchResult.this)
					.setMessage("No Results")
					.setCancelable(false)
					.setPositiveButton("OK",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// pressing OK will take you back to the landing
							// screen.
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}
				catch(WindowManager.BadTokenException e)
				{
					;
				}
			}
		}
	};
	/*
	 * Runnables passed to our worker thread
	 */

	protected class ProcessVideos implements Runnable
	{
		private ArrayList<Video> videos;

		ProcessVideos(ArrayList<Video> videos)
		{
			this.videos = videos;
		}

		@Override
		public void run()
		{
			if (videos != null && videos.size() > 0)
			{
				hideLoadingWidget();
				ListView vidList = (ListView) findViewById(R.id.search_list);
				// The adapter gets its own copy, so a later clear() of the shared list does not
				// empty the visible results.
				ArrayList<Video> vids = new ArrayList<Video>();
				boolean added = vids.addAll(videos);
				// addAll is false only for an empty source, which the size check above already
				// excludes.
				if (added)
				{
					resultlistAdapter = new SearchResultAdapter(GameSearchResult.this, vids);
					vidList.setAdapter(resultlistAdapter);
				}
			}
		}

	}

	// videoClickHandler interface

	/**
	 * This is used for going to CDV
	 */
	@Override
	public void contentDetailClickHandler(View target)
	{
		Video curVid = (Video) target.getTag(R.id.tag_video_item);
		// go to game video detail screen, noting that it was opened
		// from the search results.
		Intent intent = new Intent(this, GameCDP.class);
		// The flag is set on the Video before it is handed to createBundleForGame.
		curVid.fromSearchResult=1;
		Bundle bundle = MainActivity.createBundleForGame(curVid);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		// Returning true consumes these keys, so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			// menu and search keys are consumed here.
		}
		else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0)
		{
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			ret=false;
		}
		else
		{ // Continue with the superclass onKeyDown()
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onDestroy()
	{
		// A loading dialog still up goes with the screen.
		hideLoadingWidget();
		super.onDestroy();
	}

	@Override
	public void refresh()
	{
		// This repeats the search with the same term and shows the banner again.
		displaySearchResultsView();
		displayBannerAd();
	}
}
