// Stand-in for the AdWhirl mediation layout (not served by any registry; an ad service is not
// rebuilt): a plain view that names the ad it stands for.
package com.adwhirl;

import android.app.Activity;
import android.widget.TextView;

public class AdWhirlLayout extends TextView {
    public final String key;

    public AdWhirlLayout(Activity context, String key) {
        super(context);
        this.key = key;
        setText("AdWhirl ad");
    }
}
