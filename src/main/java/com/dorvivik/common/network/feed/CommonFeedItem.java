/*
 * Mutable fields of one feed entry, filled by CommonFeedHandler, with setters that turn feed text
 * into URL and Date values.
 */
package com.dorvivik.common.network.feed;

import com.dorvivik.common.util.DateTime;
import com.dorvivik.common.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public abstract class CommonFeedItem {
    public String contentId;
    public String contentTitle;
    public Date publishedDate;
    public String submitter;
    public URL siteUrl;
    public URL thumbnailUrl;
    public int commentCount;
    public int viewCount;
    public int rating;
    public String contentDescription;
    public String maturityRating;
    public List<String> tags;

    /**
     * Returns null for a malformed URL string and logs the error, so the URL fields may be null
     * after parsing.
     */
    protected URL getUrl(String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException ex) {
            Log.e(getClass(), "set URL error: " + url, ex);
        }
        return result;
    }

    public void setThumbnailUrl(String url) {
        this.thumbnailUrl = getUrl(url);
    }

    public void setSiteUrl(String url) {
        siteUrl = getUrl(url);
    }

    /**
     * If the text cannot be parsed, the date falls back to the current time instead of null, so
     * publishedDate is never left unset by this setter.
     */
    public void setPublishedDate(String date) {
        try {
            this.publishedDate = DateTime.getDateFromString(date);
        } catch (ParseException e) {
            Log.e(getClass(), "Format date error: " + date, e);
            this.publishedDate = new Date();
        }
    }
}
