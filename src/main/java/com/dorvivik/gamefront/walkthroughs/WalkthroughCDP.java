/*
 * Shows one walkthrough from the extras of its launching intent. onCreateAfterSplashShown reads
 * the bundle once into bundleData, builds the VideoWorker from either a resolution-to-URL table or
 * a single source URL, then fills in the details and the related list. The related videos come
 * from static lists held by GameCDP or MainActivity, so those must already be loaded when this
 * screen starts. Tapping a related row starts this same activity with a copied bundle rewritten
 * for the tapped video and finishes the current one, so the back stack keeps a single detail
 * screen. The lifecycle overrides pass each event on to the worker.
 */
package com.dorvivik.gamefront.walkthroughs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivik.common.util.Utils;
import com.dorvivik.common.view.DownloadedImageView;
import com.dorvivik.common.view.VideoWorker;
import com.dorvivik.gamefront.walkthroughs.base.BaseActivity;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;
import com.dorvivik.gamefront.walkthroughs.interfaces.IVideoClickHandler;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.util.ArrayList;

/**
 * Walkthrough detail screen: plays the video through a VideoWorker, shows its details, and lists
 * the related videos of the home row it came from, or of its game when fromGameRelated is 1.
 */
public class WalkthroughCDP extends BaseActivity implements IVideoClickHandler {

	private VideoWorker<WalkthroughCDP> videoWorker;
	/**
	 * The launching intent's extras; also the template copied when a related video opens a new
	 * screen.
	 */
	private Bundle bundleData;

	public WalkthroughCDP() {
		super(true, R.layout.cdp_walkthrough);
	}

	@Override
	public void onCreateAfterSplashShown(Bundle savedInstanceState) {
		super.onCreateAfterSplashShown(savedInstanceState);
		bundleData = getIntent().getExtras();
		// Requires the launching intent to carry extras: getExtras gives null otherwise, and this
		// call would throw.
		String title = bundleData.getString("title");

		// The details scroll away in landscape, where the video fills the screen.
		int[] hideInLandscape = { R.id.walkthrough_details };
		int[] resolutions = bundleData.getIntArray(Globals.KEY_SOURCE_VIDEO_RESOLUTIONS);
		if (resolutions != null) {
			String[] paths = bundleData.getStringArray(Globals.KEY_SOURCE_VIDEO_PATHS);
			SparseArray<String> urls = new SparseArray<String>();
			// The two arrays are parallel, so resolutions[i] is the resolution whose URL is
			// paths[i], e.g. {360, 720} maps 360 to the first path and 720 to the second; paths
			// must be at least as long.
			for (int i = 0; i < resolutions.length; i++) {
				urls.put(resolutions[i], paths[i]);
			}
			videoWorker = new VideoWorker<WalkthroughCDP>(this, urls, title, R.id.video_frame, hideInLandscape);
		} else {
			// Without a resolution table, the single KEY_SOURCE_VIDEO URL is played.
			videoWorker = new VideoWorker<WalkthroughCDP>(this, bundleData.getString(Globals.KEY_SOURCE_VIDEO),
					title, R.id.video_frame, hideInLandscape);
		}
		videoWorker.onCreate();
		videoWorker.setPreviewImage(bundleData.getString(Globals.KEY_THUMBNAIL_URL_SCALED));

		showDetails(title);
		showRelatedVideos();
		Tracker.trackEvent(Tracker.CATEGORY_VIDEO, "Video", title);
	}

	private void showDetails(String title) {
		((TextView) findViewById(R.id.walkthrough_title)).setText(title);
		String description = bundleData.getString("description");
		((TextView) findViewById(R.id.walkthrough_description)).setText(Utils.removeHtmlTags(description));

		StringBuilder info = new StringBuilder();
		// relatedTitle names the walkthrough's game only from a game's page or a home row of a game.
		if (isFromGame() || Globals.TYPE_GAME.equals(bundleData.getString("vid_type"))) {
			appendDetail(info, "Game", bundleData.getString("relatedTitle"));
		}
		appendDetail(info, "Platform", bundleData.getString("platform"));
		appendDetail(info, "Genre", bundleData.getString("genre"));
		appendDetail(info, "Publisher", bundleData.getString("publisher"));
		appendDetail(info, "ESRB", bundleData.getString("esrb"));
		appendDetail(info, "Submitted by", bundleData.getString("submitter"));
		// getInt gives 0 for a missing key, so Views then reads 0 rather than being left out.
		appendDetail(info, "Views", Integer.toString(bundleData.getInt("viewcount")));
		int runLength = bundleData.getInt("runlength");
		// Seconds become m:ss, e.g. 125 gives 2:05; a missing runlength shows 0:00.
		appendDetail(info, "Length", String.format("%d:%02d", runLength / 60, runLength % 60));
		((TextView) findViewById(R.id.walkthrough_info)).setText(info);
	}

	private static void appendDetail(StringBuilder info, String label, String value) {
		if (value != null && value.trim().length() > 0) {
			// A newline goes only between entries, so null or blank values leave no empty line.
			info.append(info.length() > 0 ? "\n" : "").append(label).append(": ").append(value.trim());
		}
	}

