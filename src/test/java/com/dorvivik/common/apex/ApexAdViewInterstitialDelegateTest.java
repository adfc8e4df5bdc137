package com.dorvivik.common.apex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorvivik.common.activities.ad.AdActivity;
import com.dorvivik.common.view.AsyncImageView;
import com.dorvivik.gamefront.walkthroughs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApexAdViewInterstitialDelegateTest {

    static final int CONTAINER = 1, IMAGE = 2;
    static final int[] ACTIONS = { 3, 4, 5, 6 };

    /** A screen with an interstitial: a container holding the image and four action buttons. */
    public static class InterstitialScreen extends AdActivity {
        View received;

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
            setContentView(container, new FrameLayout.LayoutParams(-1, -1));
        }

        @Override
        public void apexAdDidReceiveAd(View adView, String zoneId) {
            super.apexAdDidReceiveAd(adView, zoneId);
            if (zoneId.equals(Apex.getInterstitialZone())) {
                received = adView;
            }
        }
    }

    private static String image(InterstitialScreen screen, int id) {
        WebView view = (WebView) screen.findViewById(id);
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
        assertEquals(CONTAINER, screen.received.getId());

        interstitial.loadImages();
        assertEquals("http://apex-ad.com/www/images/interstitial.png", image(screen, IMAGE));
        assertEquals("http://apex-ad.com/www/images/action.png", image(screen, ACTIONS[0]));
        assertEquals(View.VISIBLE, screen.findViewById(ACTIONS[0]).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(ACTIONS[1]).getVisibility());

        interstitial.trackImpression();
        interstitial.performAction(0);
        Intent action = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("http://www.videoportal.example/"), action.getData());
        AppHost.runUntil("the trackers fire", () -> StubServer.REQUESTS.contains("apex-ad.com/www/delivery/track.php?zone=103&event=ad_loaded")
                && StubServer.REQUESTS.contains("apex-ad.com/www/delivery/track.php?zone=103&event=action"));
    }
}
