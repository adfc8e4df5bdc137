/*
 * Adds fixed event category names for games, video, search and personalization on top of the
 * shared analytics tracker.
 */
package com.dorvivik.gamefront.walkthroughs.helpers;

public class Tracker extends com.dorvivik.common.analytics.Tracker {
    public static final String CATEGORY_GAME = "Game";
    public static final String CATEGORY_VIDEO = "Video";
    public static final String CATEGORY_SEARCH = "Search";
    public static final String CATEGORY_ORGANIZE = "Personalize";
}
