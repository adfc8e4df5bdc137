/*
 * Holds one parsed ad's image and click-through URLs with its impression and click tracker URL
 * lists, and fires a request to each tracker in a list on demand.
 */
package com.dorvivik.common.apex;

import com.dorvivik.common.network.RemoteRequestDelegate;

import java.util.ArrayList;

public class ApexAsset {

	private String imageUrl;
	private String clickThroughUrl;
	
	private ArrayList<String> impressionTrackerUrls;
	private ArrayList<String> clickTrackerUrls;
	
	/**
	 * The lists are stored by reference, not copied.
	 */
	public ApexAsset(String image, String clickThrough, ArrayList<String> impressionTrackers, ArrayList<String> clickTrackers) {
		imageUrl = image;
		clickThroughUrl = clickThrough;
		impressionTrackerUrls = impressionTrackers;
		clickTrackerUrls = clickTrackers;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getClickThroughUrl() {
		return clickThroughUrl;
	}
	
	/**
	 * Sends one request per URL in list order; an empty list sends nothing.
	 */
	public void trackImpression() {
		for(int i = 0; i < impressionTrackerUrls.size(); i++) {
			RemoteRequestDelegate.makeRequestWithURLString(impressionTrackerUrls.get(i));
		}
	}
	
	public void trackClick() {
		for(int i = 0; i < clickTrackerUrls.size(); i++) {
			RemoteRequestDelegate.makeRequestWithURLString(clickTrackerUrls.get(i));
		}
	}
	
}
