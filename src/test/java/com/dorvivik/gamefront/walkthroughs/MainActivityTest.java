/*
 * Robolectric tests of the home screen, MainActivity. Its rows come from the static list
 * MainActivity.channels and are shown in listView_main, followed by an Organize footer.
 * setUpDevice runs before each test, but each test calls startApp itself. This lets the last test
 * clear the channels and swap the AsyncTask executor before the activity launches.
 * StubServer.REQUESTS logs every request, so the tests can check which feeds were fetched and with
 * which page number.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.models.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity home;
    private ListView rows;

    @Before
    public void setUpDevice() throws Exception {
        AppHost.setUpDevice();
    }

    private void startApp() throws Exception {
        home = AppHost.launchHome().get();
        rows = (ListView) home.findViewById(R.id.listView_main);
    }

    private LinearLayout thumbnails(int row) {
        return AppHost.homeRow(home, row);
    }

    @Test
    public void startShowsTheSavedRowsFilledFromTheFeedThenOrganizeAndBanner() throws Exception {
        startApp();
        // The count of 3 is the two default rows plus the Organize footer.
        assertEquals(3, rows.getCount());
        assertEquals(Arrays.asList("Latest Walkthroughs", "Sunken Spire Walkthrough Part 1"),
                AppHost.texts(rows.getChildAt(0)).subList(0, 2));
        assertEquals(Arrays.asList("Popular Games", "Starfall Legion"), AppHost.texts(rows.getChildAt(1)).subList(0, 2));
        // Each row's first page holds 10 thumbnails, the value of Globals.PAGE_SIZE that the
        // finally block below restores.
        assertEquals(10, thumbnails(0).getChildCount());
        assertEquals(10, thumbnails(1).getChildCount());
        assertNotNull(rows.getChildAt(2).findViewById(R.id.organize_button));
        assertEquals(View.VISIBLE, home.findViewById(R.id.adLayout).getVisibility());
    }

    /** Scrolls a row to its right end, as a fling does. */
    private void scrollToEnd(int row) {
        View scroll = rows.getChildAt(row).findViewById(R.id.ScrollView_main);
        // Scrolling by the content width minus the viewport width reaches the right end, which is
        // what triggers paging.
        scroll.scrollTo(thumbnails(row).getWidth() - scroll.getWidth(), 0);
    }

    @Test
    public void scrollingTheLatestRowToItsEndLoadsItsNextPage() throws Exception {
        startApp();
        scrollToEnd(0);
        // 20 children means two pages of 10.
        AppHost.runUntil("page 2 is shown", () -> thumbnails(0).getChildCount() == 20);
        assertTrue(StubServer.REQUESTS.stream().anyMatch(r -> r.contains("GetVideos") && r.contains("pagenumber=2")));
        // Child 10 is the first item of page 2.
        assertEquals("Lost Lighthouse Walkthrough Part 2", ((TextView) thumbnails(0).getChildAt(10)
                .findViewById(R.id.video_des)).getText().toString());
    }

    @Test
    public void scrollingPopularGamesToItsEndShowsTheNextSliceOfAllGames() throws Exception {
        startApp();
        // This snapshot lets the test check only the requests that the scroll itself causes.
        int requests = StubServer.REQUESTS.size();
        long start = System.currentTimeMillis();
        scrollToEnd(1);
        // The scroll leaves the UI free while the row shows that it loads, not held for a second.
        assertTrue(System.currentTimeMillis() - start < 1000);
        AppHost.runUntil("the next games are shown", () -> thumbnails(1).getChildCount() == 20);
        Channel games = MainActivity.channels.get(1);
        // The eleventh thumbnail matches element 10 of the list the channel already holds, so the
        // next slice comes from memory. The log check below confirms that no new GetGameNames
        // request was made.
        assertEquals(games.game_all_mainvideos.get(10).contentTitle, AppHost.texts(thumbnails(1).getChildAt(10)).get(0));
        List<String> log = new ArrayList<String>(StubServer.REQUESTS);
        assertTrue(log.subList(requests, log.size()).stream().noneMatch(r -> r.contains("GetGameNames")));

        // A page larger than all the games fills the row with them all.
        Globals.PAGE_SIZE = 30;
        try {
            // loaded is cleared so the wait below can detect when the reload finishes.
            games.loaded = false;
            // This downloads the first page of row 1 again, now with the larger page size.
            home.new RowsFirstPageDownloader().download(rows, MainActivity.channels, 1);
            AppHost.runUntil("the games are in again", () -> games.loaded);
        } finally {
            Globals.PAGE_SIZE = 10;
        }
        // A page of 30 exceeds the 24 games, so the row holds all 24 and totalCounts reports 24.
        assertEquals(24, games.totalCounts);
        assertEquals(24, games.game_all_mainvideos.size());
    }

    @Test
    public void comingBackWhileARowLoadsGoesOnWithOneDownloadAtATime() throws Exception {
        // The app starts afresh, and background work runs only when the test lets it.
        MainActivity.channels.clear();
        long before = latestFirstPageRequests();
        List<Runnable> background = new CopyOnWriteArrayList<Runnable>();
        // Each AsyncTask is queued in background instead of running. The list is a
        // CopyOnWriteArrayList because tasks are added while the loop below drains it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<MainActivity> controller = AppHost.launch();
        // The user leaves and comes back while the first row loads.
        controller.pause().stop().restart().start().resume();
        AppHost.runUntil("the home rows are filled", () -> {
            // The loop runs queued tasks, including any that earlier tasks queue, until every row
            // reports loaded.
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            return MainActivity.channels.stream().allMatch(row -> row.loaded);
        });
        // Exactly one new page-1 request for the Latest row shows that coming back did not start a
        // second download of the row already loading.
        assertEquals(1, latestFirstPageRequests() - before);
    }

    private static long latestFirstPageRequests() {
        // Only page-1 requests of the walkthroughs feed match this exact query prefix.
        return StubServer.REQUESTS.stream()
                .filter(r -> r.contains("GetVideos?api_key=YOUR_API_KEY&uploadtype=walkthroughs&pagenumber=1&")).count();
    }
}
