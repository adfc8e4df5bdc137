/*
 * Adapts the found videos to list rows, reusing a recycled row view when the list offers one.
 * Because rows are reused, every view is set on each call: the title, the joined details, and
 * either a box art download or the default image.
 */
package com.dorvivik.gamefront.walkthroughs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvivik.common.view.DownloadedImageView;
import com.dorvivik.gamefront.walkthroughs.R;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.util.ArrayList;

/**
 * Lists the games a search found: box art, name, and platform, genre and publisher. Each row
 * carries its Video in the tag_video_item tag, and a tap reaches the screen's
 * contentDetailClickHandler through the row layout's onClick.
 */
public class SearchResultAdapter extends ArrayAdapter<Video> {

	public SearchResultAdapter(Context context, ArrayList<Video> videos) {
		super(context, R.layout.search_result_item, videos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item, parent, false);
		}
		Video video = getItem(position);
		((TextView) convertView.findViewById(R.id.search_title)).setText(video.contentTitle);

		StringBuilder details = new StringBuilder();
		for (String detail : new String[] { video.GamePlatforms, video.GameGenres, video.GamePublisher }) {
			if (detail != null && detail.length() > 0) {
				// A space goes after each comma, e.g. "PC,Xbox" shows as "PC, Xbox"; empty fields
				// are left out without blank lines.
				details.append(details.length() > 0 ? "\n" : "").append(detail.replace(",", ", "));
			}
		}
		((TextView) convertView.findViewById(R.id.search_details)).setText(details);

		DownloadedImageView boxArt = (DownloadedImageView) convertView.findViewById(R.id.search_boxart);
		if (video.getGameBoxArtUrl() != null) {
			boxArt.download(video.getGameBoxArtUrl().toString());
		} else {
			// Set explicitly so a recycled row does not keep the previous game's box art.
			boxArt.setImageResource(R.drawable.boxart_default);
		}
		convertView.setTag(R.id.tag_video_item, video);
		return convertView;
	}
}
