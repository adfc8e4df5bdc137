// Stand-in for the Google Ads view (not served by any registry; an ad service is not rebuilt): a
// plain view that names the DoubleClick ad it was asked to show.
package com.google.ads;

import android.app.Activity;
import android.widget.TextView;

public class GoogleAdView extends TextView {
    public GoogleAdView(Activity context) {
        super(context);
    }

    public void showAds(DoubleClickSpec spec) {
        setText("DoubleClick ad " + spec.keyname);
    }
}
