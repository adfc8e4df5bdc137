/*
 * Holds app-wide constants and helpers that size views from the screen. The sizing path starts
 * from the display width. getChildNumsPerpage divides that width by the fixed child width of
 * CHILDWIDTHDP converted to pixels. getScrollbarSizeBase then divides the width by that count and
 * stores the result in the static scrollbarwidth. PAGE_SIZE and scrollbarwidth are mutable
 * statics, so the last caller to write them decides what every other reader sees.
 */
package com.dorvivik.gamefront.walkthroughs.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.Utils;
import com.dorvivik.gamefront.walkthroughs.R;

public class Globals {
    
    /**
     * Default page size, which setPageSize raises to 15 on xlarge screens and never lowers again.
     */
    public static int PAGE_SIZE = 10;
    
    public static final int CHILDWIDTHDP = 105;
    public static final int VIDEOHEIGHT = 198;
    public static final int SCROLLBAR_HEIGHT = 6;
    /**
     * Starts at 150 and is overwritten by each getScrollbarSizeBase call.
     */
    public static  int scrollbarwidth = 150;
    public static  int ImageHeightPx =0;
    public static  int ImageWidthPx =0;
    
    public  static final String KEY_SOURCE_VIDEO = "sourcevideo";
    public  static final String KEY_SOURCE_VIDEO_RESOLUTIONS = "videoKeys";
    public  static final String KEY_SOURCE_VIDEO_PATHS = "videoValues";
    public  static final String KEY_THUMBNAIL_URL_SCALED = "thumbScaled";
    public static final int AD_LAYOUT_RES_ID = R.id.adLayout;

    public static final String TYPE_GAME = "gameId";
    public static final String TYPE_PLATFORM = "platform";
    public static final String TYPE_PUBLISHER = "publisher";
    public static final String TYPE_LATEST_WALKTHROUGH = "Latest Walkthroughs";
    public static final String TYPE_POPULAR_GAMES = "Popular Games";
    public static final String TYPE_GENRE = "genre";
    
    public static final boolean USE_EASY_TRACKER = true;
    
    /**
     * Masks out the size bits of screenLayout, so both large and xlarge qualify because their size
     * values rank at or above large. Any device whose build brand is exactly "nook" also counts as
     * a tablet, whatever its size.
     */
    public static boolean isTablet(Context context) {
        Class c = Globals.class;
        Configuration config = context.getResources().getConfiguration();
        int screenLayout =config.screenLayout;
        int LARGE_FACTOR_SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_LARGE; 
        Log.d(c,"isTablet: Screen int size: " + Integer.toString(screenLayout) + " De factor large size num: " + Integer.toString(LARGE_FACTOR_SCREENLAYOUT));
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= LARGE_FACTOR_SCREENLAYOUT
                || "nook".equals(Build.BRAND);
    }    
    /**
     * Unlike isTablet, this needs an exact match, so only the small size bucket returns true.
     * Normal, large, xlarge and undefined all return false.
     */
    public static boolean isSmallScreen(Context context) {
        Class c = Globals.class;
        Configuration config = context.getResources().getConfiguration();
        int screenLayout =config.screenLayout;
        int LARGE_FACTOR_SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_LARGE; 
        Log.d(c,"isTablet: Screen int size: " + Integer.toString(screenLayout) + " De factor large size num: " + Integer.toString(LARGE_FACTOR_SCREENLAYOUT));
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }    
    public static int getScrollbarSizeBase(Context context){
        Context mContext= context;
        DisplayMetrics screen=mContext.getResources().getDisplayMetrics();
        final int width_px=screen.widthPixels;
        final  int height_px=screen.heightPixels;
        final int childnumperpage=getChildNumsPerpage(mContext);
        // Gives one scrollbar segment per child that fits on a page. For example, 1080 px across
        // with 5 children gives 216 px.
        scrollbarwidth=width_px/childnumperpage;
        Utils.isLandscape(mContext);
        Log.d(Globals.class,"scrollbarwidth"+scrollbarwidth+"width_px"+width_px+"height_px"+height_px);
        return scrollbarwidth;
        
        
    }
    public static int getChildNumsPerpage (Context context){
        Context mContext= context;
        DisplayMetrics screen=mContext.getResources().getDisplayMetrics();
        final int width_px=screen.widthPixels;
        final  int height_px=screen.heightPixels;
        final float childwidth=Utils.dpToPixels(mContext,(float) CHILDWIDTHDP);
        Log.d(Globals.class,"childwidth"+childwidth);
        // Integer width over float child width divides in floating point before rounding. If
        // dpToPixels gives 210 px, then 1080 / 210 = 5.14 rounds to 5, and 1150 / 210 = 5.48 also
        // rounds to 5.
        final int childnumperpage=Math.round(width_px/childwidth);
        Log.d(Globals.class,"childnumperpage"+childnumperpage+"width_px"+width_px+"height_px"+height_px);

        return childnumperpage;
    }

    /**
     * Only break.com thumbnails on the media1 or media11 hosts are resized. A media1 host is first
     * moved to media11, and any other url comes back untouched. The url must not be null. For
     * example, media1.break.com/a/b.jpg with 120 and 90 becomes media11.break.com/a/b_120x90.jpg.
     */
    public static String setThumbnailUrlSize(String url, int width, int height) {
        if (url.contains("media1.break")) {
            url = url.replace("media1.break", "media11.break");
        }
        else if(!url.contains("media11.break")){
            return url;
        }
        
        String size = "_" + Integer.toString(width) + "x" + Integer.toString(height);
        // With no dot at all, lastIndexOf returns -1, which is also below the slash index, so the
        // size is appended at the end.
        int indexExt = url.lastIndexOf('.');
        // A dot before the last '/' is in the host or path, not an extension.
        if (indexExt < url.lastIndexOf('/')) {
            url = url + size; //without extension
        }
        else {
            url = url.substring(0, indexExt) + size + url.substring(indexExt);
        }
        return url;
    }
    /**
     * Only changes the value when the screen size type is xlarge, ignoring case, so on a smaller
     * screen PAGE_SIZE keeps whatever value it already held.
     */
    public static void setPageSize(Context ctx){
        if(Utils.getScreenSizeType(ctx).equalsIgnoreCase("xlarge"))
            PAGE_SIZE=15;
    }
}
