/*
 * Drives the app's three ad placements against StubServer: the home banner, the prestitial shown
 * during the splash, and the preroll before a walkthrough video. Each test launches or starts the
 * app through AppHost, advances the main looper until the expected view or player state appears,
 * then checks tracking requests by searching StubServer.REQUESTS for the tracking path with a zone
 * and an event. Media players are captured through a ShadowMediaPlayer create listener that
 * appends them in creation order, so the newest player is the last entry of the list.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.dorvivik.common.view.AsyncImageView;
import com.google.ads.GoogleAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Has no scheme, because requests are matched as substrings.
     */
    private static final String TRACK = "apex-ad.com/www/delivery/track.php?zone=";

    @Before
    public void setUpDevice() throws Exception {
        AppHost.setUpDevice();
    }

    private static boolean tracked(String zoneAndEvent) {
        // A substring match: "101&event=ad_loaded" matches any recorded request that contains the
        // tracking path followed by this text.
        return StubServer.REQUESTS.stream().anyMatch(r -> r.contains(TRACK + zoneAndEvent));
    }

    @Test
    public void theBannerShowsEachAdTheServerDecidesAsItRefreshes() throws Exception {
        MainActivity home = AppHost.launchHome().get();
        ViewGroup banner = (ViewGroup) home.findViewById(R.id.adLayout);
        Set<Class<?>> shown = new HashSet<Class<?>>();
        // Each poll looks at the banner's single child, then jumps 10 s ahead so that the banner
        // refreshes. The wait ends once three distinct kinds of ad have been seen.
        AppHost.runUntil("the banner has shown all three kinds of ad", () -> {
            if (banner.getChildCount() == 1) {
                View ad = banner.getChildAt(0);
                // The WebView is checked only the first time one appears, because shown.add
                // returns false for it afterwards.
                if (ad instanceof WebView && shown.add(WebView.class)) {
                    assertEquals("file:///android_asset/image_load.html", shadowOf((WebView) ad).getLastLoadedUrl());
                    assertEquals("http://apex-ad.com/www/images/banner.png", ((AsyncImageView.JavaScriptInterface)
                            shadowOf((WebView) ad).getJavascriptInterface("Android")).getImage());
                } else if (!(ad instanceof WebView)) {
                    // Other ads are recorded by their concrete class, so the two kinds of native
                    // ad count as separate entries.
                    shown.add(ad.getClass());
                }
            }
            AppHost.runFor(Duration.ofSeconds(10));
            return shown.size() == 3;
        });
        assertTrue(shown.contains(GoogleAdView.class));
        assertTrue(shown.contains(AdWhirlLayout.class));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(tracked("101&event=ad_loaded"));
    }

    @Test
    public void thePrestitialShowsDuringTheSplashWithItsCountdownThenEnds() throws Exception {
        // start() does not wait for the splash to end, so the prestitial can still be seen during
        // the splash.
        MainActivity home = AppHost.<MainActivity>start().get();
        View prestitial = home.findViewById(R.id.prestitial_frame);
        TextView countdown = (TextView) home.findViewById(R.id.prestitial_timer);
        AppHost.runUntil("the prestitial shows", () -> prestitial.getVisibility() == View.VISIBLE);
        // Waits for the timer to read exactly 3, so the countdown must update step by step while
        // time passes.
        AppHost.runUntil("the countdown passes 3", () -> countdown.getText().toString().equals("3"));
        // The request is recorded without its scheme, as a host and path.
        assertTrue(StubServer.REQUESTS.contains("apex-ad.com/www/images/prestitial.png"));
        assertTrue(home.isSplashShown());

        AppHost.runUntil("the splash ends", () -> !home.isSplashShown());
        // The prestitial's tracking request is expected only after the splash has ended.
        AppHost.runUntil("the prestitial's trackers fire", () -> tracked("102&event=ad_loaded"));
    }

    @Test
    public void aPrerollPlaysBeforeTheSecondWalkthroughAndItsButtonActs() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        // Every MediaPlayer the app creates is captured here; the waits read the list's last
        // entry.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity home = AppHost.launchHome().get();
        // The rules put one walkthrough between two prerolls.
        AppHost.homeRow(home, 0).getChildAt(0).performClick();
        // The click only records the intent; the walkthrough activity is built from that intent
        // and shown by hand.
        WalkthroughCDP first = AppHost.show(Robolectric.buildActivity(WalkthroughCDP.class,
                shadowOf(home).getNextStartedActivity())).get();
        // createSurface runs the surfaceCreated callbacks the screen registered; the wait below
        // expects playback to start after this.
        AppHost.createSurface((SurfaceView) first.findViewById(R.id.video_surface));
        AppHost.runUntil("the first walkthrough plays", () -> !players.isEmpty()
                && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource("http://video1.videoportal.example/dnet/media/videos/5048_360.mp4"),
                shadowOf(players.get(0)).getDataSource());

        ((ViewGroup) first.findViewById(R.id.related_list)).getChildAt(1).performClick();
        // The second walkthrough is opened from the related list of the first, so a preroll is
        // expected before it.
        WalkthroughCDP second = AppHost.show(Robolectric.buildActivity(WalkthroughCDP.class,
                shadowOf(first).getNextStartedActivity())).get();
        // The count before the surface exists marks which players are new.
        int before = players.size();
        AppHost.createSurface((SurfaceView) second.findViewById(R.id.video_surface));
        AppHost.runUntil("the preroll plays", () -> players.size() > before
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        // The newest player is taken as the preroll; its data source is checked next.
        MediaPlayer preroll = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("http://apex-ad.com/www/media/preroll.mp4"), shadowOf(preroll).getDataSource());

        ViewGroup buttons = (ViewGroup) second.findViewById(R.id.video_preroll_buttons_portrait);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Exactly one button is expected; its click must open the ad's link.
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        Intent action = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("http://www.videoportal.example/"), action.getData());
        AppHost.runUntil("the action is tracked", () -> tracked("104&event=action"));

        // Advances by the full MEDIA_DURATION_MS that every media file reports, so that the
        // preroll can finish.
        AppHost.runFor(Duration.ofMillis(AppHost.MEDIA_DURATION_MS));
        // The newest player must be another instance than the preroll, and its data source must be
        // the second walkthrough's video.
        AppHost.runUntil("the walkthrough plays after the preroll", () -> players.get(players.size() - 1) != preroll
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource("http://video1.videoportal.example/dnet/media/videos/5047_360.mp4"),
                shadowOf(players.get(players.size() - 1)).getDataSource());
        // All three preroll events must be tracked; each is looked up separately.
        AppHost.runUntil("the preroll's trackers fire", () -> tracked("104&event=start")
                && tracked("104&event=complete") && tracked("104&event=end"));
    }
}
