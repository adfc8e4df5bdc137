/*
 * Fills a list of channel rows, each with a title, a progress indicator and a horizontal strip of
 * video thumbnails whose scrollbar thumb is an ImageView moved by hand. getView builds or reuses a
 * row, shows as many pages as the channel's curshowpage counts, and wires up touch and scroll
 * listeners that save the scroll offset and move the thumb. When a strip is scrolled to its right
 * edge, reachEndToDownNextPage either copies a page from a list the channel already holds or
 * starts a RowOtherDataDownLoader thread. Both paths end in a message to mHandler, which appends
 * the new thumbnails to the row if it is still on screen. setListView must be called before any
 * row is drawn, because every visible-row lookup goes through the stored ListView.
 */
package com.dorvivik.gamefront.walkthroughs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivik.common.network.ImageDownloader;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.Utils;
import com.dorvivik.common.view.DownloadedImageView;
import com.dorvivik.gamefront.walkthroughs.R;
import com.dorvivik.gamefront.walkthroughs.handler.HomePageVideosHandler;
import com.dorvivik.gamefront.walkthroughs.handler.XmlParser;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.models.Channel;
import com.dorvivik.gamefront.walkthroughs.models.ObservableScrollView;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.util.ArrayList;
import java.util.List;

public class MainScreenListAdapter extends ArrayAdapter<Channel> implements
		ImageDownloader.ImageDownloadListener {

	/**
	 * Passed to the project's Log as the tag for every log line.
	 */
	private final Class<?> TAG = getClass();
	ArrayList<Channel> items;
	private LayoutInflater mInflater;
	private ListView listView;
	ObservableScrollView mscview;
	private Context mContext;
	protected static final int SUCCESS_GET_VIDEOS = 0;
	protected static final int FAIL_GET_VIDEOS = 1;
	/**
	 * Stays false while a RowOtherDataDownLoader runs, so later end-of-strip callbacks only show
	 * the progress indicator and do not start another fetch; the thread sets it back to true when
	 * it finishes, whether it succeeds or fails.
	 */
	private boolean pageDowned = true;
	/**
	 * Passed to Video.getThumbNailUrl to pick the thumbnail variant used on this screen.
	 */
	private static final int forhomethumbimage = 1;
	public List<ImageView> mImages;
	RowOtherDataDownLoader Adapter_RowDataDownLoader;
	/**
	 * Thumb width last computed in getView; all rows share it, so it holds only the value for the
	 * last row built.
	 */
	int scrowidth;
	int scrobarwidth_base = Globals.scrollbarwidth;
	int scrobarheight_base = Globals.SCROLLBAR_HEIGHT;
	/**
	 * Like tracker below, this is overwritten by every getView call and refers to the last row set
	 * up; listeners and scrolltracker objects keep their own references.
	 */
	public ObservableScrollView scrollview;
	ImageView tracker;
	DisplayMetrics metrics;
	float width_px;
	float child_widthPx;

	/**
	 * Runs on the thread whose Looper was current when the adapter was built, because the
	 * no-argument Handler constructor binds to it, so updates sent from loader threads are applied
	 * there. Messages carry the row position in arg1, the zero-based page to start adding from in
	 * arg2 and the Channel in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {

			Channel scrollItem = (Channel) m.obj;
			int position = m.arg1;
			int pagenum = m.arg2;

			// On success the thumbnails from page arg2 onward are added. updateItemImageView hides
			// the indicator only for a visible row, so loaded is also set here for rows that are
			// off screen.
			if (m.what == SUCCESS_GET_VIDEOS) {
				updateItemImageView(position, pagenum, scrollItem.videos);
				updateDownVarValue(scrollItem, true);
			} else {
				// A failed fetch still sets loaded to true, so the indicator is hidden when the
				// row is redrawn, and it is hidden at once if the row is on screen.
				updateDownVarValue(scrollItem, true);
				updateDownIcon(position, false);
			}
		}
	};

	/**
	 * The rows are kept in items and not handed to ArrayAdapter, so getCount and getView read
	 * items and ArrayAdapter's own storage stays empty.
	 */
	public MainScreenListAdapter(Context context, int textViewResourceId,
			ArrayList<Channel> rows) {
		super(context, textViewResourceId);
		this.items = rows;
		this.mContext = context;
		metrics = mContext.getResources().getDisplayMetrics();
		mInflater = LayoutInflater.from(context);
		width_px = metrics.widthPixels;
		child_widthPx = Utils.dpToPixels(mContext, Globals.CHILDWIDTHDP);

	}

	/**
	 * Record of one scroll view's scrollbar thumb: the thumb view, its width, the number of
	 * thumbnails it covers and its last left offset. It is stored as the scroll view's tag and as
	 * each thumbnail image's tag, so scroll and image-download callbacks can reposition the thumb.
	 */
	public final class scrolltracker {

		public ImageView track;
		public int scrollwidth;
		/**
		 * Zero means the strip has no videos, and onScrollChangeTo then leaves the thumb where it
		 * is.
		 */
		public int scrollviewSize;
		public int scrolllastX;
	}

	/**
	 * Holds the views of one inflated row and is kept as the row view's tag, so a recycled view
	 * skips the findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView title;
		public ProgressBar downloading;
		public LinearLayout images;
		public ObservableScrollView testscroll;
		public ImageView testTracker;
		public ImageView item_bg;

	}

	/**
	 * Works out the thumb width in pixels in three cases. By default the device's base size is
	 * split across the pages: a base of 600 with 3 pages gives 200. If all videos fit on one
	 * screen, the thumb spans the full display width. If there are more than a screen's worth but
	 * fewer than a page, the width is the display width times the visible share, e.g. 1080 × 4 / 6
	 * = 720 for 4 visible of 6 videos.
	 */
	private int calScrollbarThumbWidth(int pagenums, Context context,
			int videosizes) {

		scrobarwidth_base = Globals.getScrollbarSizeBase(context);
		int scrolltracker_width = scrobarwidth_base;
		// A page count of zero keeps the whole base width instead of dividing by zero.
		if (pagenums != 0) {
			scrolltracker_width = Math.round(scrobarwidth_base / pagenums);
		}
		int childnumsperpage = Globals.getChildNumsPerpage(context);
		if (videosizes <= childnumsperpage) {
			scrolltracker_width = this.metrics.widthPixels;
		} else if (videosizes < Globals.PAGE_SIZE) {
			width_px = calCurWidth(mContext);
			scrolltracker_width = Math.round(width_px * childnumsperpage
					/ videosizes);
		}
		return scrolltracker_width;

	}

	/**
	 * Ignores its argument and returns the display width from the metrics last read.
	 */
	private float calCurWidth(Context context) {

		return metrics.widthPixels;
	}

	/**
	 * Maps the strip's scroll offset x to the thumb's left offset, so the thumb crosses its free
	 * track while the content crosses its scrollable length: (screen − thumb) × x / (content −
	 * screen). With screen 1080, thumb 270, content 3240 and x 1080 this gives 810 × 1080 / 2160 =
	 * 405. The result is clamped to the range 0 to screen − thumb.
	 */
	public int calScrollToX(ObservableScrollView scrollView, int x, int scrowidth) {

		// The last child of the scroll view is the thumbnail strip, and its right edge is the full
		// content width.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int scrollAllWidth = view.getRight();
		int scrolltox = 0;
		
		if (Utils.isLandscape(mContext)) {
			Log.d(TAG, "horiz");
		}

		// On xlarge screens the strip's own width is used, since it can be narrower than the
		// display; on other screens the display width is used. Re-reading metrics here picks up a
		// rotation.
		int screenwidth = 0;
		metrics = mContext.getResources().getDisplayMetrics();
		String sizetype = Utils.getScreenSizeType(mContext);
		if (sizetype.equalsIgnoreCase("xlarge")) {
			screenwidth = scrollView.getWidth();
		} else {
			screenwidth = this.metrics.widthPixels;
		}
		// A content width of zero means the strip is not laid out yet, and the offset stays 0.
		if (scrollAllWidth != 0) {
			scrolltox = Math
					.round((screenwidth - scrowidth) * x
							/ (scrollAllWidth - screenwidth));
		}
		if (scrolltox >= (screenwidth - scrowidth)) {
			scrolltox = screenwidth - scrowidth;
		}
		if (scrolltox <= 0) {
			scrolltox = 0;
		}
		Log.d(TAG, "int x, int y, int oldx, int oldy" + x + "scrolltox"
				+ scrolltox + "scrowidth" + scrowidth + screenwidth
				+ scrollAllWidth);
		return scrolltox;
	}

	/**
	 * Called on every scroll change of a row's strip. It records the first fully visible thumbnail
	 * in focusChild so getView can refocus it later, moves the thumb to match the new offset, and
	 * asks for the next page once the right edge is reached.
	 */
	public void onScrollChangeTo(ObservableScrollView scrollView, int x,
			int y, int oldx, int oldy, int index) {

		scrolltracker r = (scrolltracker) scrollView.getTag();

		Channel scrollItem = items.get(index);
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int scrollAllWidth = view.getRight();
		int curscreenwidth = scrollView.getWidth();
		// Page count and visible cells are estimated from a fixed cell width of 158 pixels; no
		// child is measured.
		int child_width = 158;
		int unitnums = Globals.PAGE_SIZE * child_width;
		int pagenum = scrollAllWidth / unitnums;
		int visiblechildcount = curscreenwidth / child_width;
		// Example with a page size of 10: content 3160, screen 790 and x 790 give pagenum 3160 /
		// 1580 = 2 and 5 visible cells. childFocus is then 1580 × 2 × 10 / 3160 − 5 = 5, the first
		// thumbnail fully in view. All of this arithmetic is integer.
		if (scrollAllWidth != 0) {
			int childFocus = ((Math.round((x + curscreenwidth) * pagenum
					* Globals.PAGE_SIZE / scrollAllWidth)) - visiblechildcount);
			scrollItem.focusChild = childFocus;
			Log.d(TAG,
					"x" + x + "childFocus" + childFocus + curscreenwidth
							+ scrollAllWidth + pagenum + "index" + index
							+ "visiblechildcount" + visiblechildcount);

			if (r.scrollviewSize > 0) {

				int scrolltox = calScrollToX(scrollView, x, r.scrollwidth);
				r.scrolllastX = scrolltox;
				// View.layout moves the thumb at once without a layout pass. The offset is also
				// saved in scrolllastX, so onImageDownloadComplete can put it back after a later
				// layout pass resets it.
				r.track.layout(scrolltox, y,
						(scrolltox + r.scrollwidth), y + scrobarheight_base);
				scrollView.setTag(r);
				r.track.invalidate();
				
				Log.d(TAG, "scrolltox" + scrolltox + "r.scrollwidth"
						+ r.scrollwidth);
			}

		}
		// True once the content's right edge is at or left of the view's right edge, meaning the
		// strip has been scrolled to its end.
		if ((scrollAllWidth - x - curscreenwidth) <= 0) {

			reachEndToDownNextPage(scrollItem, index);

		}

	}

	/*
	 * shows or hides the row's download progress indicator
	 */
	private void updateDownIcon(int line_position, boolean visible) {

		LinearLayout rl = getVisibleLineLayout(line_position);
		if (rl != null) {

			ProgressBar pb = (ProgressBar) rl
					.findViewById(R.id.channle_progress);

			TextView tt = (TextView) rl.findViewById(R.id.textitem_main);
			Log.d(TAG, "tt" + tt);
			if (visible) {
				pb.setVisibility(View.VISIBLE);

			} else {
				pb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps an adapter position to the row view now on screen by subtracting the first visible
	 * position: with first visible 3, position 5 is child 2. Returns null for rows scrolled out of
	 * view; callers then skip the view update and rely on getView to redraw from the Channel's
	 * state.
	 */
	private LinearLayout getVisibleLineLayout(int line_position) {
		int childCount = listView.getChildCount();

		int firstVisibleIndex = listView.getFirstVisiblePosition();

		int curUpdateIndex = line_position - firstVisibleIndex;

		LinearLayout rl = null;

		if (curUpdateIndex >= 0 && curUpdateIndex < childCount) {
			rl = (LinearLayout) listView.getChildAt(curUpdateIndex);
			Log.d(TAG, "updateDownIcon" + line_position
					+ "firstVisibleIndex" + firstVisibleIndex + "childCount"
					+ childCount);
		}

		return rl;

	}

	/**
	 * Appends thumbnails to a visible row for videos from index pageNum × PAGE_SIZE to the end of
	 * the list. It also resizes the thumb for one more page, hides the progress indicator and
	 * advances curshowpage. For an off-screen row nothing changes, including curshowpage, so
	 * getView adds those videos when the row comes back.
	 */
	public void updateItemImageView(int line_position, int pageNum,
			ArrayList<Video> videos) {

		// A position past the end of the list, for example after the list shrank while a load was
		// pending, is ignored.
		if (line_position < items.size()) {
			Channel scrollItem = items.get(line_position);
			String itemtype = items.get(line_position).channelType;
			LinearLayout rl = getVisibleLineLayout(line_position);
			if (rl != null) {
				LinearLayout llayout = (LinearLayout) rl
						.findViewById(R.id.image_list_main);
				llayout.setVisibility(View.VISIBLE);
				int count = llayout.getChildCount();
				Log.d(TAG, "count" + count);

				// regain the current show start and end position
				int startindex = pageNum * Globals.PAGE_SIZE;
				int size = videos.size();

				ImageView tracker = (ImageView) rl.findViewById(R.id.tracker);

				ObservableScrollView scrollview = (ObservableScrollView) rl
						.findViewById(R.id.ScrollView_main);

				// pageNum is zero-based here, so pageNum + 1 is the number of pages shown once the
				// new thumbnails are in.
				scrolltracker trackerholder = updateScrollerPosition(tracker,
						(pageNum + 1), size, scrollview);
				updateDownIcon(line_position, false);

				for (int i = startindex; i < size; i++) {
					// Failures from getImageView surface as NullPointerException; the video is
					// logged and the loop goes on to the next one.
					try {
						llayout.addView(
								getImageView(videos.get(i), itemtype,
										trackerholder), i);
					} catch (NullPointerException e) {
						Log.e(TAG, "Error adding video row" + i + "size"
								+ size + llayout.getChildCount());
					}
				}
				items.get(line_position).curshowpage++;
				updateDownVarValue(scrollItem, true);
			}
		}
	}

	/**
	 * Sizes the thumb for pageNum pages and videosizes videos and places it by left margin from
	 * the current scroll offset. It then installs a fresh scrolltracker as the scroll view's tag,
	 * which onScrollChangeTo and the image download callback read.
	 */
	private scrolltracker updateScrollerPosition(ImageView tracker,
			int pageNum, int videosizes, ObservableScrollView scrollview) {
		int scrowidth = calScrollbarThumbWidth(pageNum, mContext, videosizes);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scrowidth,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		lp.gravity = Gravity.TOP | Gravity.LEFT;

		int addPagePostion = AddPageCalScrollToX(scrollview, pageNum, scrowidth);
		Log.d(TAG, "scrowidth" + scrowidth + "addPagePostion"
				+ addPagePostion);
		lp.setMargins(addPagePostion, 0, 0, 0);
		tracker.setLayoutParams(lp);
		tracker.invalidate();
		scrolltracker trackerholder = new scrolltracker();
		trackerholder.track = tracker;
		trackerholder.scrollviewSize = videosizes;
		trackerholder.scrollwidth = scrowidth;
		trackerholder.scrolllastX = addPagePostion;
		scrollview.setTag(trackerholder);
		return trackerholder;
	}

	/**
	 * Estimates the thumb offset after a page is added, taking the content width as pageNum ×
	 * PAGE_SIZE × 158 pixels because the new thumbnails are not laid out yet. Example with page
	 * size 10, two pages, screen 1080, thumb 540 and x 1000: 540 × 1000 / (3160 − 1080) = 259 in
	 * integer division. The result is clamped to the range 0 to screen − thumb.
	 */
	private int AddPageCalScrollToX(ObservableScrollView scrollView, int pagenum, int scrowidth) {

		int screenwidth = scrollView.getWidth();
		int x = scrollView.getScrollX();
		int scrolltox = 0;
		if (pagenum != 0) {

			int dd = (pagenum - 1) / pagenum * screenwidth;

			int child_width = 158;
			int unitnums = Globals.PAGE_SIZE * child_width;

			scrolltox = Math
					.round((screenwidth - scrowidth) * x
							/ (unitnums * pagenum - screenwidth));
			Log.d(TAG, "dd" + dd + "scrollbarwidth" + scrowidth);
		}

		// With a single page the thumb always starts at the left edge.
		if (pagenum == 1) {
			scrolltox = 0;
		}
		if (scrolltox <= 0) {
			scrolltox = 0;
		}
		if (scrolltox >= (screenwidth - scrowidth)) {
			scrolltox = screenwidth - scrowidth;
		}
		Log.d(TAG, "int x, int y, int oldx, int oldy" + "scrolltox"
				+ scrolltox + "scrowidth" + scrowidth + screenwidth);
		return scrolltox;
	}

	/**
	 * Builds one thumbnail cell. It inflates the imagesrow layout, shows the video's title, picks
	 * the arrow colour from the channel type and starts the thumbnail download with this adapter
	 * as the listener.
	 */
	public View getItemImageView(Video item, int i, String itemtype) {
		String thumbnailUrl = item.getThumbNailUrl(mContext,
				forhomethumbimage);

		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout videoLayout = (RelativeLayout) li.inflate(
				R.layout.imagesrow, null);

		DownloadedImageView imageThumb = (DownloadedImageView) videoLayout
				.findViewById(R.id.image_row);

		TextView video_des = (TextView) videoLayout
				.findViewById(R.id.video_des);
		ImageView imagego = (ImageView) videoLayout.findViewById(R.id.image_go);

		if (item.contentTitle != null) {
			video_des.setText(item.contentTitle);

		}
		// Types are compared ignoring case; an unmatched type keeps whatever arrow the layout
		// provides.
		if (itemtype.equalsIgnoreCase("gameId")
				|| itemtype.equalsIgnoreCase("Popular Games")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_yellow);
		} else if (itemtype.equalsIgnoreCase("Latest Walkthroughs")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_blue);
		} else if (itemtype.equalsIgnoreCase("platform")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_green);
		} else if (itemtype.equalsIgnoreCase("genre")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_orange);
		} else if (itemtype.equalsIgnoreCase("publisher")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_purple);
		}
		if (thumbnailUrl != null) {
			imageThumb.download(thumbnailUrl, 0,
					MainScreenListAdapter.this);
		}

		// The Video is stored under tag_video_item, so code handling the cell can tell which video
		// it shows.
		videoLayout.setTag(R.id.tag_video_item, item);
		return videoLayout;
	}

	/**
	 * loaded false means a page is being fetched, and getView shows the progress indicator while
	 * it stays false.
	 */
	private void updateDownVarValue(Channel item, boolean loadedvalue) {

		item.loaded = loadedvalue;
	}

	/**
	 * Uses the same colour for each type as the arrows and row backgrounds: yellow for gameId and
	 * Popular Games, blue for Latest Walkthroughs, green for platform, orange for genre and purple
	 * for publisher.
	 */
	private void setScrollImage(String type, ImageView Scroller) {

		if (type.equalsIgnoreCase("gameId")
				|| type.equalsIgnoreCase("Popular Games")) {
			Scroller.setBackgroundResource(R.drawable.horizontalscrollbar_thumb_y);
		} else if (type.equalsIgnoreCase("Latest Walkthroughs")) {
			Scroller.setBackgroundResource(R.drawable.horizontalscrollbar_thumb_b);
		} else if (type.equalsIgnoreCase("platform")) {
			Scroller.setBackgroundResource(R.drawable.horizontalscrollbar_thumb_g);
		} else if (type.equalsIgnoreCase("genre")) {
			Scroller.setBackgroundResource(R.drawable.horizontalscrollbar_thumb_o);
		} else if (type.equalsIgnoreCase("publisher")) {
			Scroller.setBackgroundResource(R.drawable.horizontalscrollbar_thumb_p);
		}
	}

	/**
	 * Row background version of setScrollImage, with the same colour per channel type; unknown
	 * types keep the current background.
	 */
	private void setItemBgImage(String type, ImageView itembg) {

		if (type.equalsIgnoreCase("gameId")
				|| type.equalsIgnoreCase("Popular Games")) {
			itembg.setBackgroundResource(R.drawable.gf_feature_pix_yellow);
		} else if (type.equalsIgnoreCase("Latest Walkthroughs")) {
			itembg.setBackgroundResource(R.drawable.gf_feature_pix_blue);
		} else if (type.equalsIgnoreCase("platform")) {
			itembg.setBackgroundResource(R.drawable.gf_feature_pix_green);
		} else if (type.equalsIgnoreCase("genre")) {
			itembg.setBackgroundResource(R.drawable.gf_feature_pix_orange);
		} else if (type.equalsIgnoreCase("publisher")) {
			itembg.setBackgroundResource(R.drawable.gf_feature_pix_purple);
		}
	}

	/**
	 * Builds or reuses a row view, then handles one of three cases: no videos, a visible row still
	 * missing thumbnails, or a rebuild of the current page. A row already on screen uses the live
	 * row's scroll view and thumb instead of convertView's, so the listeners attach to the view
	 * the user sees.
	 */
	@Override
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Channel item = items.get(position);
		String type = item.channelType;
		// the title is the part of the channel name after the first ';'
		String videoTitle = item.channelName;
		int index = videoTitle.indexOf(";");
		if (index != -1) {
			videoTitle = videoTitle.substring(index + 1);
		}

		// Example: a channel named "12;Halo" of type genre is shown through the
		// related_videos_title string with "Halo" as its argument, while Latest Walkthroughs and
		// Popular Games rows show the bare name.
		if (!type.equalsIgnoreCase("Latest Walkthroughs")
				&& !type.equalsIgnoreCase("Popular Games")) {
			videoTitle = mContext.getResources().getString(
					R.string.related_videos_title, videoTitle);
		}

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			Log.d(TAG, "onTouch+" + "(convertView == null)" + position);
			convertView = mInflater.inflate(R.layout.main_list_view, null);

			holder.title = (TextView) convertView
					.findViewById(R.id.textitem_main);
			holder.downloading = (ProgressBar) convertView
					.findViewById(R.id.channle_progress);
			holder.item_bg = (ImageView) convertView
					.findViewById(R.id.item_bg);
			holder.images = (LinearLayout) convertView
					.findViewById(R.id.image_list_main);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			Log.d(TAG, "onTouch+" + "(convertView != null)" + position);

		}

		// Non-null when the row for this position is already a child of the list, as when the list
		// redraws a row in place.
		LinearLayout rl = getVisibleLineLayout(position);

		if (rl == null) {
			Log.d(TAG, "onTouch+" + "(convertView != null)" + "---rl==null" + position);
			tracker = (ImageView) convertView.findViewById(R.id.tracker);
			scrollview = (ObservableScrollView) convertView
					.findViewById(R.id.ScrollView_main);

			holder.testscroll = scrollview;
			holder.testTracker = tracker;

		} else {

			Log.d(TAG, "onTouch+" + "(convertView == null)" + "---rl!=null" + position);
			tracker = (ImageView) rl.findViewById(R.id.tracker);
			scrollview = (ObservableScrollView) rl
					.findViewById(R.id.ScrollView_main);

			holder.testscroll = scrollview;
			holder.testTracker = tracker;

		}
		// A fresh tracker is made on each call; it becomes the scroll view's tag below and is
		// passed to every thumbnail added here.
		scrolltracker trackerholder = new scrolltracker();
		trackerholder.track = tracker;

		// Saves the strip's current scroll offset into the Channel on every touch event, so a
		// redraw can restore it. Returning false lets the scroll view still handle the touch.
		View.OnTouchListener oTouchL = new View.OnTouchListener() {
			@Override
			@SuppressLint("ResourceAsColor")
			public boolean onTouch(View v, MotionEvent event) {

				Channel scrollItem = items.get(position);
				LinearLayout rl = getVisibleLineLayout(position);
				v.getFocusables(position);
				ObservableScrollView curScroView = (ObservableScrollView) rl
						.findViewById(R.id.ScrollView_main);
				View view = curScroView.getChildAt(curScroView
						.getChildCount() - 1);
				view.getRight();

				int x = curScroView.getScrollX();

				if (event.getAction() == MotionEvent.ACTION_UP) {

					Log.d(TAG, "event.getAction() == MotionEvent.ACTION_UP"
							+ x);
					scrollItem.scrollToAbsoluteX = x;

				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG, "event.getAction() == MotionEvent.ACTION_DOWN"
							+ x);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					curScroView.getWidth();

					scrollItem.scrollToAbsoluteX = x;

				}

				scrollItem.scrollToAbsoluteX = x;
				return false;
			}

		};

		// Forwards scroll changes together with the row position captured when this row was bound.
		ObservableScrollView.ScrollViewListener oScrollL = new ObservableScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView,
					int x, int y, int oldx, int oldy) {

				onScrollChangeTo(scrollView, x, y, oldx, oldy, position);
			}

		};

		scrollview.setOnTouchListener(oTouchL);
		scrollview.setScrollViewListener(oScrollL);

		setItemBgImage(type, holder.item_bg);
		setScrollImage(type, tracker);

		int lastScrollX = 0;

		Log.d(TAG, "lastScrollX" + lastScrollX + "--sjdkjfk" + position);

		int max = item.videos.size();

		// Thumbnails are cleared only when the row now shows a different title than before, so a
		// reused view does not keep another channel's images; with the same title they are kept
		// and not reloaded.
		if (rl != null) {
			holder.title = (TextView) rl.findViewById(R.id.textitem_main);
			if (videoTitle.equalsIgnoreCase(holder.title.getText().toString())) {
				holder.images = (LinearLayout) rl
						.findViewById(R.id.image_list_main);
			} else {
				holder.images = (LinearLayout) convertView
						.findViewById(R.id.image_list_main);

				if (!(holder.title.getText().toString()
						.equalsIgnoreCase(videoTitle)) && (max != 0)) {
					Log.d(TAG, "need clear");
					holder.images.removeAllViews();
				}
			}

		} else {

			holder.images = (LinearLayout) convertView
					.findViewById(R.id.image_list_main);

			if (!(holder.title.getText().toString().equalsIgnoreCase(videoTitle))
					&& (holder.images.getChildCount() != 0)) {
				Log.d(TAG, "need clear");
				holder.images.removeAllViews();
			}
		}

		Log.d(TAG, "holder.images.counts" + holder.images.getChildCount());

		holder.title.setText(videoTitle);
		holder.title.setEllipsize(TextUtils.TruncateAt.END);
		holder.title.setSingleLine(true);
		// A pending page load leaves loaded false, so the indicator stays visible until the
		// handler marks the row.
		if (item.loaded) {

			holder.downloading.setVisibility(View.GONE);

		} else {
			holder.downloading.setVisibility(View.VISIBLE);

		}

		// curshowpage is the number of pages already added, and llayoutNums is how many thumbnails
		// those pages cover: 2 pages of 10 cover 20.
		int curpage = item.curshowpage;
		int llayoutNums = curpage * Globals.PAGE_SIZE;
		int carryNums = holder.images.getChildCount();

		// With no videos the strip is hidden and the thumb spans the parent width. scrollviewSize
		// 0 stops onScrollChangeTo from moving the thumb.
		if (max == 0) {

			holder.images.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.setMargins(0, 0, 0, 0);
			tracker.setLayoutParams(lp);
			tracker.invalidate();
			trackerholder.scrollviewSize = 0;
			scrollview.setTag(trackerholder);

		} else if (carryNums < max && rl != null) {
			// A visible row with fewer thumbnails than videos only needs the missing ones
			// appended, starting at page curpage.
			updateItemImageView(position, curpage, item.videos);
			Log.d(TAG, "mMainListAdapter-carryNums<max---ksdjfkdjs");
		} else {
			Log.d(TAG, "onTouch+" + "else");

			// Otherwise the current page, thumbnails curpage × PAGE_SIZE up to (curpage + 1) ×
			// PAGE_SIZE, is rebuilt, and the thumb is sized and placed from the saved scroll
			// offset.
			holder.images.setVisibility(View.VISIBLE);
			int pagesize = Globals.PAGE_SIZE;
			int starnum = curpage * pagesize;
			int endnum = (curpage + 1) * pagesize;

			int scropage = curpage;

			if (curpage <= 1) {
				int i = max > Globals.PAGE_SIZE ? Globals.PAGE_SIZE : max;
				scrowidth = calScrollbarThumbWidth(curpage, mContext, i);

			}

			if (endnum <= max) {
				scropage = scropage + 1;
				scrowidth = calScrollbarThumbWidth(scropage, mContext, max);
				Log.d(TAG, "int x, int y" + "scrowidth" + scrowidth);
			}

			// This last width is the one used: it covers scropage pages and all max videos, where
			// scropage is one more than curpage when the next page is full.
			scrowidth = calScrollbarThumbWidth(scropage, mContext, max);
			trackerholder.scrollwidth = scrowidth;
			// Counts thumbnails up to the end of the current page, capped at the number of videos.
			trackerholder.scrollviewSize = endnum < max ? endnum : max;
			Log.d(TAG, "scrollview.setScrollX" + scrowidth);
			int lastX = calScrollToX(scrollview, item.scrollToAbsoluteX,
					trackerholder.scrollwidth);
			trackerholder.scrolllastX = lastX;
			scrollview.setTag(trackerholder);
			// When the last page is partial and every video is already shown, the view is returned
			// as is, before the thumb's layout params are replaced.
			if ((max % pagesize != 0) && (carryNums == max)) {
				Log.d(TAG, "onTouch+" + "(max % pagesize != 0) && (carryNums == max)");
				return convertView;

			}

			// Children past the start of the current page are removed so the loop below rebuilds
			// that page: with curpage 1, page size 10 and 15 children, 5 are removed from index
			// 10.
			if (carryNums > starnum) {
				Log.d(TAG, "onTouch+" + "(carryNums > starnum)");
				try {
					holder.images.removeViews(starnum, carryNums - starnum);
				} catch (Exception e) {
					Log.e(TAG, "the adapter remove child error"
							+ videoTitle);
				}
				carryNums = holder.images.getChildCount();
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					scrowidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.setMargins(lastX, 0, 0, 0);
			tracker.setLayoutParams(lp);
			tracker.invalidate();

			// Adds thumbnails from the current child count up to the end of the page, when more
			// videos exist beyond the shown pages or the strip is short of them.
			if (llayoutNums < max || carryNums < llayoutNums) {

				int i = carryNums;
				for (; i < endnum; i++) {
					try {
						if (i < max) {
							holder.images.addView(
									getImageView(item.videos.get(i), type,
											trackerholder), i);
						} else {
							// When the videos run out before the page ends, the strip is laid out
							// again and focus moves to the thumbnail saved in focusChild, capped
							// at the last one, so the strip keeps its place. The row is then
							// returned without advancing curshowpage.
							scrollview.forceLayout();
							scrollview.requestLayout();
							int imagecount = holder.images.getChildCount();
							int movetoindex = item.focusChild;
							if (movetoindex >= imagecount) {
								movetoindex = imagecount - 1;
							}
							Log.d(TAG, "movetoindex" + movetoindex
									+ "child_widthPx" + child_widthPx);

							scrollview.requestChildFocus(holder.images,
									holder.images.getChildAt(movetoindex));
							holder.images.invalidate();
							return convertView;
						}

					} catch (Exception e) {

						Log.e(TAG, "Error adding video row", e);
						e.printStackTrace();
						return convertView;
					}
				}
				// Only a completed full page gets here: the saved offset is restored and
				// curshowpage counts the new page.
				scrollview.requestLayout();
				scrollview.scrollTo(item.scrollToAbsoluteX, 0);
				scrollview.invalidate();
				item.curshowpage++;
			}
		}
		scrollview.clearFocus();
		return convertView;
	}

	/**
	 * Acts only when every held video is already shown, that is when curshowpage × PAGE_SIZE ≥
	 * videos.size(). For types other than Popular Games the total compared against is
	 * videos.size() itself, so only Popular Games rows take the local branch below. Other rows
	 * fetch from the network while they hold fewer than totalCounts videos.
	 */
	private void reachEndToDownNextPage(final Channel scrollItem, final int position) {

		String scrollTitle = scrollItem.channelName;
		int perpagesize = Globals.PAGE_SIZE;
		int curnums = (scrollItem.curshowpage) * Globals.PAGE_SIZE;

		int vidAllNums = 0;

		// A Popular Games row with totalCounts 0 has nothing more to show.
		if (scrollTitle.equalsIgnoreCase("Popular Games")) {
			if (scrollItem.totalCounts == 0) {
				return;
			} else {
				vidAllNums = scrollItem.game_all_mainvideos.size();
			}
		} else {
			vidAllNums = scrollItem.videos.size();
		}
		int vidnums = scrollItem.videos.size();
		if (curnums >= vidnums) {

			// Example: a Popular Games row with curshowpage 1, page size 10 and 10 of 25 videos
			// held. curnums 10 is not below 10 but is below 25, so perNums is 15, capped to 10,
			// and entries 10 to 19 are copied into videos.
			if (curnums < vidAllNums) {
				Log.d(TAG, "onTouch+" + "curnums" + curnums + "vidnums"
						+ vidnums + "vidAllNums" + vidAllNums);
				int perNums = Globals.PAGE_SIZE;

				// Popular Games counts what remains from the videos held, since its rows copy from
				// the full list; other rows subtract the shown count.
				if (scrollTitle.equalsIgnoreCase("Popular Games")) {
					perNums = vidAllNums - vidnums;
				} else {
					perNums = vidAllNums - curnums;
				}

				if (perNums < perpagesize) {
					perpagesize = perNums;
				}
				if (perNums != 0) {
					updateDownVarValue(scrollItem, false);
					updateDownIcon(position, true);
					for (int i = 0; i < perpagesize; i++) {
						if (scrollTitle.equalsIgnoreCase("Popular Games")) {

							scrollItem.videos.add(scrollItem.game_all_mainvideos
									.get(vidnums + i));
						}
					}

					// Passing curshowpage + 1 makes the message's start page equal to curshowpage,
					// so updateItemImageView appends from the first unshown index, 10 in the
					// example above.
					final int curPageIndex = scrollItem.curshowpage + 1;
					final int success = SUCCESS_GET_VIDEOS;

					// The success message is posted a second later, while the loading icon
					// shows; the thread that delivered the scroll callback goes on meanwhile.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							updateDownNextPageState(curPageIndex, position, scrollItem,
									success);
						}
					}, 1000);
					return;
				} else {
					Log.d(TAG, "onTouch+" + "return true;");
					return;
				}

			} else if (scrollItem.videos.size() < scrollItem.totalCounts) {
				// Network fetch: the indicator shows on every end-of-strip callback, but a loader
				// starts only when pageDowned shows that none is running.
				Log.d(TAG, "onTouch+" + "Adapter_RowDataDownLoader");
				updateDownIcon(position, true);
				if (pageDowned) {
					Log.d(TAG, "onTouch+" + "Adapter_RowDataDownLoader" + position
							+ scrollItem.loaded);

					updateDownVarValue(scrollItem, false);
					// One-based page to request: with 20 videos held and a page size of 10, this
					// is page 3.
					int downpageindex = vidnums / Globals.PAGE_SIZE + 1;
					cleanUpExistingThread();
					Adapter_RowDataDownLoader = new RowOtherDataDownLoader(
							position, downpageindex);
					Adapter_RowDataDownLoader.start();
					pageDowned = false;
				}

			}
		}

	}

	/**
	 * Interrupts the previous loader if it is still running and drops the reference; a thread that
	 * has already finished is left in place and replaced by the caller.
	 */
	protected void cleanUpExistingThread() {
		if (Adapter_RowDataDownLoader != null
				&& Adapter_RowDataDownLoader.isAlive()) {
			try {
				Adapter_RowDataDownLoader.interrupt();
				Adapter_RowDataDownLoader = null;
			} catch (Exception e) {
				Log.w(TAG, "Error interrupting a thread");
			}
		}
		return;
	}

	/**
	 * Packs the result into a message for mHandler: the result code, the row position, the Channel
	 * and the zero-based start page. Sending a message instead of calling the update directly runs
	 * the update on the handler's thread, whichever thread calls this method.
	 */
	private void updateDownNextPageState(int curPageIndex, int row_Index,
			Channel chan, int success) {
		Message msg = new Message();
		msg.what = success;
		// Start adding video to the views where curpageindex is 1 base
		msg.arg2 = curPageIndex - 1;
		// A page index of 0 would give −1, so the start page is clamped to 0.
		if (msg.arg2 < 0) {
			msg.arg2 = 0;
		}
		msg.arg1 = row_Index;
		msg.obj = chan;
		mHandler.sendMessage(msg);

	}

	/**
	 * Background loader for one page of one row's videos. It parses the page through
	 * HomePageVideosHandler and XmlParser off the UI thread, then hands the list and the result to
	 * mHandler. Each instance handles one row and one one-based page.
	 */
	public class RowOtherDataDownLoader extends Thread {
		private Integer row_Index;
		int curPageIndex;
		int totalPage;

		public RowOtherDataDownLoader(int rowIndex, int curPageIndex) {
			row_Index = rowIndex;
			this.curPageIndex = curPageIndex;

		}

		@Override
		public void run() {
			final Channel channel = items.get(row_Index);
			try {

				ArrayList<Video> vidtemp = new ArrayList<Video>();
				String item = channel.channelName;
				vidtemp.clear();
				HomePageVideosHandler hpVideoHandler;

				String type = channel.channelType;
				hpVideoHandler = new HomePageVideosHandler(item, type,
						curPageIndex, Globals.PAGE_SIZE);

				// The network and parse step; any exception from it ends in the catch block below.
				vidtemp = XmlParser.parseSAX(hpVideoHandler);
				final ArrayList<Video> page = vidtemp;
				// The page joins the row's list on the UI thread, which reads the list, before the
				// success message below is handled there.
				mHandler.post(new Runnable() {
					public void run() {
						// Adds the page only if the list still holds exactly the pages before it.
						// Fetching page 3 with page size 10 needs 20 videos, since 20 / 10 = 2 = 3
						// − 1; a second delivery finds 30 and is dropped.
						if(((channel.videos.size())/Globals.PAGE_SIZE == curPageIndex-1))   //used to double check dup;
						{

							channel.videos.addAll(page);
						}
					}
				});
				updateDownNextPageState(curPageIndex, row_Index, channel,
						SUCCESS_GET_VIDEOS);
				// Reset here, on the loader thread, so the next end-of-strip scroll can start
				// another fetch.
				pageDowned = true;

			} catch (Exception e) {

				// A failure sends FAIL_GET_VIDEOS, so the handler hides the indicator and leaves
				// the videos as they were.
				Log.w(TAG, "Error parsing video xml or network error connect");
				e.printStackTrace();
				updateDownNextPageState(curPageIndex, row_Index, channel,
						FAIL_GET_VIDEOS);
				pageDowned = true;
			}
		}
	}

	/**
	 * Builds the same cell as getItemImageView, but also tags the thumbnail image with the row's
	 * scrolltracker so onImageDownloadComplete can restore the scrollbar thumb.
	 */
	public View getImageView(Video item, String itemtype, scrolltracker scrolltag) throws NullPointerException {
		// get thumbnail url

		String thumbnailUrl = item.getThumbNailUrl(mContext, forhomethumbimage); 
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout videoLayout = (RelativeLayout) li.inflate(
				R.layout.imagesrow, null);
		DownloadedImageView imageThumb = (DownloadedImageView) videoLayout
				.findViewById(R.id.image_row);
		TextView video_des = (TextView) videoLayout
				.findViewById(R.id.video_des);
		ImageView imagego = (ImageView) videoLayout.findViewById(R.id.image_go);

		if (item.contentTitle != null) {
			video_des.setText(item.contentTitle);

		}
		if (itemtype.equalsIgnoreCase("gameId")
				|| itemtype.equalsIgnoreCase("Popular Games")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_yellow);
		} else if (itemtype.equalsIgnoreCase("Latest Walkthroughs")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_blue);
		} else if (itemtype.equalsIgnoreCase("platform")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_green);
		} else if (itemtype.equalsIgnoreCase("genre")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_orange);
		} else if (itemtype.equalsIgnoreCase("publisher")) {
			imagego.setImageResource(R.drawable.gf_thumb_arrow_purple);
		}

		imageThumb.setTag(scrolltag);

		if (thumbnailUrl != null) {
			imageThumb.download(thumbnailUrl, 0,
					MainScreenListAdapter.this);
		}
		videoLayout.setTag(R.id.tag_video_item, item);
		return videoLayout;
	}

	/**
	 * Counts from items because the list was never given to ArrayAdapter.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Every row reports itself as disabled, so the list does not treat rows as clickable or
	 * selectable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Called by the image downloader for each thumbnail, and failed downloads get the
	 * missing_default picture. The thumb's width and left margin are then reapplied from the
	 * tracker tag. A later layout pass places the thumb by its layout params, which would drop an
	 * offset set through View.layout in onScrollChangeTo.
	 */
	@Override
	public void onImageDownloadComplete(ImageView v, boolean success) {
		if (!success) {
			v.setImageResource(R.drawable.missing_default);
		}

		scrolltracker scolltrack = (scrolltracker) v.getTag();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				scolltrack.scrollwidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.setMargins(scolltrack.scrolllastX, 0, 0, 0);
		Log.d(TAG, "int x, int y" + "onImageDownloadComplete"
				+ "--lastX--" + scolltrack.scrolllastX + "metrics.width"
				+ metrics.widthPixels);
		scolltrack.track.setLayoutParams(lp);
		scolltrack.track.invalidate();
	}

	/**
	 * Must be called before the list shows any row, because getVisibleLineLayout reads this
	 * ListView on every getView call and every update.
	 */
	public void setListView(ListView mainList) {
		this.listView = mainList;
	}

}
