// Stand-in for the YouTube Android Player API's initialization result (not served by any
// registry).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        // Always false here, whereas the library reports SERVICE_MISSING as a user-recoverable
        // error.
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("YouTube is not available").create();
    }
}
