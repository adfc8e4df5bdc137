package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivik.gamefront.walkthroughs.models.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity home;
    private ListView rows;

    @Before
    public void startApp() throws Exception {
        AppHost.setUpDevice();
        home = AppHost.launchHome().get();
        rows = (ListView) home.findViewById(R.id.listView_main);
    }

    private LinearLayout thumbnails(int row) {
        return AppHost.homeRow(home, row);
    }

    @Test
    public void startShowsTheSavedRowsFilledFromTheFeedThenOrganizeAndBanner() {
        assertEquals(3, rows.getCount());
        assertEquals(Arrays.asList("Latest Walkthroughs", "Sunken Spire Walkthrough Part 1"),
                AppHost.texts(rows.getChildAt(0)).subList(0, 2));
        assertEquals(Arrays.asList("Popular Games", "Starfall Legion"), AppHost.texts(rows.getChildAt(1)).subList(0, 2));
        assertEquals(10, thumbnails(0).getChildCount());
        assertEquals(10, thumbnails(1).getChildCount());
        assertNotNull(rows.getChildAt(2).findViewById(R.id.organize_button));
        assertEquals(View.VISIBLE, home.findViewById(R.id.adLayout).getVisibility());
    }

    /** Scrolls a row to its right end, as a fling does. */
    private void scrollToEnd(int row) {
        View scroll = rows.getChildAt(row).findViewById(R.id.ScrollView_main);
        scroll.scrollTo(thumbnails(row).getWidth() - scroll.getWidth(), 0);
    }

    @Test
    public void scrollingTheLatestRowToItsEndLoadsItsNextPage() throws Exception {
        scrollToEnd(0);
        AppHost.runUntil("page 2 is shown", () -> thumbnails(0).getChildCount() == 20);
        assertTrue(StubServer.REQUESTS.stream().anyMatch(r -> r.contains("GetVideos") && r.contains("pagenumber=2")));
        assertEquals("Lost Lighthouse Walkthrough Part 2", ((TextView) thumbnails(0).getChildAt(10)
                .findViewById(R.id.video_des)).getText().toString());
    }

    @Test
    public void scrollingPopularGamesToItsEndShowsTheNextSliceOfAllGames() throws Exception {
        int requests = StubServer.REQUESTS.size();
        scrollToEnd(1);
        AppHost.runUntil("the next games are shown", () -> thumbnails(1).getChildCount() == 20);
        Channel games = MainActivity.channels.get(1);
        assertEquals(games.game_all_mainvideos.get(10).contentTitle, AppHost.texts(thumbnails(1).getChildAt(10)).get(0));
        List<String> log = new ArrayList<String>(StubServer.REQUESTS);
        assertTrue(log.subList(requests, log.size()).stream().noneMatch(r -> r.contains("GetGameNames")));
    }
}
