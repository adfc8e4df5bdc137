/*
 * Robolectric tests of the game detail screen, GameCDP, reached from the home screen's Popular
 * Games row. startApp launches the home activity before each test. Each test then opens the first
 * popular game through AppHost and gets back a controller, which it later drives through pause,
 * stop and destroy. The tests read the detail text views, page the related walkthrough strip by
 * scrolling it to its end, and check the intent a related tap starts. They also toggle the game as
 * a home row and return home to check the rows, and parse a feed directly with
 * ContentDetailHandler.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivik.gamefront.walkthroughs.handler.ContentDetailHandler;
import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class GameCDPTest {

    /**
     * Kept in a field so backHome can restart and resume the same home activity after the game
     * screen is torn down.
     */
    private ActivityController<MainActivity> homeController;
    private MainActivity home;

    @Before
    public void startApp() throws Exception {
        AppHost.setUpDevice();
        homeController = AppHost.launchHome();
        home = homeController.get();
    }

    /** Taps the first game of the Popular Games row and shows the game's page over the home screen. */
    private ActivityController<GameCDP> openFirstPopularGame() throws Exception {
        ActivityController<GameCDP> game = AppHost.openFirstPopularGame(homeController);
        // The related strip fills in the background, so the controller is returned only once at
        // least one related walkthrough is laid out. Without this wait, the child counts the tests
        // read would be zero.
        AppHost.runUntil("the related walkthroughs show", () -> related(game.get()).getChildCount() > 0);
        return game;
    }

    private static LinearLayout related(GameCDP game) {
        return (LinearLayout) game.findViewById(R.id.image_list_main);
    }

    /**
     * The view with that id must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(GameCDP game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    @Test
    public void aGameShowsItsDetailsAndPagesItsRelatedWalkthroughs() throws Exception {
        GameCDP game = openFirstPopularGame().get();
        assertEquals("Starfall Legion", text(game, R.id.gametitle));
        assertTrue(text(game, R.id.game_description).startsWith("Starfall Legion is a strategy game from Ironpeak Studio."));
        // The description must show no markup characters, so any tags in the feed text must not
        // reach the screen as raw text.
        assertFalse(text(game, R.id.game_description).contains("<"));
        // Each expected attribute value starts with a space, so the screen joins its label and
        // value with that leading space.
        assertEquals(" PC, Xbox 360", text(game, R.id.platform_des));
        assertEquals(" Strategy", text(game, R.id.genre_des));
        assertEquals(" Northwind Games", text(game, R.id.publisher_des));
        assertEquals(" Ironpeak Studio", text(game, R.id.developer_des));
        assertEquals(" T", text(game, R.id.esrb_des));
        // The first page of related walkthroughs holds 10 items.
        assertEquals(10, related(game).getChildCount());

        View strip = game.findViewById(R.id.ScrollView_main);
        // Scrolling by the content width minus the viewport width puts the strip at its right end,
        // which loads the next page. The wait for 14 children means the second page adds 4 items.
        strip.scrollTo(related(game).getWidth() - strip.getWidth(), 0);
        AppHost.runUntil("the second page shows", () -> related(game).getChildCount() == 14);

        // Index 12 is the third item of the second page (10 + 2), so this proves that items
        // appended by paging are clickable and carry their own titles.
        related(game).getChildAt(12).performClick();
        Intent watch = shadowOf(game).getNextStartedActivity();
        assertEquals(WalkthroughCDP.class.getName(), watch.getComponent().getClassName());
        assertEquals("Starfall Legion Walkthrough Part 2", watch.getStringExtra("title"));
        // fromGameRelated marks a start from a game's related list. 0 is the default that
        // getIntExtra returns when the extra is absent, so reading 1 proves it was set.
        assertEquals(1, watch.getIntExtra("fromGameRelated", 0));
    }

    /** Leaves the game's page and returns to the home screen. */
    private void backHome(ActivityController<GameCDP> game, int rows) throws Exception {
        // Tearing down the game screen and then restarting home follows the real back navigation,
        // so home rebuilds its rows from the settings database.
        game.pause().stop().destroy();
        homeController.restart().resume();
        ListView list = (ListView) home.findViewById(R.id.listView_main);
        // getCount is rows + 1 because the home list ends with the Organize footer. The wait also
        // needs the last row's channel to be loaded; for example, rows = 3 waits for
        // channels.get(2).loaded.
        AppHost.runUntil("the home screen shows " + rows + " rows", () -> list.getCount() == rows + 1
                && MainActivity.channels.get(rows - 1).loaded);
    }

    @Test
    public void addingAndRemovingTheGameChangesTheHomeRows() throws Exception {
        ActivityController<GameCDP> game = openFirstPopularGame();
        // The first tap adds the game as a home row. It is stored under its id and name joined by
        // a semicolon, here 101 and Starfall Legion.
        game.get().findViewById(R.id.add_delete_button).performClick();
        SettingsDB db = new SettingsDB(home);
        db.open();
        assertTrue(db.hasNameInfo("101;Starfall Legion"));
        db.close();

        // After one addition the home screen shows three rows: the two default rows plus the game.
        backHome(game, 3);
        // The row header shows the game name followed by "Walkthroughs", without the id prefix
        // that the stored key carries.
        assertEquals("Starfall Legion Walkthroughs", AppHost.texts(((ListView) home.findViewById(R.id.listView_main))
                .getChildAt(2)).get(0));
        // homeRow returns the thumbnail strip of row 2, which is the game's own row filled from
        // its feed.
        assertEquals("Starfall Legion Walkthrough Part 14", AppHost.texts(AppHost.homeRow(home, 2)).get(0));

        game = openFirstPopularGame();
        // A second tap on the same button removes the row, so home goes back to the two default
        // rows.
        game.get().findViewById(R.id.add_delete_button).performClick();
        backHome(game, 2);
        assertEquals(2, MainActivity.channels.size());
    }

    @Test
    public void anIndentedFeedOfAGamesWalkthroughsGivesEachItsOwnValues() throws Exception {
        // The feed is indented, so whitespace text lies between the elements. The handler must not
        // let that text overwrite or merge into the values it collects.
        ContentDetailHandler handler = new ContentDetailHandler(101, 1);
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream((
                "<ContentCollection PageCount=\"1\" TotalCount=\"1\">\n  <Content>\n    <ContentID>5010</ContentID>\n"
                + "    <ContentTitle>Starfall Legion Walkthrough Part 10</ContentTitle>\n"
                + "    <NumberOfViews>120</NumberOfViews>\n    <VideoLengthInSeconds>300</VideoLengthInSeconds>\n"
                + "  </Content>\n</ContentCollection>\n").getBytes(StandardCharsets.UTF_8)), handler);
        Video walkthrough = handler.getElements().get(0);
        assertEquals("5010", walkthrough.contentId);
        assertEquals(120, walkthrough.viewCount);
        assertEquals(300, walkthrough.runLength);

        // The same walkthrough with other counts is found in a set as the one it equals.
        Video again = new Video();
        again.contentId = walkthrough.contentId;
        again.contentTitle = walkthrough.contentTitle;
        again.viewCount = 121;
        // again copies only contentId and contentTitle, sets a different viewCount and leaves
        // runLength unset. The set finds it, so Video equality and hashing disregard those counts.
        assertTrue(new HashSet<Video>(Arrays.asList(walkthrough)).contains(again));
    }
}
