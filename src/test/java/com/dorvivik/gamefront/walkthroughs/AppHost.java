/*
 * Shared harness for the Robolectric tests: it prepares the simulated device, launches the app as
 * the launcher would, and advances the main looper in step with real time until a condition holds.
 * setUpDevice must run before any launch. launch and launchHome build on start and show, and
 * openFirstPopularGame takes the controller that launchHome returns. The class holds no state of
 * its own; what the tests share is Robolectric's main looper, the paused choreographer, the media
 * info provider and StubServer.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivik.common.activities.splash.SplashActivity;
import com.dorvivik.gamefront.walkthroughs.models.Channel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * The host the app runs on under Robolectric: the stand-in servers, the device's media set-up, and
 * the launcher that starts the app and lets time pass.
 */
public final class AppHost {

    /** Length every media file reports to the player. */
    public static final int MEDIA_DURATION_MS = 20000;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppHost() {
    }

    /**
     * Starts the stand-in servers, and sets up the device: frames at the display's rate and media
     * info for every data source of the player.
     */
    public static void setUpDevice() throws Exception {
        // Called from every test's setup method, so it runs once for each test.
        StubServer.ensureStarted();
        // Frames come at the display's rate as time passes, not all at once.
        ShadowChoreographer.setPaused(true);
        // Every data source reports a duration of MEDIA_DURATION_MS and a preparation delay of 0,
        // so players prepare at once and complete only once that much looper time has passed.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
    }

    /** Starts the activity the launcher intent resolves to, as the launcher does. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the app's own manifest, so the activity under test is
        // whatever the manifest declares as the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // The cast is unchecked, so a caller's type A is not verified here; a mismatch shows up
        // later as a ClassCastException.
        Class<A> activityClass = (Class<A>) Class.forName(launcher.activityInfo.name);
        return show(Robolectric.buildActivity(activityClass, intent));
    }

    /** Starts the app as the launcher does and runs until its splash has ended. */
    public static <A extends Activity> ActivityController<A> launch() throws Exception {
        ActivityController<A> controller = start();
        A activity = controller.get();
        // Casts to SplashActivity, so launch works only when the launcher activity extends it.
        runUntil("the splash ends", () -> !((SplashActivity) activity).isSplashShown());
        return controller;
    }

    /**
     * Creates and resumes the activity, and makes its window visible as the window manager does,
     * so that it is drawn.
     */
    public static <A extends Activity> ActivityController<A> show(ActivityController<A> controller) {
        // setup() creates, starts and resumes the activity and makes it visible.
        controller.setup();
        ((ViewRootImpl) controller.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Returns the same controller, so callers can chain get() onto it.
        return controller;
    }

    /** Starts the app and runs until every row of the home screen is filled. */
    public static ActivityController<MainActivity> launchHome() throws Exception {
        ActivityController<MainActivity> home = launch();
        // Polls the static MainActivity.channels, which must all be loaded; if the list is empty
        // the condition holds at once.
        runUntil("the home rows are filled", () -> {
            for (Channel row : MainActivity.channels) {
                if (!row.loaded) {
                    return false;
                }
            }
            return true;
        });
        return home;
    }

    /**
     * Taps the first game of the Popular Games row and shows the game's page it opens over the
     * home screen.
     */
    public static ActivityController<GameCDP> openFirstPopularGame(ActivityController<MainActivity> homeController) {
        MainActivity home = homeController.get();
        // The click only records the started intent; no activity is created here.
        homeRow(home, 1).getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GameCDP.class.getName(), intent.getComponent().getClassName());
        // The home screen is paused and stopped before the game screen is shown, as it would be
        // when covered.
        homeController.pause().stop();
        return show(Robolectric.buildActivity(GameCDP.class, intent));
    }

    /** The thumbnails shown in a row of the home screen. */
    public static LinearLayout homeRow(Activity home, int row) {
        ListView rows = (ListView) home.findViewById(R.id.listView_main);
        // ListView.getChildAt counts only the rows currently laid out, so the row asked for must
        // be on screen.
        return (LinearLayout) rows.getChildAt(row).findViewById(R.id.image_list_main);
    }

    /**
     * Runs the main looper, letting time pass as fast as it does for the test and frames be drawn,
     * until the condition holds.
     */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 30 s, after which the test fails and names what it was waiting
        // for.
        long end = System.currentTimeMillis() + 30000;
        long last = System.currentTimeMillis();
        do {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            // Sleeping lets real time pass, so work on other threads, such as StubServer's
            // responses, can progress between passes.
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Idles the looper for the wall time since the last pass, so looper time follows real
            // time: a 10 ms sleep plus 3 ms of work advances it by 13 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        } while (!condition.getAsBoolean());
        // A frame more, so that the screen shows what the condition saw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the given time pass at once on the main looper. */
    public static void runFor(Duration time) {
        // All tasks due within the time run at once, with no sleeping, so a 10 s jump takes no
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The device creates the surface of a shown SurfaceView. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks does not
        // disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The texts of the TextViews below a view, in layout order. */
    public static List<String> texts(View view) {
        // Walks the tree depth-first; a TextView's own children are not visited, and views of
        // other kinds give an empty list.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
