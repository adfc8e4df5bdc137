/*
 * Holds one video's metadata and builds the URLs used to fetch its thumbnail and streams. The
 * one-argument source setter replaces the default stream URL, while the resolution setter fills a
 * resolution-keyed table whose key 0 stands for that default, and both append the token as a query
 * string. Readers ask for a resolution and fall back to the default, or list the table as two
 * parallel arrays. Thumbnail URLs are resized through Globals for the chosen screen, equality and
 * hashing use only id, title and description, and sorting runs newest first.
 */
package com.dorvivik.gamefront.walkthroughs.models;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.dorvivik.common.network.feed.CommonFeedItem;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * An enhanced data object representing a single video item. Additional fields
 * are added such as a list of the Tag objects and associated thumbnail images.
 * <br/> <br/> Note that the compareTo() method here is set to sort based on
 * descending publishedDate value.
 */

public class Video extends CommonFeedItem implements Comparable<Video> {

	/**
	 * Upper bounds in pixels for the pre-video thumbnail; each side is clamped on its own after
	 * the 16:9 fit.
	 */
	private static final int MAX_VIDEO_THUMBNAIL_WIDTH = 550;
    private static final int MAX_VIDEO_THUMBNAIL_HEIGHT = 309; 
	
	/**
	 * Screen selectors for getThumbNailUrl(Context, int); any other value returns the stored URL
	 * unsized.
	 */
	private static final int forHomeRelatedShow = 1;
	private static final int forVideoPreShow = 2;
	
	public Date publishedDate;
	private URL sourceVideo;
	public boolean GameType = false;
	public int fromSearchResult = 0;
    private URL gameboxartUrl;
    public String mainvideo_name;

	public String contentDescription;

	public String contentId;
	
	public String contentTitle;	
	public String siteUrl;
	public String submitter;
	public int runLength;
	public int commentCount;
	public int viewCount;	
	public int rating;			
    public String maturityRating;
    public String GameGenres;
    public String GameESRB;
    public String GamePlatforms;
    public String GamePublisher;	
    public String gameId;
    public String developer;
    public ArrayList<Tag> tagCollection;
    public int channelID;
    public ArrayList<Video> videos;
    public String channelName;
    public String videoType;
    public String avatar;
    public Video()
    {
    }
    
    /**
     * Returns null when no thumbnail URL is set. On the pre-video screen the largest 16:9 box that
     * fits the display is taken, then clamped: a 1080x1920 portrait display gives width 1080 and
     * height 1080*9/16 = 607, clamped to 550x309.
     */
    public String getThumbNailUrl(Context ctx,int forWhichScreen){  
		String tempThumNailUrlStr = thumbNailUrlStr;
		if(tempThumNailUrlStr != null){		//the url may be null
			switch(forWhichScreen){
			case forHomeRelatedShow:
				//at front page
				tempThumNailUrlStr = Globals.setThumbnailUrlSize(thumbNailUrlStr,Globals.ImageWidthPx,Globals.ImageHeightPx);
				break;
			case forVideoPreShow:
				//at pre-video page
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                int height, width;
                // Cross-multiplied aspect test with no division: true when the display is no wider
                // than 16:9, so width is the limiting side.
                if (dm.widthPixels * 9 <= dm.heightPixels * 16) {
                    width = dm.widthPixels;
                    height = width * 9 / 16;
                } else {
                    height = dm.heightPixels;
                    width = height * 16 / 9;
                }
                width = Math.min(width, MAX_VIDEO_THUMBNAIL_WIDTH);
                height = Math.min(height, MAX_VIDEO_THUMBNAIL_HEIGHT);
                tempThumNailUrlStr = Globals.setThumbnailUrlSize(tempThumNailUrlStr,width,height);
                break;
			}
		}
		return tempThumNailUrlStr;
	}
    
	/**
	 * Raw, unsized thumbnail URL; the Context overload resizes a local copy and never writes back
	 * here.
	 */
	private String thumbNailUrlStr;
	/**
	 * Maps a resolution key to a full stream URL; it is created only by the resolution setter, and
	 * key 0 holds the default URL.
	 */
	private SparseArray<String> sourceUrlsByResolution;
    private String sourceUrl;	//base source url.
    /**
     * When non-null, appended after a '?' to every URL stored by either setter.
     */
    private String token;
    
    /**
     * Replaces the default URL and ignores null or empty input. Once the table exists, the new URL
     * is also added under key 0 unless indexOfValue already finds it there.
     */
    public void setSourceUrl(String base) {
        if (base != null && base.length() > 0) {
            sourceUrl = token != null ? base + "?" + token : base;
            if (sourceUrlsByResolution != null && sourceUrlsByResolution.indexOfValue(sourceUrl) <  0) {
                sourceUrlsByResolution.append(0, sourceUrl);
            }
        }
    }
    
