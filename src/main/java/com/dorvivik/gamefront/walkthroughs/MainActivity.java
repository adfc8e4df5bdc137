/*
 * Shows the home screen as a list of rows, one Channel per row name read from SettingsDB, and
 * fills empty rows with their first page of videos in the background. Setup runs initScreen for
 * the parallel name and type lists, then retriveDataForAdapter to rebuild the static channels list
 * and queue empty rows in downrows, then binds the adapter and calls downOtherRowFirstPage.
 * Downloads run one at a time: each task's onPostExecute starts the next queued row. onStop and
 * onDestroy cancel the running task, and onRestart resumes the queue. Clicks open GameCDP or
 * WalkthroughCDP with a Bundle built from the clicked Video and its row.
 */
package com.dorvivik.gamefront.walkthroughs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.util.Log;
import com.dorvivik.gamefront.walkthroughs.adapter.MainScreenListAdapter;
import com.dorvivik.gamefront.walkthroughs.base.BaseActivity;
import com.dorvivik.gamefront.walkthroughs.handler.HomePageGameVideosHandler;
import com.dorvivik.gamefront.walkthroughs.handler.HomePageVideosHandler;
import com.dorvivik.gamefront.walkthroughs.handler.XmlParser;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;
import com.dorvivik.gamefront.walkthroughs.interfaces.IVideoClickHandler;
import com.dorvivik.gamefront.walkthroughs.models.Channel;
import com.dorvivik.gamefront.walkthroughs.models.ContentDetail;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements IVideoClickHandler {

	private final Class<?> TAG = getClass();

	protected ArrayList<Video> videosTemp = new ArrayList<Video>();
	protected ArrayList<Video> videos = new ArrayList<Video>();

	/**
	 * One Channel per home row, in mMainList order. Being static, it outlives a single activity
	 * instance and is what the static createBundleForGame reads.
	 */
	public static ArrayList<Channel> channels = new ArrayList<Channel>();
	public MainScreenListAdapter mMainListAdapter;
	ListView mainScreenList;

	int mCurItemIndex = 0;
	/**
	 * Position in downrows of the row being downloaded; onPostExecute advances it and
	 * buildDownRows resets it to 0.
	 */
	int downRowsIndex = 0;

	boolean cancelled = false;
	protected int mTotalImageCount = 0;

	int mRowsPerScreen = 3;
	/**
	 * loadrows - 1 is 0, the index RowDataDownLoader fills with its downloaded row.
	 */
	int loadrows = 1;
	int mIndexCurrentRows = loadrows - 1;
	int mCurrentRowsIndex = loadrows - 1;
	int mTotalPageNums = 1;
	int screenWidth;
	int mTotalRows;
	SettingsDB SDBOper;

	/**
	 * A single downloader whose task field holds only the most recent task, which is the one
	 * cleanUpExistingThread can cancel.
	 */
	private final RowsFirstPageDownloader rowDataDownloader = new RowsFirstPageDownloader();
	/**
	 * Parallel to mMainTypeList: the name and type of a row sit at the same index, and initScreen
	 * reloads both together.
	 */
	public static ArrayList<String> mMainList;
	public static ArrayList<String> mMainTypeList;
	
	// indexes of rows whose first page still has to be downloaded
	ArrayList<Integer> downrows;
   
	public MainActivity() {
		super(true, R.layout.main);

	}

	/**
	 * Binds the list only once the splash is hidden and the list has no adapter yet, the same
	 * guard used in onCreateAfterSplashShown, so whichever path runs first does the binding.
	 */
	@Override
	public void onSplashVisibilityChanged(boolean isVisible) {
		if (!isVisible && mainScreenList.getAdapter() == null) {
			if (mMainListAdapter == null) {
				mMainListAdapter = new MainScreenListAdapter(MainActivity.this,
						R.layout.main_list_view, channels);
			}
			// The footer count check keeps a second Organize footer from being added when both
			// setup paths run.
			int index = mainScreenList.getFooterViewsCount();
			if(index==0)
				addFooterView(mainScreenList);
				Log.d(TAG, "onSplashVisibilityChanged");	
			mainScreenList.setDivider(null);
			mainScreenList.setAdapter(mMainListAdapter);
			mMainListAdapter.setListView(mainScreenList);
			// Needs downrows to exist already, which retriveDataForAdapter sets up through
			// buildDownRows.
			downOtherRowFirstPage();
			displayBannerAd();
		}
	}

	@Override
	public void onResumeAfterSplashShown() {
		displayBannerAd();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!isSplashShown()) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the running row download; onRestart picks the queue up again through
		// downOtherRowFirstPage.
		cleanUpExistingThread();
		if (!isSplashShown()) {
		}
	}

	private View.OnClickListener mOrganizeBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Tracker.trackEvent("Personalize", "Personalize My Page_button");
			showSettings();
		}
	};
	   /**
	    * Inflating against mainScreenList with attachToRoot false gives the footer the list's
	    * layout params without adding it as a child; addFooterView then attaches it below the
	    * rows.
	    */
	   private void addFooterView(ListView lv) {
	        // Insert Organize page to ListView
	        View organizePage = this.getLayoutInflater().inflate(R.layout.organize, mainScreenList, false);
	        // Click listener on Organize My Page button
	        ImageButton organize_Button = (ImageButton) organizePage.findViewById(R.id.organize_button);
	        organize_Button.setOnClickListener(mOrganizeBtnListener);
	        organize_Button.setFocusable(true);
	        lv.addFooterView(organizePage);
		}


	/**
	 * Rebuilds channels to follow mMainList order, reusing Channel objects whose names already
	 * exist so their downloaded videos survive, and queues rows that are still empty. Example with
	 * PAGE_SIZE 10: mMainList [A, B, C] and channels [B with 20 videos, X] give [new A, B cut to
	 * 10 videos, new C], X is dropped, and downrows becomes [0, 2].
	 */
	public void retriveDataForAdapter(){
        
		ArrayList<Channel> rows=new ArrayList<Channel>();
		if(rows.size()>0)
			rows.clear();		
		// Cancels the old task first, so it neither fills a row nor starts the next download
		// against a queue that is about to be rebuilt.
		cleanUpExistingThread();
			for (int i = 0; i < mMainList.size(); i++) {				
				String type = mMainTypeList.get(i);
				ArrayList<Video> vidtep = new ArrayList<Video>();
				vidtep.clear();			
				rows.add(new Channel(type,mMainList.get(i),0,vidtep));
			}
			 // Snapshot of the current row names by index, so indexOf can map a name back to its
			 // existing Channel; with duplicate names the first match wins.
			 ArrayList<String> namelist = new ArrayList<String>();
			for (int i = 0; i < channels.size(); i++) {
				namelist.add(channels.get(i).channelName);
				
			}  
			for (int i = 0; i < rows.size(); i++) {
				if(namelist.contains(mMainList.get(i))){
					// Swaps the placeholder for the existing Channel object itself, not a copy, so
					// its videos and game list stay attached.
					rows.remove(i);
					int index=namelist.indexOf(mMainList.get(i));					
					 rows.add(i,channels.get(index));
					int pagesize=Globals.PAGE_SIZE;
					rows.get(i).scrollToAbsoluteX = 0;
					if(rows.get(i).videos.size()>0)
						rows.get(i).loaded=true;
					// The first page is copied out before clear because subList is a view of the
					// list being cleared.
					if(rows.get(i).videos.size()>pagesize){
						   ArrayList<Video> vidfirstpage = new ArrayList<Video>();
						   vidfirstpage.clear();
						   vidfirstpage.addAll(rows.get(i).videos.subList(0,Globals.PAGE_SIZE));
						   rows.get(i).videos.clear();
						   rows.get(i).videos.addAll(vidfirstpage);					  
					   }
				}	
			rows.get(i).curshowpage = 0;
			}
			channels.clear();			
			channels.addAll(rows);
			int pagesize=Globals.PAGE_SIZE;
			for (int i = 0; i < channels.size(); i++) {
				channels.get(i).focusChild = 0;
				if(channels.get(i).videos.size()>pagesize){
				channels.get(i).videos.clear();
				for(int k=0;k<pagesize;k++)
				  channels.get(i).videos.add(rows.get(i).videos.get(k));
				}		
			}				
				// Runs after channels is replaced, so the indexes in downrows match the rebuilt
				// list.
				buildDownRows(rows);
				Log.d(TAG, "retriveda");
		}
	/**
	 * Collects the indexes of rows with no videos, marks those rows as not loaded, and rewinds
	 * downRowsIndex so the queue starts at the first of them. It relies on rows having one entry
	 * per mMainList name, as retriveDataForAdapter builds it.
	 */
	private void buildDownRows(ArrayList<Channel> rows){		
		if(downrows!=null)
			downrows.clear();
		else downrows = new ArrayList<Integer>();		
		
	  for (int i = 0; i < mMainList.size(); i++) {
			if (rows.get(i).videos.size() ==0){
				rows.get(i).loaded=false;
				downrows.add(i);
				Log.d(TAG, "index"+i);
			}
	  }
	  downRowsIndex=0;
	}
	
	/**
	 * Reloads the row names from SettingsDB and rebuilds the list only when they differ from the
	 * current channel names. ArrayList.equals compares in order, so a reordering alone also causes
	 * a rebuild.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		initScreen();
		ArrayList<String> namelist = new ArrayList<String>();
		for (int i = 0; i < channels.size(); i++) {
			namelist.add(channels.get(i).channelName);
			
		}  
		if(!mMainList.equals(namelist)){

			retriveDataForAdapter();
	    
		if(mMainListAdapter!=null){
			mMainListAdapter.clear();
			mMainListAdapter=null;
			// The new adapter is bound to the rebuilt channels list.
			mMainListAdapter = new MainScreenListAdapter(MainActivity.this,	R.layout.main_list_view, channels);
			mainScreenList.setAdapter(mMainListAdapter);
			mMainListAdapter.setListView(mainScreenList);
		 }
	   }
		// A cancelled task never reaches onPostExecute, so downRowsIndex still points at the
		// interrupted row and that row is downloaded again.
		downOtherRowFirstPage();
		displayBannerAd();
	}
	/**
	 * Starts only the row at downRowsIndex; later rows are started one by one from onPostExecute.
	 * Does nothing once the queue is exhausted.
	 */
	private void downOtherRowFirstPage(){
		if(downRowsIndex<downrows.size()){
		Log.d(TAG, "download ther");
		rowDataDownloader.download(mainScreenList, channels,downrows.get(downRowsIndex));
		}
	}

	/**
	 * Cancels the row download in flight, so that its result reaches neither rebuilt rows nor a
	 * stopped screen; onRestart starts the chain again at downRowsIndex.
	 */
	protected void cleanUpExistingThread() {
		if (rowDataDownloader.task != null
				&& rowDataDownloader.task.getStatus() != AsyncTask.Status.FINISHED) {
			try {
				// cancel(true) also interrupts doInBackground. A cancelled task gets onCancelled
				// instead of onPostExecute, so it does not advance downRowsIndex.
				rowDataDownloader.task.cancel(true);
			} catch (Exception e) {
				Log.w(TAG, "Error cancelling a row download");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanUpExistingThread();
		if (!isSplashShown()) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing before inflating keeps items from piling up each time the menu is prepared.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings and search are handled here and return true; any other item returns super's
		// result.
		if (item.getItemId() == R.id.menu_settings) {
			Tracker.trackEvent("Personalize", "Personalize My Page_overflow");
			showSettings();
		} else if(item.getItemId() == R.id.menu_search) {
			super.onOptionsItemSelected(item);
			Tracker.trackEvent("Search","Click Search");
			
		} else return super.onOptionsItemSelected(item);
		
		return true;
	}

	@Override
	protected void showSettings() {
		Intent i = new Intent(MainActivity.this, SettingScreenActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
	}
	/**
	 * Opens SettingsDB only long enough to read the parallel name and type lists; mTotalRows
	 * follows their size.
	 */
	private void initScreen(){
		SDBOper = new SettingsDB(this);
		SDBOper.open();
		mMainList=SDBOper.getSetNameList();
		mMainTypeList=SDBOper.getSetTypeList();
		SDBOper.close();
		mTotalRows =  mMainList.size();
	}
	private void displayBannerAd() {
		// The ad container may be absent from the layout, hence the null check; the banner refresh
		// is resumed either way.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		if (adLayout != null) {
			adLayout.setVisibility(View.VISIBLE);
		}
		resumeBannerRefresh();
	}

	@Override
	public void onCreateAfterSplashShown(Bundle savedInstanceState) {
		super.onCreateAfterSplashShown(savedInstanceState);
		
		// Drops the window background drawable, so it is not drawn underneath the list.
		getWindow().setBackgroundDrawable(null);
		// Order matters: initScreen loads mMainList for retriveDataForAdapter, which must build
		// downrows before downOtherRowFirstPage reads it.
		initScreen();			
		mainScreenList = (ListView) findViewById(R.id.listView_main);
		if (mainScreenList != null) {
			Log.d(TAG, "onSplashVisibilityChanged--onCreateAfterSplashShown");	
			retriveDataForAdapter();
			if (mainScreenList.getAdapter() == null) {
				if (mMainListAdapter == null) {
					mMainListAdapter = new MainScreenListAdapter(
							MainActivity.this, R.layout.main_list_view, channels);
				}
				int index = mainScreenList.getFooterViewsCount();
				if(index==0)
					addFooterView(mainScreenList);
					Log.d(TAG, "onSplashVisibilityChanged");	
				mainScreenList.setDivider(null);
				mainScreenList.setAdapter(mMainListAdapter);
				mMainListAdapter.setListView(mainScreenList);
				downOtherRowFirstPage();
			}
			displayBannerAd();
		}
	}

	@Override
	public void contentDetailClickHandler(View view_clicked) {
		// The clicked view carries its Video as a tag; a view without one is ignored.
		Video curVid = (Video) view_clicked.getTag(R.id.tag_video_item);
		if (curVid != null) {
			Intent cdpIntent = new Intent();
			Bundle b = new Bundle();

			if (curVid.GameType) {// from game popular page enter into game cdp

				cdpIntent = new Intent(this, GameCDP.class);
				b = createBundleForGame(curVid);
			} else {

				cdpIntent = new Intent(this, WalkthroughCDP.class);
				b = createBundleForWalkThrough(curVid);
				// No bundle when the video's row is no longer on the home screen: nothing opens.
				if (b == null) {
					return;
				}
			}

			cdpIntent.putExtras(b);
			startActivity(cdpIntent);
			overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}
	}

	/**
	 * Static, so it reads the static channels and mMainTypeList. Row position and index in row are
	 * added only when the video did not come from search (fromSearchResult 0), and the index is
	 * looked up in the Popular Games row's game_all_mainvideos; indexOf gives -1 when the video is
	 * not there.
	 */
	static Bundle createBundleForGame(Video curVid) {
		Bundle b = new Bundle();
		b.putString("gameId", curVid.gameId);
		b.putString("title", curVid.contentTitle);
		int getFromSearch = curVid.fromSearchResult;
		if(getFromSearch==0){
			int position =mMainTypeList.indexOf("Popular Games");
			ArrayList<Video> related_videos = channels.get(position).game_all_mainvideos;
			int index_inRow = related_videos.indexOf(curVid);
			b.putInt("indexOfRow", position);
			b.putInt("indexInRow", index_inRow);		}
		b.putString("description", curVid.contentDescription);
		b.putString("vid_type", "Popular Games");
		b.putString("platform", curVid.GamePlatforms);
		b.putString("genre", curVid.GameGenres);
		b.putString("publisher", curVid.GamePublisher);
		b.putString("developer", curVid.developer);
		b.putString("esrb", curVid.GameESRB);
		b.putString("submitter", curVid.submitter);
		b.putString("contentid", curVid.contentId);
		b.putInt("viewcount", curVid.viewCount);
		b.putInt("commentcount", curVid.commentCount);
		b.putInt("rating", curVid.rating);
		b.putString("maturityRating", curVid.maturityRating);
		// The thumbnail key is written only when a box art URL exists.
		if (curVid.getGameBoxArtUrl() != null){
			b.putString("thumbnail", curVid.getGameBoxArtUrl().toString());
			
		}
		b.putInt("commentcount", curVid.commentCount);
		b.putInt("from_search", curVid.fromSearchResult);
		
		return b;
	}

	/**
	 * Finds the video's row by matching mainvideo_name against mMainList and returns null when no
	 * row matches.
	 */
	private Bundle createBundleForWalkThrough(Video curVid) {
		Bundle b = new Bundle();
	     b.putString("vid_type", curVid.videoType);
	     int position =mMainList.indexOf(curVid.mainvideo_name);
	    
		// Because -1 is always less than the size, this yields null exactly when the name is not
		// found.
		if(position ==-1 && position< mMainList.size() ){
			b=null;
		}else {
		int totalnums=0;
		// Any failure reading the row's total falls back to 0.
		try{
		  totalnums=channels.get(position).totalCounts;
		} catch (Exception e) {
			totalnums=0;
		    e.printStackTrace();
		}
		b.putInt("cur_row", position);
		b.putString("title", curVid.contentTitle);
		Log.d(TAG,"createBundleForWalkThrough+"+position+"mMainList"+mMainList+"curVid.mainvideo_name"+curVid.mainvideo_name);
		String relatedTitle=mMainList.get(position);
		// Keeps the text after the first semicolon: "a;b;c" gives "b;c", and a name without one is
		// kept whole.
		int index=relatedTitle.indexOf(";");
		if(index!=-1)
		   relatedTitle= relatedTitle.substring(index+1);
		b.putString("relatedTitle", relatedTitle);
		b.putString("description", curVid.contentDescription);
		b.putString("platform", curVid.GamePlatforms);
		b.putString("genre", curVid.GameGenres);
		b.putString("publisher", curVid.GamePublisher);
		b.putString("developer", curVid.siteUrl);
		b.putString("esrb", curVid.GameESRB);
		b.putString("submitter", curVid.submitter);
		b.putString("contentid", curVid.contentId);
		b.putInt("runlength", curVid.runLength);
		b.putInt("viewcount", curVid.viewCount);
		b.putInt("commentcount", curVid.commentCount);
		b.putInt("rating", curVid.rating);
		b.putString("maturityRating", curVid.maturityRating);
		b.putInt("commentcount", curVid.commentCount);
		b.putInt("fromGameRelated", 0);
		b.putInt("fromSearchGameRelated", 0);
		b.putInt("totalcounts", totalnums);
		// With resolutions, two parallel arrays of resolution keys and source URL strings are
		// sent; without them, only a single source URL is sent.
		int[] videoResolutions = curVid.getResolutions();
		if (videoResolutions != null) {
			b.putIntArray("videoKeys", videoResolutions);
			b.putStringArray("videoValues", curVid.getSourceUrlStrings());
		} else {
			String url = curVid.getSourceUrl();
			b.putString("sourcevideo", url);
		}
		b.putString("thumbScaled",curVid.getThumbNailUrl(this, 2));// thumbnail url
		}

		return b;
	}

	@Override
	public void loadResources() {
		if (channels.size() == 0) {
			for (int j = 0; j < mMainList.size(); j++) {			
				String item = mMainList.get(j);
				String type = mMainTypeList.get(j);
				ArrayList<Video> vidtep = new ArrayList<Video>();
				channels.add(new Channel(type, item, 0, vidtep));
			}

		    } 
		
		
	
	}

	/**
	 * Downloads page curPage of row rowIndex on the calling thread and replaces channels with that
	 * row first, followed by an empty row for each name from index 1 on. Any exception is printed
	 * and swallowed, which can leave channels partly built.
	 */
	public void RowDataDownLoader(int rowIndex, int curPage, int totalnums ){
		try {
			Integer row_Index = rowIndex;
			int curPageIndex = curPage;
			channels.clear();
			int i=0;
			ArrayList<Video> vidtemp = new ArrayList<Video>();
			    int rowIndex1 = row_Index+i;
				String item = mMainList.get(rowIndex1);							
				String type = mMainTypeList.get(rowIndex1);		
				channels.add(new Channel(type, item, mTotalImageCount, vidtemp));
				int pagesize=Globals.PAGE_SIZE;
			// For Popular Games, mTotalImageCount is the number of parsed games: at most PAGE_SIZE
			// of them go into videos, and all of them go into game_all_mainvideos.
			if(item.equalsIgnoreCase("Popular Games")){
				ArrayList<ContentDetail> gamevidtemp = new ArrayList<ContentDetail>();
				HomePageGameVideosHandler hpVideoHandler = new  HomePageGameVideosHandler(item,curPageIndex, pagesize);
			    gamevidtemp=XmlParser.parseSAX(hpVideoHandler);
			    mTotalImageCount = gamevidtemp.size();
			    for (int n = 0; n < pagesize && n < mTotalImageCount; n++) {
					vidtemp.add(gamevidtemp.get(n).mainVideo);
				}
			    channels.get(0).videos.addAll(vidtemp);
			    for (int m = 0; m < mTotalImageCount; m++) {
			    	channels.get(0).game_all_mainvideos.add(gamevidtemp.get(m).mainVideo);
					}
			}
			else{
				HomePageVideosHandler hpVideoHandler = new  HomePageVideosHandler(item,mMainTypeList.get(rowIndex1), curPageIndex, pagesize);
				vidtemp=XmlParser.parseSAX(hpVideoHandler);
				mTotalImageCount = hpVideoHandler.getTotalCount();
				channels.get(0).videos.addAll(vidtemp);
			}
		    channels.get(loadrows - 1).curshowpage = 0;
			channels.get(loadrows - 1).totalCounts = mTotalImageCount;
		    channels.get(loadrows - 1).loaded = true;
			for (int j = 1; j < mMainList.size(); j++) {	
				String type1 = mMainTypeList.get(j);
				ArrayList<Video> vidtep = new ArrayList<Video>();
				channels.add(new Channel(type1,mMainList.get(j),0,vidtep));
			}	

	     } 
		catch (Exception e) {
		     e.printStackTrace();
		} 
	}	  
	
	/**
	 * Starts one FirstPageDownloaderTask per call and keeps a reference to the latest one only.
	 */
	public class RowsFirstPageDownloader {
		// The latest row download, which cleanUpExistingThread cancels.
		FirstPageDownloaderTask task;
		
		public void download(ListView lv, ArrayList<Channel> chals ,int position) {
			download(lv, chals, position,null);
	    }
		
		/**
		 * A row with a null name starts nothing. A non-null listener is called right after the
		 * task starts, before any result, with isFromCache true.
		 */
		public void download(ListView lv, ArrayList<Channel> chals ,int position,RowsPageDownloader listener) {
			String rowTitle = chals.get(position).channelName;
	        if (rowTitle != null) {
	            task = new FirstPageDownloaderTask(lv,chals,position,null);
	            task.execute(rowTitle);
	            if (listener != null)
	                listener.onFirstPageDownloadComplete(rowTitle, true);
	        }
	    }
		
		
		/**
		 * Downloads the first page of one row. The constructor copies the list shallowly, so the
		 * task fills the same Channel objects that were in channels when it started, even if
		 * channels is later refilled.
		 */
		class FirstPageDownloaderTask extends AsyncTask<String, Void, ArrayList<Video>> {
	        private String title;
	        ListView listView;
	        ArrayList<Channel> rowsData;
	        int rowIndex;
	        String rowType;
	        /**
	         * Filled in doInBackground and read in onPostExecute; AsyncTask makes background
	         * writes visible on the main thread.
	         */
	        ArrayList<ContentDetail> gameVidtemp = new ArrayList<ContentDetail>();
	        /**
	         * When the download fails, these defaults of 0 items and 1 page are what get stored on
	         * the row.
	         */
	        int totalCount=0;
	        int totalPage=1;
	        public FirstPageDownloaderTask(ListView lv, ArrayList<Channel> chls,int position,RowsPageDownloader listener) {
	        	listView=lv;
	        	rowIndex =position;
	        	rowsData = new ArrayList<Channel>();
	        	rowsData.addAll(chls);
	        	rowType=chls.get(position).channelType;
	        }

	        @Override
	        protected ArrayList<Video> doInBackground(String... params) {
	            title = params[0];
	            if (!isCancelled()) {
	                return downloadVids(title);
	            }
	            return null;	            
	        }
	        
	        @Override
	        protected void onPostExecute(ArrayList<Video> result) {	            
	        	// result is not null here, because doInBackground returns null only when the task
	        	// is cancelled, and a cancelled task never reaches onPostExecute; after a failure,
	        	// result is a possibly empty list.
	        	if(!isCancelled()){
	        	rowsData.get(rowIndex).videos.clear();	
	        	rowsData.get(rowIndex).videos.addAll(result);
				rowsData.get(rowIndex).totalCounts = totalCount;
				rowsData.get(rowIndex).totalPages = totalPage;
				rowsData.get(rowIndex).loaded = true;
	        	if(rowType.equals("Popular Games")){
	        		if(rowsData.get(rowIndex).game_all_mainvideos==null)
	        			rowsData.get(rowIndex).game_all_mainvideos=new ArrayList<Video>();
	        		else rowsData.get(rowIndex).game_all_mainvideos.clear();
	        		// For Popular Games, totalCount equals gameVidtemp.size(), so this copies
	        		// every parsed game.
	        		for(int m=0;m<totalCount;m++)	        			
	        			rowsData.get(rowIndex).game_all_mainvideos.add(gameVidtemp.get(m).mainVideo);
	        	}
	            if (!isCancelled()) {	                
	            int curShowFirstPostion = listView.getFirstVisiblePosition();
	            int visibleCount = listView.getChildCount();  
	           
	            if (rowIndex >= curShowFirstPostion || 
	                    (rowIndex < (curShowFirstPostion + visibleCount) && 
	                            rowIndex < MainActivity.this.mainScreenList.getCount())) { 
	                
	                MainActivity.this.mMainListAdapter.updateItemImageView(rowIndex,0,result);
	               Log.d(TAG,"mMainListAdapterksdjfkdjs"+rowIndex+MainActivity.this.mainScreenList.getCount());	                   
	            }
	           
	            // start the next pending row once this one is done
	            downRowsIndex++; 
	            if(downRowsIndex < downrows.size()){	           	
	           	 int downindex=downrows.get(downRowsIndex);
	           	 // The next row is looked up in the rowsData snapshot, so the queue keeps working
	           	 // on the Channel objects it started with.
	           	 if(downindex<rowsData.size())
	            	         rowDataDownloader.download(mainScreenList, rowsData,downindex);
	            }
	          }
	         }
		   super.onPostExecute(result);
           }
	        
	        /**
	         * Always fetches page 1 with PAGE_SIZE items, picking the game feed by the row name,
	         * ignoring case. On an exception, the error is logged and the list built so far is
	         * returned, and any total not yet assigned keeps its default.
	         */
	        public ArrayList<Video> downloadVids(String title) {
	    		ArrayList<Video> vidtemp = new ArrayList<Video>();
	    		vidtemp.clear();
	    		int pagesize=Globals.PAGE_SIZE;
	    		  int curpage = 1;
	    		  
	    		  try {
					if(title.equalsIgnoreCase("Popular Games")){
						HomePageGameVideosHandler hpVideoHandler = new  HomePageGameVideosHandler(title,1, Globals.PAGE_SIZE);
						if(gameVidtemp.size()>0)
							gameVidtemp.clear();
						gameVidtemp=XmlParser.parseSAX(hpVideoHandler);
						// A feed with fewer games than a page fills the row with what it has.
						for (int n = 0; n < pagesize && n < gameVidtemp.size(); n++) {
							vidtemp.add(gameVidtemp.get(n).mainVideo);
						}
						totalPage =hpVideoHandler.getTotalPages();
						totalCount=gameVidtemp.size();
						return vidtemp;
					}
					else{
						HomePageVideosHandler hpVideoHandler = new  HomePageVideosHandler(title,rowType, curpage, pagesize);
						vidtemp.clear();											    			
						vidtemp=XmlParser.parseSAX(hpVideoHandler);
						totalPage =hpVideoHandler.getTotalPages();
						totalCount= hpVideoHandler.getTotalCount();	
						Log.d(TAG, "firstpage downloaded"+vidtemp.size());
						return vidtemp;
					}
				} catch (Exception e) {
					Log.w(TAG, "Error parsing video xml or network error connect");
					e.printStackTrace();
				}
				return vidtemp;			
	    	 }  
			
		  }
		
		}
	
	/**
	 * Callback with a row's title and whether its data came from cache; RowsFirstPageDownloader
	 * passes true.
	 */
	public interface RowsPageDownloader {
		void onFirstPageDownloadComplete(String rowTitle, boolean isFromCache);

	}

}
