/*
 * Robolectric tests of GameSearchResult, which receives an ACTION_SEARCH intent with the query in
 * SearchManager.QUERY. The search helper builds that intent against the home activity and shows
 * the screen through AppHost. The tests cover four cases: a list of matches and the intent a tap
 * starts, a No Results dialog that closes the screen, a failed fetch whose error dialog reloads on
 * OK, and direct parsing with SearchVideosHandler.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import com.dorvivik.gamefront.walkthroughs.handler.SearchVideosHandler;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class GameSearchResultTest {

    private MainActivity home;

    @Before
    public void startApp() throws Exception {
        AppHost.setUpDevice();
        home = AppHost.launchHome().get();
    }

    /** Submits a search, as the action bar's SearchView does. */
    private GameSearchResult search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(home, GameSearchResult.class)
                .putExtra(SearchManager.QUERY, query);
        return AppHost.show(Robolectric.buildActivity(GameSearchResult.class, intent)).get();
    }

    @Test
    public void aSearchListsTheGamesWhoseNameHoldsItAndATapOpensOne() throws Exception {
        // The query "LEDGER " is in upper case with a trailing space, yet it still finds "Dragon's
        // Ledger" and "Kingdom Ledger".
        GameSearchResult results = search("LEDGER ");
        ListView list = (ListView) results.findViewById(R.id.search_list);
        AppHost.runUntil("the results show", () -> list.getChildCount() > 0);
        assertEquals(2, list.getCount());
        // A row shows the game name, then the game's attributes in one text, one per line.
        assertEquals(Arrays.asList("Dragon's Ledger", "Xbox 360\nRPG\nGrimlight"), AppHost.texts(list.getChildAt(0)));
        assertEquals("Kingdom Ledger", AppHost.texts(list.getChildAt(1)).get(0));

        list.getChildAt(1).performClick();
        Intent game = shadowOf(results).getNextStartedActivity();
        assertEquals(GameCDP.class.getName(), game.getComponent().getClassName());
        assertEquals("Kingdom Ledger", game.getStringExtra("title"));
        // The game id travels as a String extra, "121" here, not as an int.
        assertEquals("121", game.getStringExtra("gameId"));
        // from_search is read with a default of 0, so reading 1 proves the result list set it.
        assertEquals(1, game.getIntExtra("from_search", 0));
    }

    @Test
    public void aSearchThatMatchesNothingSaysSo() throws Exception {
        GameSearchResult results = search("zzz");
        // The fetch runs in the background, so the test polls until the latest alert exists and
        // carries the No Results message.
        AppHost.runUntil("a dialog shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No Results".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on No Results finishes the search screen.
        AppHost.runUntil("the search screen closes", results::isFinishing);
    }

    @Test
    public void aSearchThatCantReachTheServerOffersOnlyAReloadWhichFindsTheGames() throws Exception {
        // The network fails while the search is fetched: connections go to a proxy that isn't there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy properties must be set before search starts the fetch. They are cleared in
        // finally so the retry and later tests reach the stub server.
        System.setProperty("http.proxyPort", "9");
        GameSearchResult results;
        Dialog loading;
        try {
            results = search("ledger");
            // Read right after launch, the latest dialog is the loading dialog shown during the
            // fetch. The test later checks that it was dismissed once the error appeared.
            loading = ShadowDialog.getLatestDialog();
            AppHost.runUntil("a dialog shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The extra 500 ms lets pending UI work, such as dismissing the loading dialog, run
            // before the assertions.
            AppHost.runFor(Duration.ofMillis(500));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to get the list of videos. Click OK to reload.", shadowOf(error).getMessage());
        assertFalse(loading.isShowing());

        // By now the proxy properties are cleared, so the reload that OK starts reaches the server
        // and lists the same two games.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = (ListView) results.findViewById(R.id.search_list);
        AppHost.runUntil("the results show", () -> list.getChildCount() > 0);
        assertEquals(2, list.getCount());
        // Unlike the No Results case, the error path keeps the screen open.
        assertFalse(results.isFinishing());
    }

    @Test
    public void anIndentedSearchFeedGivesEachGameItsOwnValues() throws Exception {
        // The feed is indented, so whitespace text between the elements must not replace the id or
        // name the handler collects.
        SearchVideosHandler handler = new SearchVideosHandler("ledger");
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream((
                "<GameSearchResults>\n  <Total>2</Total>\n  <ContentGame>\n    <ContentID>121</ContentID>\n"
                + "    <GameName>Kingdom Ledger</GameName>\n  </ContentGame>\n</GameSearchResults>\n")
                .getBytes(StandardCharsets.UTF_8)), handler);
        Video game = handler.getElements().get(0);
        assertEquals("121", game.contentId);
        assertEquals("Kingdom Ledger", game.contentTitle);
    }
}
