package com.dorvivik.gamefront.walkthroughs.models;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Mutable paging and scroll state for one channel; every field is public and filled in by callers.
 */
public class Channel {
	public String channelType;			// Identify the channeltype
	public String channelName;			// Name of the channel
	public ArrayList<Video> videos;		// Current videos in the channel
	public int viewCounts;
	public int totalCounts = 0;			// Total video count in the channel
	public int totalPages;				// Total pages in the channel
	public int curshowpage = 0;			// Current loaded Page
	public int numsPerPage;				// Video counts per page
	public int scrollToRelativeX;		
	public int scrollToAbsoluteX;
	public int focusChild;
	public ArrayList<Bitmap> bitmaps;
	public boolean loaded = false;	
	public ArrayList<Video> game_all_mainvideos;			
	public Channel(){
		
	}
	
	/**
	 * The viewCounts argument is stored in totalCounts, so the viewCounts field stays 0.
	 */
	public Channel(String type, String name, int viewCounts, ArrayList<Video> videos)
	{
		this.channelType = type;
		this.channelName = name;
		this.totalCounts = viewCounts;
		this.videos = videos;
	}
}
