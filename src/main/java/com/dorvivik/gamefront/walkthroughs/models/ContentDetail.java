/*
 * Bundles one main video with its related videos and a web page URL.
 */
package com.dorvivik.gamefront.walkthroughs.models;

import java.util.ArrayList;

public class ContentDetail
{    
	public Video mainVideo;
	public ArrayList<Video> relatedVideos;
	public String webPageUrl;
}
