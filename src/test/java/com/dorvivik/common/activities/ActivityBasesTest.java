/*
 * Checks that each splash-based activity base (fragment, preference and side drawer) shows its
 * splash view first, then swaps in the content layout and forwards the deferred create, start and
 * resume hooks to the subclass. Each nested screen registers a Recorder in its constructor, so
 * every lifecycle callback and content hook lands in the static calls list that the assertions
 * read. setUp resets the splash state and clears that list before each test, and AppHost.runUntil
 * pumps the app until the splash or an animation ends.
 */
package com.dorvivik.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dorvivik.common.activities.lifecycle.ActivityLifecycleListener;
import com.dorvivik.common.activities.splash.SplashActivityWorker;
import com.dorvivik.common.activities.splash.SplashFragmentActivity;
import com.dorvivik.common.activities.splash.SplashPreferenceActivity;
import com.dorvivik.common.activities.splash.SplashSideDrawerActivity;
import com.dorvivik.common.util.PersistentData;
import com.dorvivik.gamefront.walkthroughs.AppHost;
import com.dorvivik.gamefront.walkthroughs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The library's activity bases, each used by a short subclass with a content layout of the app. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBasesTest {

    /** The lifecycle callbacks a base hands to its listeners, in order. */
    static final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * Appends one fixed name per lifecycle callback to the shared list. The list is static because
     * Robolectric builds the activity and its listener itself, so the test holds no reference to
     * either.
     */
    static class Recorder implements ActivityLifecycleListener {
        public void onCreate(Activity activity, Bundle savedInstanceState) { calls.add("create"); }
        public void onStart(Activity activity) { calls.add("start"); }
        public void onRestart(Activity activity) { calls.add("restart"); }
        public void onPause(Activity activity) { calls.add("pause"); }
        public void onResume(Activity activity) { calls.add("resume"); }
        public void onStop(Activity activity) { calls.add("stop"); }
        public void onDestroy(Activity activity) { calls.add("destroy"); }
    }

    /**
     * Needs a public no-argument constructor because Robolectric.buildActivity creates it by
     * reflection. The listener is added in the constructor so that it is in place before onCreate
     * runs and the first recorded call is "create".
     */
    public static class FragmentScreen extends SplashFragmentActivity {
        public FragmentScreen() {
            super(true, R.layout.main, false);
            addLifecycleListener(new Recorder());
        }
        public void onCreateAfterSplashShown(Bundle savedInstanceState) { calls.add("content"); }
        public void onStartAfterSplashShown() { calls.add("content start"); }
        public void onResumeAfterSplashShown() { calls.add("content resume"); }
    }

    public static class PreferenceScreen extends SplashPreferenceActivity {
        public PreferenceScreen() {
            super(true, R.layout.main, false);
            addLifecycleListener(new Recorder());
        }
        public void onCreateAfterSplashShown(Bundle savedInstanceState) { calls.add("content"); }
        public void onStartAfterSplashShown() { calls.add("content start"); }
        public void onResumeAfterSplashShown() { calls.add("content resume"); }
    }

    public static class DrawerScreen extends SplashSideDrawerActivity {
        public DrawerScreen() {
            // Takes two layouts: tabsetting_item supplies the drawer's views, such as name_tab,
            // and main supplies the content, such as listView_main. Both are looked up once the
            // splash ends.
            super(true, R.layout.tabsetting_item, R.layout.main, false);
            addLifecycleListener(new Recorder());
        }
        /**
         * The drawer base hands its content creation to the Ex variant of the hook, so that is the
         * one recorded as "content".
         */
        public void onCreateAfterSplashShownEx(Bundle savedInstanceState) { calls.add("content"); }
        public void onStartAfterSplashShown() { calls.add("content start"); }
        public void onResumeAfterSplashShown() { calls.add("content resume"); }
    }

    /**
     * Splash state outlives a single activity and calls is static, so both are reset to keep one
     * test's splash or callbacks from leaking into the next.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice();
        SplashActivityWorker.resetSplash();
        calls.clear();
    }

    /** Checks that the activity shows its splash first, then its content. */
    private static void splashThenContent(Activity activity, BooleanSupplier splashShown) throws Exception {
        // The splash must still be up when this runs. A caller that waited first would fail here.
        assertTrue(splashShown.getAsBoolean());
        assertNotNull(activity.findViewById(R.id.splash_screen));
        AppHost.runUntil("the splash ends", () -> !splashShown.getAsBoolean());
        assertNull(activity.findViewById(R.id.splash_screen));
        assertNotNull(activity.findViewById(R.id.listView_main));
        assertEquals("create", calls.get(0));
        // Only presence is checked for start and resume, while the content hooks below must appear
        // in exact order.
        assertTrue(calls.containsAll(Arrays.asList("start", "resume")));
        assertEquals(Arrays.asList("content", "content start", "content resume"), contentCalls());
    }

    /** The callbacks the splash hands to the content, in order. */
    private static List<String> contentCalls() {
        // Every content hook's name starts with "content" and no lifecycle name does, so this
        // prefix filter separates the two kinds of call.
        return calls.stream().filter(call -> call.startsWith("content")).collect(Collectors.toList());
    }

    @Test
    public void theFragmentBaseShowsItsSplashThenItsContent() throws Exception {
        FragmentScreen screen = AppHost.show(Robolectric.buildActivity(FragmentScreen.class)).get();
        splashThenContent(screen, screen::isSplashShown);
    }

    @Test
    public void anActivityPausedWhileItsSplashShowsIsStartedBehindItThenResumed() throws Exception {
        // show returns while the splash is still up, so the content has not been made yet.
        ActivityController<FragmentScreen> controller = AppHost.show(Robolectric.buildActivity(FragmentScreen.class));
        assertFalse(calls.contains("content"));
        controller.pause();
        // Even with the activity paused, the splash ending still creates and starts the content
        // behind it.
        AppHost.runUntil("the content is made", () -> calls.contains("content"));
        // No "content resume" yet: the content is resumed only when the activity itself resumes.
        assertEquals(Arrays.asList("content", "content start"), contentCalls());
        // Resuming brings the third content hook. The full splash-then-content check then passes
        // as it would for an uninterrupted start.
        splashThenContent(controller.resume().get(), controller.get()::isSplashShown);
    }

    /** The bases' action bar reads the user's stored credentials; the token is stored the same way. */
    @Test
    public void aStoredAuthTokenReadsBackAsStored() {
        Context app = RuntimeEnvironment.getApplication();
        // The token holds a slash and digits, so the round trip shows that it is stored and read
        // back unchanged.
        PersistentData.setAuthToken(app, "tok-42/bars");
        assertEquals("tok-42/bars", PersistentData.getAuthToken(app));
    }

    @Test
    public void thePreferenceBaseShowsItsSplashThenItsContent() throws Exception {
        PreferenceScreen screen = AppHost.show(Robolectric.buildActivity(PreferenceScreen.class)).get();
        splashThenContent(screen, screen::isSplashShown);
    }

    @Test
    public void theSideDrawerSlidesOpenAndClosedOnceTheSplashEnds() throws Exception {
        DrawerScreen screen = AppHost.show(Robolectric.buildActivity(DrawerScreen.class)).get();
        // The drawer stays disabled while the splash shows, so the test waits for that state
        // before checking the splash.
        AppHost.runUntil("the splash shows, the drawer shut", () -> !screen.isSideDrawerEnabled());
        splashThenContent(screen, screen::isSplashShown);
        assertTrue(screen.isSideDrawerEnabled());
        // The drawer's own views are found too.
        assertNotNull(screen.findViewById(R.id.name_tab));

        // Child 1 of the sliding menu is the content panel. Its X translation shows how far the
        // drawer has pushed it aside.
        View content = screen.getSlidingMenu().getChildAt(1);
        // The open offset is the menu width minus the sidedrawer_width_offset dimension. For
        // example, a 480px menu with a 60px offset moves the content 420px.
        int open = screen.getSlidingMenu().getWidth() - screen.getResources().getDimensionPixelSize(R.dimen.sidedrawer_width_offset);
        screen.toggleSideDrawerVisible();
        assertTrue(screen.isSideDrawerVisible());
        // Told of the opening, the activity hides the up indicator.
        assertFalse(screen.isDisplayHomeAsUp());
        // The slide is animated, so the check waits until the translation reaches the full open
        // offset instead of reading it at once.
        AppHost.runUntil("the content slides aside", () -> content.getTranslationX() == open);

        screen.setSideDrawerVisible(false);
        assertFalse(screen.isSideDrawerVisible());
        assertTrue(screen.isDisplayHomeAsUp());
        // Closing animates the content back to a translation of exactly 0.
        AppHost.runUntil("the content slides back", () -> content.getTranslationX() == 0);
    }
}
