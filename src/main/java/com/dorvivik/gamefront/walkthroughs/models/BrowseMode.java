package com.dorvivik.gamefront.walkthroughs.models;

/**
 * Holder only: the class has no state beyond the nested enum.
 */
public class BrowseMode {
    public static enum Browsemode{LATEST_WKTHS,POPGAMES,GAMEID,PLATFORM, PUBLISHER,GENRE};	// Mode to fetch contents.
}