	/** Whether it was opened from a game's related strip rather than a home row. */
	private boolean isFromGame() {
		// A missing key reads as 0, which counts as opened from a home row.
		return bundleData.getInt("fromGameRelated") == 1;
	}

	/**
	 * The videos of the game when opened from a game's related strip, otherwise those of the home
	 * row it was opened from.
	 */
	private ArrayList<Video> getRelatedVideos() {
		if (isFromGame()) {
			// A static list shared with GameCDP; it must still be filled when this screen, or one
			// started from its related list, is created.
			return GameCDP.relatedVideos;
		}
		// cur_row indexes MainActivity.channels; a missing key gives row 0.
		return MainActivity.channels.get(bundleData.getInt("cur_row")).videos;
	}

	private void showRelatedVideos() {
		ArrayList<Video> related = getRelatedVideos();
		// Titled as the home screen titles the row: the two featured rows by their name alone.
		String relatedTitle = bundleData.getString("relatedTitle");
		// From a game's strip the row type is ignored, so the title there always uses the
		// related_videos_title format.
		String rowType = isFromGame() ? null : bundleData.getString("vid_type");
		((TextView) findViewById(R.id.related_title)).setText(Globals.TYPE_LATEST_WALKTHROUGH.equalsIgnoreCase(rowType)
				|| Globals.TYPE_POPULAR_GAMES.equalsIgnoreCase(rowType) ? relatedTitle
				: getString(R.string.related_videos_title, relatedTitle));
		LinearLayout list = (LinearLayout) findViewById(R.id.related_list);
		LayoutInflater inflater = getLayoutInflater();
		for (Video video : related) {
			View item = inflater.inflate(R.layout.imagesrow, list, false);
			((TextView) item.findViewById(R.id.video_des)).setText(video.contentTitle);
			((ImageView) item.findViewById(R.id.image_go)).setImageResource(R.drawable.gf_thumb_arrow_blue);
			// Rows with no thumbnail keep the layout's own image.
			String thumbnail = video.getThumbNailUrl(this, 1);
			if (thumbnail != null) {
				((DownloadedImageView) item.findViewById(R.id.image_row)).download(thumbnail);
			}
			// contentDetailClickHandler reads this tag back to know which video was tapped.
			item.setTag(R.id.tag_video_item, video);
			list.addView(item);
		}
	}

	/**
	 * Plays the tapped related video in a new WalkthroughCDP that keeps this one's row or game, in
	 * place of this one; the details are the tapped video's own, as a row may hold several games.
	 */
	@Override
	public void contentDetailClickHandler(View view) {
		Video video = (Video) view.getTag(R.id.tag_video_item);
		// The copy keeps the row or game keys (fromGameRelated, cur_row, vid_type, relatedTitle),
		// so the new screen shows the same related list.
		Bundle b = new Bundle(bundleData);
		b.remove(Globals.KEY_SOURCE_VIDEO);
		b.remove(Globals.KEY_SOURCE_VIDEO_RESOLUTIONS);
		// All three source keys are cleared before one form is written back; otherwise a
		// resolution table left from this video would win in onCreateAfterSplashShown over a new
		// video that has a single URL.
		b.remove(Globals.KEY_SOURCE_VIDEO_PATHS);
		b.putString("title", video.contentTitle);
		b.putString("description", video.contentDescription);
		b.putString("platform", video.GamePlatforms);
		b.putString("genre", video.GameGenres);
		b.putString("publisher", video.GamePublisher);
		b.putString("esrb", video.GameESRB);
		b.putString("submitter", video.submitter);
		b.putString("contentid", video.contentId);
		b.putInt("runlength", video.runLength);
		b.putInt("viewcount", video.viewCount);
		b.putInt("commentcount", video.commentCount);
		b.putInt("rating", video.rating);
		int[] resolutions = video.getResolutions();
		if (resolutions != null) {
			b.putIntArray(Globals.KEY_SOURCE_VIDEO_RESOLUTIONS, resolutions);
			b.putStringArray(Globals.KEY_SOURCE_VIDEO_PATHS, video.getSourceUrlStrings());
		} else {
			b.putString(Globals.KEY_SOURCE_VIDEO, video.getSourceUrl());
		}
		b.putString(Globals.KEY_THUMBNAIL_URL_SCALED, video.getThumbNailUrl(this, 2));

		startActivity(new Intent(this, WalkthroughCDP.class).putExtras(b));
		// Called right after startActivity so the slide applies to this transition; finish then
		// drops this screen, so Back goes past it.
		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		finish();
	}

	// The calls VideoWorker needs from its activity; the worker exists once the splash is shown.

	@Override
	public void onResumeAfterSplashShown() {
		super.onResumeAfterSplashShown();
		videoWorker.onResume();
	}

	@Override
	public void onPause() {
		if (videoWorker != null) {
			videoWorker.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (videoWorker != null) {
			videoWorker.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (videoWorker != null) {
			videoWorker.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (videoWorker != null) {
			// Reached only when the activity handles configuration changes itself; the worker is
			// told whether the screen is now landscape.
			videoWorker.screenRotated(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void finish() {
		if (videoWorker != null) {
			// Runs as soon as the screen starts closing, including the finish in
			// contentDetailClickHandler, before onDestroy reaches the worker.
			videoWorker.finish();
		}
		super.finish();
	}
}
