/*
 * Tracks device rotation through an OrientationEventListener and requests a fixed portrait or
 * landscape orientation on the hosting activity for each sensor reading. It also offers a static
 * check of the current configuration orientation.
 */
package com.dorvivik.gamefront.walkthroughs.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

public class ScreenOrientation {

    private Context context;
    private OrientationEventListener listener;
    
    /**
     * The context must be an Activity, because every reading casts it to one. Tracking starts as
     * soon as the object is built and runs until stopTracking.
     */
    private ScreenOrientation(Context context) {
        this.context = context;
        
        listener = new OrientationEventListener(context)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                
                Activity activity = (Activity)ScreenOrientation.this.context;
                // A reading of exactly 90 or 270 degrees requests portrait, and every other known
                // angle, such as 0 or 91, requests landscape.
                if (orientation != 90 && orientation != 270) {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        };
        listener.enable();
    }
    
    public void stopTracking() {
        listener.disable();
        listener = null;
    }

    public static ScreenOrientation Rotate(Context context) {
        return null;
    }
    
    public static boolean isLandscape(Context context) {
        int screenOrientation = context.getResources().getConfiguration().orientation;

        return Configuration.ORIENTATION_LANDSCAPE == screenOrientation;
    }
}
