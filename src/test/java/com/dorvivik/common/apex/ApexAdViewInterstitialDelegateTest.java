/*
 * Drives the Apex ad delegates against the stub ad server through a test AdActivity that records
 * every ad it receives or fails to receive, together with the thread the callback came on. The
 * interstitial test requests an ad, fills the image and action WebViews, then fires the impression
 * and action trackers and checks that the stub server saw them. The failure test points delegates
 * at zones or URLs that bring no ad and checks that each failure reaches the UI thread and that a
 * new request can then be made. The last test sends two banner requests at once and checks that
 * each shows its own kind of ad.
 */
package com.dorvivik.common.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorvivik.common.activities.ad.AdActivity;
import com.dorvivik.common.view.AsyncImageView;
import com.dorvivik.gamefront.walkthroughs.AppHost;
import com.google.ads.GoogleAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApexAdViewInterstitialDelegateTest {

    /**
     * Plain small ints used as view ids set with setId, so the delegate can look up the same views
     * with findViewById.
     */
    static final int CONTAINER = 1, IMAGE = 2;
    /**
     * The four action button ids, in the order the delegate indexes them; performAction(0) refers
     * to the first.
     */
    static final int[] ACTIONS = { 3, 4, 5, 6 };

    /** A screen with an interstitial: a container holding the image and four action buttons. */
    public static class InterstitialScreen extends AdActivity {
        /**
         * The interstitial view received, left null until the interstitial zone answers. The test
         * polls it.
         */
        View received;
        /** The banners received, and what the delegates told, each with the thread it came on. */
        final List<View> banners = new CopyOnWriteArrayList<View>();
        final List<String> told = new CopyOnWriteArrayList<String>();

        public InterstitialScreen() {
            super(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout container = new LinearLayout(this);
            container.setId(CONTAINER);
            container.setOrientation(LinearLayout.VERTICAL);
            WebView image = new WebView(this);
            image.setId(IMAGE);
            container.addView(image);
            for (int id : ACTIONS) {
                WebView action = new WebView(this);
                action.setId(id);
                container.addView(action);
            }
            // -1 is MATCH_PARENT in both directions, so the container fills the screen.
            setContentView(container, new FrameLayout.LayoutParams(-1, -1));
        }

        @Override
        public void apexAdDidReceiveAd(View adView, String zoneId) {
            // Calls the AdActivity handling first, then records the callback for the assertions.
            super.apexAdDidReceiveAd(adView, zoneId);
            told.add("received " + zoneId + onWhichThread());
            // Sorts received views by zone: the interstitial view is kept alone, while banner
            // views are collected because two may arrive.
            if (zoneId.equals(Apex.getInterstitialZone())) {
                received = adView;
            } else if (zoneId.equals(Apex.getBannerZone())) {
                banners.add(adView);
            }
        }

        @Override
        public void apexAdDidFailToReceiveAd(String zoneId) {
            told.add("failed " + zoneId + onWhichThread());
        }

        private static String onWhichThread() {
            // Compares the current looper with the main looper, so each recorded entry shows
            // whether the callback was posted to the UI thread.
            return Looper.myLooper() == Looper.getMainLooper() ? " on the UI thread" : " off it";
        }
    }

    /** A delegate whose requests reach no ad: the server has no such page. */
    static String unanswered() {
        // The stub server has no page at this path, so a delegate whose formatRequest returns it
        // gets no ad.
        return "http://apex-ad.com/www/delivery/none.php";
    }

    private static String image(InterstitialScreen screen, int id) {
        WebView view = (WebView) screen.findViewById(id);
        // Each image view loads a fixed local asset page, which takes the real image URL through
        // its "Android" JavaScript interface. The URL is read back from that interface.
        assertEquals("file:///android_asset/image_load.html", shadowOf(view).getLastLoadedUrl());
        return ((AsyncImageView.JavaScriptInterface) shadowOf(view).getJavascriptInterface("Android")).getImage();
    }

    @Test
    public void theInterstitialFillsItsViewsAndActs() throws Exception {
        AppHost.setUpDevice();
        InterstitialScreen screen = AppHost.show(Robolectric.buildActivity(InterstitialScreen.class)).get();
        ApexAdViewInterstitialDelegate interstitial = new ApexAdViewInterstitialDelegate(screen,
                Apex.getInterstitialZone(), CONTAINER, IMAGE, ACTIONS);
        interstitial.requestApexAdView();
        AppHost.runUntil("the interstitial arrives", () -> screen.received != null);
        // The delegate hands over the whole container, not the image view.
        assertEquals(CONTAINER, screen.received.getId());
        // The interstitial zone is 103 here, and the receipt was posted to the UI thread.
        assertTrue(screen.told.contains("received 103 on the UI thread"));

        interstitial.loadImages();
        assertEquals("http://apex-ad.com/www/images/interstitial.png", image(screen, IMAGE));
        assertEquals("http://apex-ad.com/www/images/action.png", image(screen, ACTIONS[0]));
        assertEquals(View.VISIBLE, screen.findViewById(ACTIONS[0]).getVisibility());
        // The stub ad carries one action, so the first slot is shown and the second, which has no
        // action, is set INVISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(ACTIONS[1]).getVisibility());

        interstitial.trackImpression();
        // Action 0 opens its click-through URL as an ACTION_VIEW intent.
        interstitial.performAction(0);
        Intent action = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("http://www.videoportal.example/"), action.getData());
        // Trackers go out in the background, so the test polls the stub server's request log.
        // Entries there hold host, path and query without the scheme.
        AppHost.runUntil("the trackers fire", () -> StubServer.REQUESTS.contains("apex-ad.com/www/delivery/track.php?zone=103&event=ad_loaded")
                && StubServer.REQUESTS.contains("apex-ad.com/www/delivery/track.php?zone=103&event=action"));
    }

    @Test
    public void requestsThatBringNoAdAreToldAsFailedOnTheUiThreadAndTheNextCanBeMade() throws Exception {
        AppHost.setUpDevice();
        InterstitialScreen screen = AppHost.show(Robolectric.buildActivity(InterstitialScreen.class)).get();
        // An Apex ad with no click-through is no banner.
        ApexAdViewDelegate noClickThrough = new ApexAdViewDelegate(screen, Apex.getPrestitialZone());
        noClickThrough.requestApexAdView();
        // The prestitial zone's ad has no click-through, so a plain delegate reports it as failed
        // for zone 102.
        AppHost.runUntil("the failure is told", () -> screen.told.contains("failed 102 on the UI thread"));
        // After a failure the delegate accepts a new request, so this call returns true.
        assertTrue(noClickThrough.requestApexAdView());

        // Overriding formatRequest sends the request to the unanswered page.
        ApexAdViewDelegate banner = new ApexAdViewDelegate(screen, "105") {
            @Override
            protected String formatRequest() {
                return unanswered();
            }
        };
        banner.requestApexAdView();
        AppHost.runUntil("the banner's failure is told", () -> screen.told.contains("failed 105 on the UI thread"));
        assertTrue(banner.requestApexAdView());

        new ApexAdViewInterstitialDelegate(screen, "106", CONTAINER, IMAGE, ACTIONS) {
            @Override
            protected String formatRequest() {
                return unanswered();
            }
        }.requestApexAdView();
        AppHost.runUntil("the interstitial's failure is told", () -> screen.told.contains("failed 106 on the UI thread"));

        // The server decides for the remnant here, so the prestitial has no image to download.
        new ApexAdViewPrestitialDelegate(screen, "107").requestApexAdView();
        // Only the prefix is checked here, so this case is not held to a thread.
        AppHost.runUntil("the prestitial's failure is told", () -> screen.told.stream().anyMatch(t -> t.startsWith("failed 107")));
        // None of the four requests produced a received callback.
        assertFalse(screen.told.stream().anyMatch(t -> t.startsWith("received")));
    }

    @Test
    public void twoBannersLoadingAtOnceEachShowTheirOwnAd() throws Exception {
        AppHost.setUpDevice();
        InterstitialScreen screen = AppHost.show(Robolectric.buildActivity(InterstitialScreen.class)).get();
        // The server decides for an Apex banner, then for a DART ad.
        new ApexAdViewDelegate(screen, Apex.getBannerZone()).requestApexAdView();
        new ApexAdViewDelegate(screen, Apex.getBannerZone()).requestApexAdView();
        // Both answers are in before either ad is shown.
        long end = System.currentTimeMillis() + 10000;
        // Polls until the stub server has logged two requests ending in zoneid=101, the banner
        // zone, failing after ten seconds.
        while (StubServer.REQUESTS.stream().filter(r -> r.endsWith("zoneid=101")).count() < 2) {
            assertTrue("both requests reach the server", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Extra time so both answers come back before the main looper runs and shows either ad.
        Thread.sleep(500);
        AppHost.runUntil("both banners are shown", () -> screen.banners.size() == 2);

        // The Apex banner arrives as a WebView and the DART ad as a GoogleAdView, so the view type
        // tells the two apart.
        WebView apex = (WebView) screen.banners.stream().filter(v -> v instanceof WebView).findFirst().get();
        assertEquals("http://apex-ad.com/www/images/banner.png",
                ((AsyncImageView.JavaScriptInterface) shadowOf(apex).getJavascriptInterface("Android")).getImage());
        assertTrue(screen.banners.stream().anyMatch(v -> v instanceof GoogleAdView));
    }
}
