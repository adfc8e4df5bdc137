/*
 * Robolectric test of the walkthrough player, WalkthroughCDP, opened by tapping the first
 * thumbnail of the home screen's Latest row. A ShadowMediaPlayer create listener records each
 * MediaPlayer the screen makes in players, and playerState reads the state of the newest one. The
 * test creates the video surface and waits for playback. It then taps the surface to pause and
 * resume, and checks the intent that a related video starts.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughCDPTest {

    /**
     * The list is filled by the create listener while polling lambdas read it.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();

    private ShadowMediaPlayer.State playerState() {
        // This returns null before any player exists, so the waits keep polling instead of failing
        // on an empty list.
        return players.isEmpty() ? null : shadowOf(players.get(players.size() - 1)).getState();
    }

    @Test
    public void aTappedWalkthroughPlaysPausesResumesAndLeadsToItsRelatedVideos() throws Exception {
        AppHost.setUpDevice();
        // The listener is registered before launch so that no player created by the screen is
        // missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity home = AppHost.launchHome().get();

        AppHost.homeRow(home, 0).getChildAt(0).performClick();
        Intent watch = shadowOf(home).getNextStartedActivity();
        assertEquals(WalkthroughCDP.class.getName(), watch.getComponent().getClassName());
        WalkthroughCDP cdp = AppHost.show(Robolectric.buildActivity(WalkthroughCDP.class, watch)).get();
        assertEquals("Sunken Spire Walkthrough Part 1",
                ((TextView) cdp.findViewById(R.id.walkthrough_title)).getText().toString());
        // Opened from the Latest row, the related section takes that row's title.
        assertEquals("Latest Walkthroughs", ((TextView) cdp.findViewById(R.id.related_title)).getText().toString());
        // A walkthrough opened from the Latest row shows no "Game:" label in its info text.
        assertFalse(((TextView) cdp.findViewById(R.id.walkthrough_info)).getText().toString().contains("Game:"));

        SurfaceView surface = (SurfaceView) cdp.findViewById(R.id.video_surface);
        // Playback starts only once the surface exists, which createSurface provides.
        AppHost.createSurface(surface);
        AppHost.runUntil("the video plays", () -> playerState() == ShadowMediaPlayer.State.STARTED);
        // The player is fed the video URL of the tapped walkthrough's feed entry.
        assertEquals(DataSource.toDataSource("http://video1.videoportal.example/dnet/media/videos/5048_360.mp4"),
                shadowOf(players.get(players.size() - 1)).getDataSource());

        // Each tap on the surface toggles between paused and started.
        surface.performClick();
        AppHost.runUntil("the video pauses", () -> playerState() == ShadowMediaPlayer.State.PAUSED);
        surface.performClick();
        AppHost.runUntil("the video resumes", () -> playerState() == ShadowMediaPlayer.State.STARTED);

        LinearLayout related = (LinearLayout) cdp.findViewById(R.id.related_list);
        assertEquals(10, related.getChildCount());
        View second = related.getChildAt(1);
        second.performClick();
        Intent next = shadowOf(cdp).getNextStartedActivity();
        assertEquals(WalkthroughCDP.class.getName(), next.getComponent().getClassName());
        assertEquals("Pixel Pilots Walkthrough Part 2", next.getStringExtra("title"));
        // The platform extra carries the related video's platforms joined by a comma.
        assertEquals("Wii,PC", next.getStringExtra("platform"));
    }
}