    /**
     * The first call seeds the new table with any existing default under key 0, so the default
     * still shows in the lists. An entry equal, ignoring case, to the default drops that key 0
     * copy: with default "a?t" and token "t", setSourceUrl("a", 720) leaves only {720: "a?t"}. The
     * default is filled in here only when it is still null.
     */
    public void setSourceUrl(String url, int resolution) {
        if (sourceUrlsByResolution == null) {
            sourceUrlsByResolution = new SparseArray<String>();
            if (sourceUrl != null) {
                sourceUrlsByResolution.append(0, sourceUrl);
            }
        }

        String finalUrl = token != null ? url + "?" + token : url ;
        if (sourceUrl != null && sourceUrl.equalsIgnoreCase(finalUrl)) {
        	sourceUrlsByResolution.remove(0);
        }
        
        sourceUrlsByResolution.append(resolution, finalUrl);
        if (sourceUrl == null)
            sourceUrl =finalUrl;
    }
    
    public String getSourceUrl() {
 		return sourceUrl;
    }
    
    /**
     * Falls back to the default URL when no table exists or the resolution has no entry, so it
     * returns null only while the default is null.
     */
    public String getSourceUrl(int resolution) {
    	String result = null;
    	if (sourceUrlsByResolution != null){
            result =sourceUrlsByResolution.get(resolution);
    	}
        if (result == null)
            result = sourceUrl;
  		
    	return result;
    }
    
    /**
     * Values come in ascending key order, matching getResolutions() index for index; the result is
     * null until the resolution setter has run.
     */
    public String[] getSourceUrlStrings() {
        if (sourceUrlsByResolution != null) {
            int len = sourceUrlsByResolution.size();
            String[] result = new String[len];
            for (int j = 0; j < len; j++)
                result[j] = sourceUrlsByResolution.valueAt(j).toString();
                                
            return result;
        }

        return null;
    }
    
    /**
     * Keys come in the same ascending order, so result[j] is the resolution of
     * getSourceUrlStrings()[j].
     */
    public int[] getResolutions() {
        if (sourceUrlsByResolution != null) {
            int len = sourceUrlsByResolution.size();
            int[] result = new int[len];
            for (int j = 0; j < len; j++)
            	result[j] = sourceUrlsByResolution.keyAt(j);
                                
            return result;
        }

        return null;
    }

    public void setThumbNailUrl(String str) {
        thumbNailUrlStr = str;
    }

    public String getThumbNailUrl() {
        return(thumbNailUrlStr);
    }
    
    /**
     * A string that the URL constructor rejects is swallowed, leaving the previous box-art URL
     * unchanged.
     */
    public void setGameBoxArtUrl(String gamethumbNailUrl) {
    	try{
    		gameboxartUrl = new URL(gamethumbNailUrl);
    	}catch(MalformedURLException localMalformedURLException){}	
    }
    
    public URL getGameBoxArtUrl(){    	
    	return gameboxartUrl;
    }

    @Override
    public int hashCode()
    {
        int hash = 1;

    	// Only the fields that equals compares, so equal videos hash alike.
    	hash = 31 * hash +  (contentDescription == null ? 0 : contentDescription.hashCode());
    	hash = 31 * hash +  (contentId == null ? 0 : contentId.hashCode());
    	hash = 31 * hash +  (contentTitle == null ? 0 : contentTitle.hashCode());

        return(hash);
    }

    /**
     * Compares contentId, contentTitle and contentDescription with null-safe checks, where two
     * nulls match but one null does not; every other field, publishedDate included, is ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean equal = true;

        if (this == obj)
		{
            return(true);
        }

        if (obj == null || getClass() != obj.getClass())
		{
            return(false);
        }

        Video that = (Video) obj;

        if (this.contentId != that.contentId && (this.contentId == null || !this.contentId.equals(that.contentId)) ||
            this.contentTitle != that.contentTitle && (this.contentTitle == null || !this.contentTitle.equals(that.contentTitle)) ||
            this.contentDescription != that.contentDescription && (this.contentDescription == null || !this.contentDescription.equals(that.contentDescription)))
		{
            equal = false;
        }

        return(equal);
    }

    /**
     * Sort method comparing two Video object instances.
     *
     * @param that the object to compare with
     *
     * @return 1 if compared object is null, otherwise a positive value if compared object has a newer published date,
     * 0 if the published dates are the same, a negative value if compared object has an older published date.
     */

    @Override
    public int compareTo(Video that)
    {
        // Example: if that was published later than this, the result is positive and this sorts
        // after it, so a sorted list runs newest first.
        return (that == null ? 1 : that.publishedDate.compareTo(this.publishedDate));
    }
}
