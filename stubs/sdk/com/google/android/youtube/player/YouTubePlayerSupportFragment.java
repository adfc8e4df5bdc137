// Stand-in for the YouTube Android Player API's fragment (not served by any registry). There is no
// YouTube service on this host, so initialization always reports SERVICE_MISSING.
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The failure is reported at once, inside initialize; the library reports only after
        // trying to reach the YouTube service.
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
    }
}
