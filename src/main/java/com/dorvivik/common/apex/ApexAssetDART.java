/*
 * DART form of ApexAsset that carries a creative ID, with empty image and click-through URLs.
 */
package com.dorvivik.common.apex;

import java.util.ArrayList;

public class ApexAssetDART extends ApexAsset {

	protected String creativeID;
	
	public ApexAssetDART(ArrayList<String> impressionTrackers, ArrayList<String> clickTrackers, String creativeID) {
		super("", "", impressionTrackers, clickTrackers);
		
		this.creativeID = creativeID;
	}
	
	public String getCreativeID() {
		return creativeID;
	}
	
}
