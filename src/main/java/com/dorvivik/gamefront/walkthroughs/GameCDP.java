/*
 * Shows one game's detail page and a horizontally scrolling list of that game's related videos,
 * fetched one page at a time. onCreateAfterSplashShown reads the intent extras and display metrics
 * and only then calls initPage, which fills the title, description, metadata rows, thumbnail and
 * add/remove button from the extras and finally starts the page-1 fetch. Each fetch runs on a
 * worker thread that appends parsed videos to searchRelatedVideos and posts displayRelatedVideos
 * or showRelatedVideoError to the UI thread. onScrollChanged moves the tracker view as a scrollbar
 * thumb and, at the right end, requests the next page, using gameDowned so that only one request
 * is pending at a time.
 */
package com.dorvivik.gamefront.walkthroughs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.network.ImageDownloader;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.Utils;
import com.dorvivik.common.view.DownloadedImageView;
import com.dorvivik.gamefront.walkthroughs.base.BaseActivity;
import com.dorvivik.gamefront.walkthroughs.handler.ContentDetailHandler;
import com.dorvivik.gamefront.walkthroughs.handler.XmlParser;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;
import com.dorvivik.gamefront.walkthroughs.models.ObservableScrollView;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.util.ArrayList;

/**
 * The activity is its own image-download callback, its own click listener for the add/remove
 * button and its own scroll listener for the related-videos strip.
 */
public class GameCDP extends BaseActivity implements ImageDownloader.ImageDownloadListener, View.OnClickListener, ObservableScrollView.ScrollViewListener {
	
	// ==========================================================================================
	// Globals
	// ==========================================================================================

	private String          DBGameName; // used for settings db table
	private int             ToRightEndCount;
	/**
	 * Set near the end of initPage; displayRelatedVideos reads its width and scroll offset when
	 * placing the tracker for later pages.
	 */
	private ObservableScrollView scrollview;
	/**
	 * Parsed from the "gameId" extra; 0 means downRelatedGamelist starts no request at all.
	 */
	protected int           contentID;
	private String          contentTitle;
	private String          contentDescription;
	private Bundle          bundleData;
	/**
	 * Opened and closed around each lookup or change rather than held open.
	 */
	private SettingsDB      settingsDB;
    protected int           indexOfRow; //above, below
    protected int           indexInRow; //which row

    /**
     * Taken from the "from_search" extra and forwarded as "fromSearchGameRelated" when a related
     * video is opened.
     */
    protected int           fromSearch; // whether entry is from a search
	private String    thumbnail;
	/**
	 * Every fetched page is appended here by the worker thread; the UI runnable reads the whole
	 * list and the next page index is derived from its size.
	 */
	private ArrayList<Video> searchRelatedVideos = new ArrayList<Video>();
	private Thread      videoThread = null;
	/**
	 * Number of pages already turned into rows; displayRelatedVideos starts adding rows at
	 * curshowpage * PAGE_SIZE so earlier rows are not added twice.
	 */
	int 	curshowpage = 0;//current show page is 0;
	/**
	 * True while no related-video request is pending. It is cleared just before a next-page
	 * request starts and set again by the worker after a successful parse.
	 */
	private boolean gameDowned = true;
	private final Class<?> TAG = this.getClass();
	private ImageView tracker;
	int scrobarwidth_base = Globals.scrollbarwidth;
	int scrobarheight_base = Globals.SCROLLBAR_HEIGHT;
	/**
	 * Width of the tracker in pixels; it stays 0 until displayRelatedVideos computes it.
	 */
	int scrowidth;
	/**
	 * After each display this refers to the same list object as searchRelatedVideos, not a copy.
	 */
	public static ArrayList<Video> relatedVideos;
	DisplayMetrics metrics;
	float width_px;
	float child_widthPx;
	int size = 0;
	/**
	 * Total number of related videos reported by the handler; onScrollChanged compares it with the
	 * fetched count to decide whether more pages exist.
	 */
	int totalrelatedcounts;
	/**
	 * Left margin of the tracker, reapplied whenever its layout params are rebuilt so that it
	 * keeps its place.
	 */
	int lastX = 0;
	int lastY = 0;
	
	public GameCDP() {
	    // Hands the cdp_game layout to the base activity, which inflates it.
	    super(true, R.layout.cdp_game);
	}

