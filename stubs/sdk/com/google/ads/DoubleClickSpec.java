// Stand-in for the Google Ads DoubleClick request spec (not served by any registry).
package com.google.ads;

public class DoubleClickSpec {
    final String keyname;

    public DoubleClickSpec(String keyname) {
        this.keyname = keyname;
    }
}
