// Stand-in for the AdWhirl adapter settings (not served by any registry): the AdSense settings are
// only kept.
package com.adwhirl.adapters;

public class AdWhirlAdapter {
    public static String companyName, appName, channel, expandDirection;

    public static void setGoogleAdSenseCompanyName(String name) {
        companyName = name;
    }

    public static void setGoogleAdSenseAppName(String name) {
        appName = name;
    }

    public static void setGoogleAdSenseChannel(String name) {
        channel = name;
    }

    public static void setGoogleAdSenseExpandDirection(String direction) {
        expandDirection = direction;
    }
}
