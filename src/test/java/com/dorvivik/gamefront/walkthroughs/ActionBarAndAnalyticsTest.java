/*
 * Checks the menus of the home and game screens, built with ActionBarSherlock, and the analytics
 * hits they record. Each test launches the app to a filled home screen through AppHost. Menu items
 * are reached by reflection into the activity's Sherlock instance, and hits are read from the
 * string lists Tracker.HITS and EasyTracker.HITS.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dorvivik.common.util.Log;
import com.dorvivik.view.TrackedShareActionProvider;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ActionBarAndAnalyticsTest {

    /**
     * The controller is kept so that openFirstPopularGame can pause and stop the home screen.
     */
    private ActivityController<MainActivity> homeController;
    private MainActivity home;

    @Before
    public void startApp() throws Exception {
        AppHost.setUpDevice();
        homeController = AppHost.launchHome();
        home = homeController.get();
    }

    /** The action bar's menu, as the app's code sees it. */
    private static com.actionbarsherlock.view.Menu menu(Activity activity) throws Exception {
        // Calls the non-public getSherlock method and reads its mMenu field, which the tests treat
        // as null until the menu has been made; they wait on menuOf before using the result.
        Method sherlock = SherlockActivity.class.getDeclaredMethod("getSherlock");
        sherlock.setAccessible(true);
        Object bar = sherlock.invoke(activity);
        // getClass() looks up the field on the concrete runtime class of the Sherlock object, not
        // on a declared type.
        Field menu = bar.getClass().getDeclaredField("mMenu");
        menu.setAccessible(true);
        return (com.actionbarsherlock.view.Menu) menu.get(bar);
    }

    /**
     * Wraps the checked reflection exceptions in an AssertionError, so that it can be called
     * inside a BooleanSupplier lambda, which cannot throw checked exceptions.
     */
    private static com.actionbarsherlock.view.Menu menuOf(Activity activity) {
        try {
            return menu(activity);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A hit must equal the whole recorded string, such as "event Menu/click/Search"; a partial
     * string does not match.
     */
    private static boolean hit(String hit) {
        return Tracker.HITS.contains(hit);
    }

    @Test
    public void theOverflowOpensOrganizeAndEachClickIsTracked() throws Exception {
        AppHost.runUntil("the menu is made", () -> menuOf(home) != null);
        com.actionbarsherlock.view.Menu menu = menu(home);
        assertTrue(menu.findItem(R.id.menu_search).getActionView() instanceof android.widget.SearchView);
        // A return of true means the activity handled the item; the next started activity must
        // then be the settings screen, and the overflow hit must have been recorded.
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.menu_settings)));
        assertEquals(SettingScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hit("event Personalize/Personalize My Page_overflow/"));
        // A single search selection must record two hits: the menu click and the search event.
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.menu_search)));
        assertTrue(hit("event Menu/click/Search"));
        assertTrue(hit("event Search/Click Search/"));
    }

    @Test
    public void homeUpLeadsBackToTheHomeScreen() throws Exception {
        GameCDP game = AppHost.openFirstPopularGame(homeController).get();
        assertTrue(game.isDisplayHomeAsUp());
        // android.R.id.home is the item of the up button; it must start the home screen again.
        shadowOf(game).clickMenuItem(android.R.id.home);
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The flag is tested as a bit, so other flags may also be set on the intent.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aGameIsSharedThroughItsShareItemAndTheChoiceTracked() throws Exception {
        GameCDP game = AppHost.openFirstPopularGame(homeController).get();
        // The share item is checked for visibility as well as for existence, so the provider is
        // read only once the menu has been prepared.
        AppHost.runUntil("the menu is prepared", () -> menuOf(game) != null
                && menuOf(game).findItem(R.id.menu_share).isVisible());
        TrackedShareActionProvider provider = (TrackedShareActionProvider) menu(game).findItem(R.id.menu_share)
                .getActionProvider();

        Intent shared = game.getActionBarHelper().getDefaultShareIntent();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("http://www.videosite.example", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Starfall Legion", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        // Assigning the provider to the listener type checks at compile time that it implements
        // the interface; it is then used as its own listener.
        ShareActionProvider.OnShareTargetSelectedListener listener = provider;
        // The target component is set on a copy of the shared intent, as a chosen share target
        // would be; the hit must name that choice.
        listener.onShareTargetSelected(provider, new Intent(shared).setComponent(
                new ComponentName("com.twitter.android", "com.twitter.android.PostActivity")));
        assertTrue(hit("event Menu/click/Share: Twitter"));
    }

    @Test
    public void pageViewsSessionsEventsAndExceptionsReachTheTrackers() throws Exception {
        // The session start must be recorded before the first page view of the home screen.
        assertTrue(Tracker.HITS.indexOf("session start") < Tracker.HITS.indexOf("view MainActivity"));
        assertTrue(com.google.android.apps.analytics.easytracking.EasyTracker.HITS.contains("var 1 App Version=1.0 scope 2"));
        assertTrue(com.google.android.apps.analytics.easytracking.EasyTracker.HITS.contains("page MainActivity"));

        // Logging an exception must record a hit that starts with the exception's simple class
        // name, followed by "(@" and the logging class; the text after the colon is not checked.
        Log.e(ActionBarAndAnalyticsTest.class, "failed", new IllegalStateException("broken"));
        assertTrue(Tracker.HITS.stream().anyMatch(h -> h.startsWith("exception IllegalStateException (@ActionBarAndAnalyticsTest:")));
    }
}