    @Override
    public void onCreateAfterSplashShown(Bundle savedInstanceState) {

        super.onCreateAfterSplashShown(savedInstanceState);

        initFeatures();

        // The extras must be read before initPage, which returns early when they are missing.
        bundleData = getIntent().getExtras();

        // The metrics and width_px are stored before initPage because displayRelatedVideos uses
        // them to size the tracker.
        metrics = getResources().getDisplayMetrics();
        width_px = metrics.widthPixels;
        child_widthPx = Utils.dpToPixels(this, Globals.CHILDWIDTHDP);

        initPage();

        // contentTitle is set in initPage, so this event carries a null title when the activity
        // was started without extras.
        Tracker.trackEvent("Game", "Game", contentTitle);
    }
    
	private void initFeatures () {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // only for devices older than Honeycomb
		    setTheme(R.style.AppTheme_NoTitle);
		}
	}
	
    @Override
    public void finish () {
    	lastX = 0;
    	lastY = 0;
        super.finish();
    }
	


	/**
	 * Maps the strip's scroll offset x to the tracker's left edge, in proportion to how far the
	 * content can scroll.
	 */
	public int calScrollToX(ObservableScrollView scrollView,int x,int scrollwidth){
		final View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int scrollAllWidth = view.getRight();
		int screenwidth=scrollView.getWidth();
		 int scrolltox = 0;
		if (scrollAllWidth != 0) {
			 // Example: a screen 480 wide, a tracker 120 wide, content ending at 1440 and x = 480
			 // give (360 * 480) / 960 = 180. The division is integer division, so Math.round
			 // receives a value that is already truncated.
			 scrolltox = Math.round((screenwidth - scrollwidth) * x / (scrollAllWidth - screenwidth));
		}
		// Keeps the tracker's right edge inside the view; the check uses the field scrowidth
		// rather than the parameter, and the two are equal when called from onScrollChanged.
		if(scrolltox >= screenwidth-scrowidth){
			
			scrolltox = screenwidth-scrowidth;
		}
		return scrolltox;
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		
		int scrolltox = calScrollToX(scrollView,x,scrowidth);
		 lastX = scrolltox;
		 // A second clamp against the display width, so the tracker also stays on screen when the
		 // view is wider than the display.
		 if(scrolltox >= width_px-scrowidth){
			 scrolltox = (int) (width_px-scrowidth);
			 lastX = scrolltox;
		 }
		 // layout() moves the tracker at once, without waiting for a layout pass; lastX keeps the
		 // position for the next time its params are rebuilt.
		 tracker.layout(scrolltox,y , scrolltox+scrowidth, y+scrobarheight_base);
		 
		final View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int subViewWidth = view.getRight();
		int swidth=scrollView.getWidth();
		
		// reached the right end: load the next page if more related videos exist
		if (subViewWidth - x - swidth == 0) {
			int pagesize = Globals.PAGE_SIZE;
			int vidAllNums = searchRelatedVideos.size();
			if(vidAllNums<totalrelatedcounts){
				// The progress bar is shown at the end of the strip even while an earlier request
				// is still pending.
				updateDownIcon(true);
				if(gameDowned){
					// Pages are 1-based, so with PAGE_SIZE 10 and 20 videos already fetched the
					// request is for page 3.
					int downpageindex = (vidAllNums/pagesize)+1;
				
					cleanUpExistingThread();
				
					// Cleared before the request starts, so its end can set it again.
					gameDowned = false;
					downRelatedGamelist(downpageindex);
				}
			}
		}
	}
	
	// ==========================================================================================
	// Initialization Methods
	// ==========================================================================================

	/** Retrieve and populate all the content for the page before trying to retrieve the
	 *  data for the related videos.
	 */
	@SuppressWarnings("deprecation")
	private void initPage () {
		
		// Without extras nothing is filled, no scroll listener is set and no fetch starts.
		if (bundleData == null)
			return;

		updateDownIcon(!gameDowned);
		String cid = bundleData.getString("gameId").trim();
		// A blank id such as "  " gives 0, which later blocks the fetch; a non-numeric id makes
		// Integer.parseInt throw NumberFormatException.
		contentID = ((cid != null) && (cid.length() > 0) ? Integer.parseInt(cid) : 0);

		// set the title
		TextView gamefront = (TextView) findViewById(R.id.gametitle);
		contentTitle = bundleData.getString("title").trim();
		gamefront.setText(contentTitle);
		// The settings key is the id and the title joined by ";", for example 42 and "Foo" give
		// "42;Foo". The same key is used for lookup, insert and delete.
		DBGameName= contentID + ";"+contentTitle;
		// Bundle.getInt returns 0 for a missing key, so absent position and search flags all read
		// as 0.
		indexOfRow = bundleData.getInt("indexOfRow");
		indexInRow = bundleData.getInt("indexInRow");
		fromSearch = bundleData.getInt("from_search");
		Resources res = getResources();
		settingsDB = new SettingsDB(this);
		settingsDB.open();
		boolean hasInMainScreen = settingsDB.hasNameInfo(DBGameName);
		settingsDB.close();
		
		DisplayMetrics metrics = res.getDisplayMetrics();

		// set the Add button

		ImageView addDeleteButton = (ImageView)findViewById(R.id.add_delete_button);

		// The button starts in the state stored in the database: "remove" if the game is already
		// saved, otherwise "add".
		if (hasInMainScreen) {
			addDeleteButton.setImageResource(R.drawable.gf_remove_btn);
		} else {
			addDeleteButton.setImageResource(R.drawable.gf_add_btn);
		}
		addDeleteButton.setOnClickListener(this);
		
		// set description text, without html tags
		TextView description = (TextView) findViewById(R.id.game_description);
		contentDescription = bundleData.getString("description").trim();
		description.setText(Utils.removeHtmlTags(contentDescription));

		// Set the title of the Related Videos section.
		TextView relatedViewHeaderTitle = (TextView) findViewById(R.id.related_title);
		String relatedTitle = res.getString(R.string.related_videos_title, contentTitle);
		relatedViewHeaderTitle.setText(relatedTitle);
		RelativeLayout relatedvideos = (RelativeLayout)findViewById(R.id.cdp_related_videos);
		relatedvideos.setBackgroundResource(R.drawable.footer_grid);
		thumbnail = bundleData.getString("thumbnail");
		// The tracker must be found here, before getRelateVideoBG and getVideoDetails set its
		// background and layout.
		tracker = (ImageView)findViewById(R.id.tracker);
		getRelateVideoBG();
		//2*height  =  3*width
		DownloadedImageView game_Image = (DownloadedImageView)findViewById(R.id.gamethumbnail);
		// The thumbnail is sized from the screen height with a 2:3 ratio. For example, 800 px
		// gives a width of 100 and a height of 150; the division is integer division, so the
		// rounding changes nothing.
		int width = Math.round(metrics.heightPixels / 8);
		int height = (int) (width * 1.5);
		game_Image.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width,height));
		LinearLayout gamethumbnail_frame = (LinearLayout)findViewById(R.id.gamethumbnail_frame);
		// Tablet padding: a 960 px screen gives a top and bottom of 40 and a left and right of 13.
		int top = metrics.heightPixels / 24;
		int left = top/3;
		int right = left;
		int bottom = top;
		if (Globals.isTablet(this)) {
			gamethumbnail_frame.setPadding(left, top, right, bottom);
		}
		
		if(thumbnail != null){
		    game_Image.download(thumbnail, 0, this);
		}else{
			// With no thumbnail URL, the completion callback is called directly with failure so
			// that the default box art is shown.
			onImageDownloadComplete(game_Image, false);
		}
		
		TextView platform = (TextView)findViewById(R.id.platform_des);
		TextView genre = (TextView)findViewById(R.id.genre_des);
		TextView publisher = (TextView)findViewById(R.id.publisher_des);
		TextView developer = (TextView)findViewById(R.id.developer_des);
		TextView esrb = (TextView)findViewById(R.id.esrb_des);
		String plat = bundleData.getString("platform");
		String genr = bundleData.getString("genre");
		String publishe = bundleData.getString("publisher");
		String develope = bundleData.getString("developer");
		String esr = bundleData.getString("esrb");
		// Each metadata value gets a space after every comma and a leading space, for example
		// "A,B" becomes " A, B"; a missing value hides its whole row.
		if(plat!=null){
			plat = plat.replace(",", ", ");
			platform.setText(" " + plat);
		}else{
			LinearLayout platrow = (LinearLayout)findViewById(R.id.platform);
			platrow.setVisibility(View.GONE);
		}
		if(genr!=null){
			genr = genr.replace(",", ", ");
			genre.setText(" "+genr);
		}else{
			LinearLayout genretrow = (LinearLayout)findViewById(R.id.genre);
			genretrow.setVisibility(View.GONE);
		}
		if(publishe !=null){
			publishe =publishe.replace(",", ", ");
			publisher.setText(" "+ publishe);
		}else{
			LinearLayout publisherrow = (LinearLayout)findViewById(R.id.publisher);
			publisherrow.setVisibility(View.GONE);
		}
		if(develope!=null){
			develope = develope.replace(",", ", ");
			developer.setText(" "+develope);
		}else{
			LinearLayout developerrow = (LinearLayout)findViewById(R.id.developer);
			developerrow.setVisibility(View.GONE);
		}
		if(esr!=null){
			esr = esr.replace(",", ", ");
			esrb.setText(" "+esr);
		}else{
			LinearLayout esrbrow = (LinearLayout)findViewById(R.id.esrb);
			esrbrow.setVisibility(View.GONE);
		}
		scrollview = (ObservableScrollView)findViewById(R.id.ScrollView_main);
		scrollview.setOnTouchListener(oTouchL);
		scrollview.setScrollViewListener(this);
		// Started last because displayRelatedVideos relies on scrollview, which is assigned just
		// above.
		getVideoDetails();
	}
	
	View.OnTouchListener oTouchL = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves every touch to the scroll view's normal handling.
			return false;
		}

	};
	/**
	 * Called for the game thumbnail and for every related-video thumbnail, since getView also
	 * passes this activity as the listener.
	 */
	@Override
	public void onImageDownloadComplete(ImageView view,boolean success) {
		// Each completion rebuilds the tracker params from the current scrowidth and lastX; before
		// the first page is shown the width is 0.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scrowidth,LayoutParams.WRAP_CONTENT);
		lp.gravity  = Gravity.TOP|Gravity.LEFT;
		lp.setMargins(lastX, 0, 0, 0);
		tracker.setLayoutParams(lp);
		if (!success) {
			// On failure the game thumbnail falls back to box art and any other image to the
			// generic missing picture.
			if(view.getId()==R.id.gamethumbnail){
				Log.e(TAG,"GameCDP thumb image dismiss"+contentTitle);
				view.setImageResource(R.drawable.boxart_default);

		    }
		    else{
		    	view.setImageResource(R.drawable.missing_default);
		    }
			
            return;
        }
	}

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.add_delete_button) {
            ImageView add_del = (ImageView)view;
            // The stored state is read again on each click, and the database is closed in both
            // branches.
            settingsDB.open();
            boolean hasInMainScreen = settingsDB.hasNameInfo(DBGameName);
            if(hasInMainScreen){
            	settingsDB.del(DBGameName);
            	settingsDB.close();
            	add_del.setImageResource(R.drawable.gf_add_btn);
            	Tracker.trackEvent("Personalize", "Remove Item", "game_"+contentTitle); // Remove item
            }
            
            else{
            	String gameType = "gameId";
            	// New entries are stored with the type "gameId".
            	settingsDB.insert(DBGameName,gameType);
            	settingsDB.close();
            	add_del.setImageResource(R.drawable.gf_remove_btn);
            	Tracker.trackEvent("Personalize", "Add Item", "game_"+contentTitle); // Add item
            }
            
        }

    }

    /** show error dialog when the related videos could not be read */
    private Runnable showRelatedVideoError = new Runnable () {

        // Kept between runs so that a second error does not stack another dialog while one is
        // showing.
        private AlertDialog dlg;

    	public void run() {

	        try {

		    	if (!isFinishing()) {

	                if ((dlg == null) || !dlg.isShowing()) {

	                	// The bar is hidden only if gameDowned is still true, which holds when the
	                	// failed request was for the first page.
	                	updateDownIcon(!gameDowned);


	                	dlg = new AlertDialog.Builder(GameCDP.this)
		    		      .setMessage("Error reading from the network - please try again")
		    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		            public void onClick(DialogInterface dialog, int which) {
		    		            	// Confirming the error closes the whole detail page.
		    		            	finish(); // exit the CDP activity
		    		            }
		    		        }).create();

	                	dlg.show();
	                }
		    	}
	        } catch (WindowManager.BadTokenException e) {
	        	//ignore for now.
	        }
    	}
    };
    
    private void getRelateVideoBG(){
		ImageView item_bg = (ImageView)findViewById(R.id.item_bg);
		// The thumb drawable is set on the tracker, which must already be assigned.
		tracker.setBackgroundResource(R.drawable.horizontalscrollbar_thumb_y);
		item_bg.setImageResource(R.drawable.gf_feature_pix_yellow);
	}

	// =============================================================================
	// Video List Retrieval (horizontal scrolling list of currently available videos)
	// =============================================================================
	/**
	 * Retrieve the video details for the related videos.
	 */
   
    private void getVideoDetails () {

    	int firstpage = 1;
    	// Until the first page arrives, the tracker spans the full width.
    	tracker.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    	updateDownIcon(true);
        downRelatedGamelist(firstpage);
        

    }

    private void updateDownIcon (boolean mode) {

    	ProgressBar pb = (ProgressBar) findViewById(R.id.channle_progress);
    	// True shows the bar; false uses GONE, so the bar also gives up its space in the layout.
    	if (mode) {
    		pb.setVisibility(ProgressBar.VISIBLE);
    	} else {
    		pb.setVisibility(ProgressBar.GONE);
    	}
    }
    
    
    private void downRelatedGamelist(int page){
    	final int curdownpage = page;
    	
    	// With a 0 id no thread starts, and the progress bar that getVideoDetails showed stays
    	// visible.
    	if ((contentID != 0)) {
		    videoThread = new Thread(null, new Runnable() {

		        public void run() {

		        	Log.i(TAG, "Starting to parse the XML");
		        	boolean wasError = false;
		        	try {

						ContentDetailHandler gameCDPRelatedHandler = new ContentDetailHandler(contentID,curdownpage);
						ArrayList<Video> tempRelatedVideos = new ArrayList<Video>();
						// The empty list created just above is replaced by the parser's result.
						tempRelatedVideos = XmlParser.parseSAX(gameCDPRelatedHandler);
						searchRelatedVideos.addAll(tempRelatedVideos);
						// The total is refreshed from every page, so the most recent response
						// decides whether more pages are requested.
						totalrelatedcounts = gameCDPRelatedHandler.getTotalCount();
		        	} catch (Exception e) {
		        		Log.e(TAG, "Error getting content details: " + contentID, e);
		        		wasError = true;
		        	}

					// Nothing is posted once the activity is finishing, so neither the list nor an
					// error dialog is touched after exit.
					if (!isFinishing()) {

						if (!wasError) {
							// populate the Related Video section
							Log.i(TAG, "Parsed content for CDP");
							// Set on the worker before posting, so the runnable's
							// updateDownIcon(!gameDowned) hides the bar.
							gameDowned = true;
							runOnUiThread(displayRelatedVideos);
						}

						// the error occurred, show an error
						else {
							runOnUiThread(showRelatedVideoError);
						}
					}
		        }
		    }, "CDPVidDetails");
		
		    // The thread is named "CDPVidDetails".
		    videoThread.start();
		}
    	
    }
    
    

    /**
     * The runnable run by the UI thread that will populate the related videos.
     */
    private Runnable displayRelatedVideos = new Runnable () {
       
    	public void run() {
    		
    		
    		updateDownIcon(!gameDowned);

	        if (searchRelatedVideos != null) {
	        	relatedVideos = searchRelatedVideos;
	            size = searchRelatedVideos.size();
	          
	            

	            Log.i(TAG, String.format("%s videos were retrieved for the related video", Integer.toString(size)));
	            if (size > 0) {
	                
	                
	                LinearLayout llayout = (LinearLayout) findViewById(R.id.image_list_main);
	                // Example: with PAGE_SIZE 10, one page already shown and 20 videos fetched,
	                // rows 10 to 19 are added.
	                final int curnums = curshowpage*Globals.PAGE_SIZE;
	               
	                for (int i = curnums; i < size; i++) {
	                	try{
		                	View v = getView(relatedVideos.get(i), i);
		                    llayout.addView(v);
		                    Log.i(TAG, "Adding the related video");
	                	}catch(NullPointerException e) {
	                		Log.e(TAG, "Error adding video row", e);
	                	}

	                }
                    // Incremented before the width is computed, so curshowpage is at least 1
                    // below.
                    curshowpage++;
                    scrobarwidth_base = Globals.getScrollbarSizeBase(GameCDP.this);
	                if(curshowpage != 0){
	                	// The base width is shared across the pages shown, for example 480 over 2
	                	// pages gives 240.
	                	scrowidth = Math.round(scrobarwidth_base/curshowpage);
	                }
	                final int childnumsperpage = Globals.getChildNumsPerpage(GameCDP.this);
	                // The two special cases override the width above: if every row fits on screen
	                // the tracker spans the whole width; if there is less than one page, it is
	                // proportional, for example 480 * 4 / 6 = 320.
	                if(size<=childnumsperpage){
	                	scrowidth = metrics.widthPixels;
	                }else if(size< Globals.PAGE_SIZE){
	                	scrowidth = Math.round(width_px*childnumsperpage/size);
	                }
	                if(curshowpage > 1){
	                	// For later pages the left margin is estimated from the current scroll
	                	// offset, with curshowpage + 1 passed as the page count; the first page
	                	// starts at 0.
	                	int leftmargin =  AddPageCalScrollToX(scrollview,curshowpage+1,scrowidth);
	                	lastX =  leftmargin;
	                }else if(curshowpage == 1){
	                	lastX = 0;
	                }

	                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scrowidth,LayoutParams.WRAP_CONTENT);
	        		lp.gravity  = Gravity.TOP|Gravity.LEFT;
	        		lp.setMargins(lastX, 0, 0, 0);
	        		tracker.setLayoutParams(lp);
	                
	            }
	            else{
	            	// With no related videos the section header is hidden.
	            	RelativeLayout relatedVidHeader = (RelativeLayout) findViewById(R.id.cdp_related_games_header);
	            	if (relatedVidHeader != null) {
	            		relatedVidHeader.setVisibility(RelativeLayout.GONE);
	            	}
	            }
	        }

    	}
    };
    
    /**
     * Estimates the tracker's left edge when a page has been added, taking the content width as
     * PAGE_SIZE * 158 * pagenum instead of measuring the child view.
     */
    private int AddPageCalScrollToX(ObservableScrollView scrollView,int pagenum,int scrollbarwidth){
    	int screenwidth=scrollView.getWidth();
    	int x=scrollView.getScrollX();
    	int dd =0;
    	int scrolltox = 0;
		if(pagenum!=0){
			 dd = ((pagenum-1)/pagenum)*screenwidth;
			
			int unitnums = Globals.PAGE_SIZE*158 ;
			// Example: a screen 480 wide, a bar 240 wide, x = 480, pagenum 3 and PAGE_SIZE 10 give
			// (240 * 480) / (4740 - 480) = 27.
			scrolltox = Math.round((screenwidth-scrollbarwidth) *x/ (unitnums*pagenum - screenwidth));
			Log.d(TAG,"dd"+dd+"scrollbarwidth"+scrollbarwidth);
            
        }
		if(pagenum==1){
			scrolltox=0;
		}
		 // Same clamp as calScrollToX, so the tracker never passes the view's right edge.
		 if(scrolltox >= screenwidth-scrollbarwidth){
			
			scrolltox = screenwidth-scrollbarwidth;
		}
		
		 Log.d(TAG,"int x, int y, int oldx, int oldyscrolltox"+scrolltox+"scrowidth"+scrollbarwidth+screenwidth);
		 
		return scrolltox;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

	        case android.R.id.home:

		        // if the MainActivity is the current instance, call onOptionsItemSelected() to go back home
		        if (((Object) this) instanceof MainActivity) {
		        	return super.onOptionsItemSelected(item);
		        }

                // else go back to the home page
                else {
                    // CLEAR_TOP removes the activities above an existing MainActivity instead of
                    // stacking a new one on top.
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
        			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
                    return true;
                }
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }

    public View getView (Video item,int img_temp_num) throws NullPointerException {

        String videoTitle = item.contentTitle;
        // get the thumbnail from the attribute
        final int forhomethumbimage = 1;
        // Thumbnail variant 1 is used for rows; the bundle for the video page uses variant 2.
        String thumbnailUrl = item.getThumbNailUrl(this,forhomethumbimage);

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater vi = (LayoutInflater)getSystemService(inflater);
        RelativeLayout videoLayout = (RelativeLayout) vi.inflate(R.layout.imagesrow, null);
        DownloadedImageView imageThumb = (DownloadedImageView) videoLayout.findViewById(R.id.image_row);
        
        TextView video_des = (TextView)videoLayout.findViewById(R.id.video_des);
        ImageView image_go = (ImageView)videoLayout.findViewById(R.id.image_go);
		image_go.setImageResource(R.drawable.gf_thumb_arrow_yellow);
        video_des.setText(videoTitle.trim());
        if(thumbnailUrl!=null)
        	imageThumb.download(thumbnailUrl, 0, this);
        // This changes the shared Video object itself; the value later travels to the video page
        // as "vid_type".
        item.videoType = "Popular Games";
        // The Video is stored on the row so that contentDetailClickHandler can get it back from
        // the clicked view.
        videoLayout.setTag(R.id.tag_video_item, item);
        return videoLayout;
    }

    /**
     * Interrupts and cleans up an existing thread that's retrieving related videos.
     */
	protected void cleanUpExistingThread () {

        // Only a live thread is interrupted, and the reference is cleared only in that case.
        if ((videoThread != null) && videoThread.isAlive()) {
        	try {
        		videoThread.interrupt();
        		videoThread = null;

        	} catch (Exception e) {
        		Log.w(TAG, "Error interrupting a thread");
        	}
        }
    }
    
	// ==========================================================================================
	// Click Handler
	// ==========================================================================================
	
	/**
	 * Handle clicks to the related videos section.
	 * 
	 * @param target View to handle the onPressed() event.
	 */
	public void contentDetailClickHandler (View target) {
		
		// This relies on the tag set in getView, so it only works for views built there.
		Video curVid = (Video)target.getTag(R.id.tag_video_item);
		
		Intent intent = new Intent(this, WalkthroughCDP.class);
		Bundle b = createBundle(curVid);
		intent.putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		
	}

	private Bundle createBundle (Video curVid) {
		
		Bundle b = new Bundle();
		
		b.putString("title", curVid.contentTitle);
		b.putString("relatedTitle",contentTitle);
		b.putString("description", curVid.contentDescription);
		b.putString("vid_type", curVid.videoType);
		b.putString("submitter", curVid.submitter);
		b.putString("contentid", curVid.contentId);
		b.putInt("runlength", curVid.runLength);
		b.putInt("viewcount", curVid.viewCount);
		b.putInt("commentcount", curVid.commentCount);
		b.putInt("rating", curVid.rating);
		// Always passed as the string "false".
		b.putString("isSpicy", "false");
		
		b.putInt("gameID", contentID);
		b.putInt("fromGameRelated", 1);
		b.putInt("fromSearchGameRelated",fromSearch);
		b.putInt("totalcounts", totalrelatedcounts);
		// pass the sources per resolution if available, otherwise the single source url
		int[] videoResolutions = curVid.getResolutions();
	    // Per-resolution keys and matching source URLs are passed when the video has them;
	    // otherwise a single source URL is passed.
	    if (videoResolutions != null) {
	    	b.putIntArray("videoKeys", videoResolutions);
	    	b.putStringArray("videoValues", curVid.getSourceUrlStrings());
	    } else {
	            String url = curVid.getSourceUrl();
	            b.putString("sourcevideo", url);
	    }
		
		b.putString("thumbScaled", curVid.getThumbNailUrl(this, 2));
		
		return b;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item, for the URL and title below
		getSupportMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected String getShareTitle () {
		return contentTitle;
	}
	@Override
	protected String getShareURL () {
		return "http://www.videosite.example";
	}

	@Override
    public boolean onKeyDown (int keyCode, KeyEvent event) { // use this to turn off menu

        // consume the menu button clicks so that they don't open the normal menu
        if ((keyCode == KeyEvent.KEYCODE_MENU)  || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
            return true;
        }

        // Only the first back event finishes with the reverse slide animation; repeated back
        // events from a held key go to the superclass.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
    		 finish();
    		 overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    		 return false;
    	 }

        return super.onKeyDown(keyCode, event);
    }
}
