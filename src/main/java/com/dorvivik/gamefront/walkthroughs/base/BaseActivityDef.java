/*
 * Declares the single hook an activity uses to report a page view.
 */
package com.dorvivik.gamefront.walkthroughs.base;

public interface BaseActivityDef {

    public void onTrackPageView();

}
