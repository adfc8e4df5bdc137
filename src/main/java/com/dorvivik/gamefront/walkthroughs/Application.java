package com.dorvivik.gamefront.walkthroughs;

import android.content.Context;

import com.dorvivik.common.BaseApplication;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;

/**
 * Custom application class.
 */
public class Application extends BaseApplication {

    public @Override void onCreate() {

        initializeApp(
            R.drawable.gf_icon,                 // Notification icon
            MainActivity.class,                 // Main activity
            8,                                  // Number of top videos to download
            0.3F,                               // Portrait background image height percentage of view
            true);                              // If we want to show the splash page

        super.onCreate();

        Context context = getApplicationContext();
        // Page size is set from the application context before any screen reads it.
        Globals.setPageSize(context);

        //The width in pixels will change depending on orientation
        //but the height is fixed as we only allow horizontal scrolling
        Globals.ImageWidthPx = getResources().getDimensionPixelSize(R.dimen.image_width);
        // Integer division rounds down, so an image 301 px wide gets a height of 602 / 3 = 200 px.
        Globals.ImageHeightPx = (Globals.ImageWidthPx * 2) / 3;     // 3:2 ratio
    }
}
