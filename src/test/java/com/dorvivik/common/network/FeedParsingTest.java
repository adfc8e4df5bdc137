/*
 * Parses feeds with the library's SAX handlers and exercises its request and bitmap-cache helpers
 * against the stub server. WalkthroughFeed extends the common content handler with a tag map for
 * one extra element, creates its own item type and stores that element's value on the item being
 * built. XmlParser fetches the handler's feed URL and returns the parsed page while the handler
 * keeps the paging totals. ResponseHandler, which has no extra elements, is fed inline XML
 * directly.
 */
package com.dorvivik.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dorvivik.common.network.feed.ApiResponseHandler;
import com.dorvivik.common.network.feed.ApiResponseItem;
import com.dorvivik.common.network.feed.CommonFeedHandler;
import com.dorvivik.common.network.feed.CommonFeedItem;
import com.dorvivik.common.network.feed.XmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import stubs.server.StubServer;

/** The library's feed parsing and request helpers, as a caller uses them with a feed of its own. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /**
     * A caller's item type that adds the game id to the common content fields.
     */
    static class Walkthrough extends CommonFeedItem {
        String game;
    }

    enum WalkthroughTag { GAMEID }

    /** A caller's handler: the common Content elements, plus the game of each. */
    static class WalkthroughFeed extends CommonFeedHandler<Walkthrough, WalkthroughTag> {
        /**
         * Maps element names to the caller's tags and is handed to the base handler. Elements not
         * in this map are left to the common handling.
         */
        private static final HashMap<String, WalkthroughTag> TAGS = new HashMap<String, WalkthroughTag>();

        static {
            TAGS.put("gameid", WalkthroughTag.GAMEID);
        }

        WalkthroughFeed() {
            super(TAGS);
        }

        @Override
        protected Walkthrough newContent() {
            return new Walkthrough();
        }

        @Override
        protected void endSpecializedElement(WalkthroughTag element, String value) {
            // currentItem is the item the handler is building. GAMEID is the one mapped tag, so
            // every value reaching here is the game id.
            currentItem.game = value;
        }

        @Override
        public URL getFeedUrl() {
            try {
                // Page 2 with 4 per page of game 101's walkthroughs, answered by the stub server.
                return new URL("http://www.videoportal.example/ApiGameFront/GetVideos?gameId=101&uploadtype=walkthroughs&pagenumber=2&pagesize=4");
            } catch (MalformedURLException e) {
                // The URL is a fixed literal, so this branch does not run; the checked exception
                // is turned into an error.
                throw new AssertionError(e);
            }
        }
    }

    static class Response extends ApiResponseItem {
    }

    /**
     * No specialized elements, so the map and endSpecializedElement are empty.
     */
    enum NoTag { }

    static class ResponseHandler extends ApiResponseHandler<Response, NoTag> {
        ResponseHandler() {
            super(new HashMap<String, NoTag>());
        }

        @Override
        protected Response newContent() {
            return new Response();
        }

        @Override
        protected void endSpecializedElement(NoTag element, String value) {
        }

        @Override
        public URL getFeedUrl() {
            // No feed URL is needed, because this handler is given its XML by the test directly.
            return null;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Every test in this class reaches the stub server, so it is started before each one.
        StubServer.ensureStarted();
    }

    @Test
    public void aCommonFeedIsParsedWithItsPagingAndTheCallersOwnElements() throws Exception {
        // Element names match whatever the device's language, Turkish with its dotless i too.
        Locale.setDefault(new Locale("tr", "TR"));
        WalkthroughFeed feed = new WalkthroughFeed();
        // Fetches getFeedUrl, parses the response through the handler and returns the items of
        // that page.
        ArrayList<Walkthrough> page = XmlParser.parseSAX(feed);
        assertEquals(4, page.size());
        assertEquals(14, feed.totalCount);
        // 14 items at 4 per page need 4 pages, because 14/4 = 3.5 is rounded up.
        assertEquals(4, feed.totalPages);
        Walkthrough first = page.get(0);
        assertEquals("Starfall Legion Walkthrough Part 10", first.contentTitle);
        assertEquals("5010", first.contentId);
        assertEquals("101", first.game);
        assertEquals("guide5", first.submitter);
        assertEquals(new URL("http://video1.videoportal.example/dnet/media/thumbs/5010.png"), first.thumbnailUrl);
        Calendar published = Calendar.getInstance();
        published.setTime(first.publishedDate);
        assertEquals(2013, published.get(Calendar.YEAR));
        // The hour is read in the default time zone.
        assertEquals(10, published.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void apiResponsesGiveTheirSuccessAndDescription() throws Exception {
        ResponseHandler handler = new ResponseHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(("<Responses>"
                + "<ApiResponse><Success>True</Success><Description>Saved</Description></ApiResponse>"
                + "<ApiResponse><Success>no</Success><Description>Not found</Description></ApiResponse>"
                + "</Responses>").getBytes(StandardCharsets.UTF_8)), handler);
        // "True" reads as true, and "no" on the second response reads as false.
        assertTrue(handler.getElements().get(0).success);
        assertEquals("Saved", handler.getElements().get(0).description);
        assertFalse(handler.getElements().get(1).success);
    }

    @Test
    public void theRequestHelpersFetchAndSendToTheServer() throws Exception {
        String names = WebRequest.getWebResponse(new URL("http://www.videoportal.example/ApiGameFront/GetGameAttributeTypesByName/GameGenre"));
        assertTrue(names.contains("<TypeValue>Strategy</TypeValue>"));
        // The stub box art image decodes to a bitmap 60 pixels wide.
        assertEquals(60, WebRequest.getWebImage("http://video1.videoportal.example/dnet/media/boxart/102.png").getWidth());

        // A tracker is made after one whose host can't be reached.
        RemoteRequestDelegate.makeRequestWithURLString("http://tracker.unreachable.example/track");
        RemoteRequestDelegate.makeRequestWithURLString("http://apex-ad.com/www/delivery/track.php?zone=101&event=click");
        long end = System.currentTimeMillis() + 10000;
        while (!StubServer.REQUESTS.contains("apex-ad.com/www/delivery/track.php?zone=101&event=click")) {
            assertTrue("the request reaches the server", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        // An image cached again under its URL stays usable.
        Bitmap boxArt = WebRequest.getWebImage("http://video1.videoportal.example/dnet/media/boxart/102.png");
        BitmapCache.initializeHardCache(RuntimeEnvironment.getApplication(), 0, 0.5f, true);
        BitmapCache.add("boxart/102", boxArt);
        // Adding the same bitmap twice under one key leaves it unrecycled and still usable.
        BitmapCache.add("boxart/102", boxArt);
        assertFalse(boxArt.isRecycled());
    }
}
