/*
 * Parses a feed of games, each with details and an optional list of trailer videos, into
 * ContentDetail objects. Each top-level Content starts a ContentDetail and a Video marked as a
 * game, and endElement fills that Video's game fields from the buffered text. When
 * ApiGameTrailerVideos opens, the Video becomes the detail's mainVideo and the detail joins items.
 * A positive Count there switches to related mode, where each nested Content becomes a trailer
 * Video, and the collected list is attached when the collection closes. getFeedUrl picks the
 * request from nameId.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.models.BrowseMode;
import com.dorvivik.gamefront.walkthroughs.models.ContentDetail;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HomePageGameVideosHandler
        extends
        BaseFeedHandler<com.dorvivik.gamefront.walkthroughs.models.ContentDetail> {

    private String feedUrl;
    private String nameId;
    protected BrowseMode.Browsemode mBrowseMode = BrowseMode.Browsemode.LATEST_WKTHS;

    private int pageNumber;
    private int totalPages = 1;
    private int totalCount;
    private static final int pageSize = Globals.PAGE_SIZE;

    private ArrayList<ContentDetail> items;
    private ContentDetail currentItem;
    private StringBuilder builder;

    // Details
    private static final String CONTENT = "Content";
    private static final String GAMEID = "GameID";
    private static final String GAMETHUMBURL = "GameThumbURL";

    private static final String CONTENTTITLE = "GameName";
    private static final String CONTENTDESCRIPTION = "GameDescription";
    private static final String CONTENTID = "CONTENTID";
    private static final String GAMEBOXARTURL = "GameBoxArtURL";

    private static final String GameESRB = "GameESRB";
    private static final String GamePlatforms = "GamePlatforms";
    private static final String GameDeveloper = "GameDeveloper";
    private static final String GameGenres = "GameGenres";
    private static final String GamePublisher = "GamePublisher";

    private Video videoItem;
    private static final String VIEWCOUNT = "ViewCount";

    // following variables are related to Game Details stuff
    private static final String RELATEDCONTENTCOLLECTION = "ApiGameTrailerVideos";
    private static final String RELATEDGAMETHUMBURL = "Thumbnail";
    private static final String RELATEDCONTENTDESCRIPTION =
            "ContentDescription";
    private static final String RELATEDGAMESUBMITTER = "Submitter";
    private static final String RELATEDCONTENTTITLE = "ContentTitle";
    /**
     * True between an ApiGameTrailerVideos start tag with a positive Count and its end tag; while
     * it is set, Content elements are trailers and game fields are not read.
     */
    private boolean parsingRelatedContent = false;
    private ArrayList<Video> relatedVideoList;
    private Video relatedVideoItem;
    /**
     * Set by the first trailer Content; only then does endElement read trailer fields and handle
     * the collection's end tag.
     */
    private boolean inRelatedContentNode = false;

    public HomePageGameVideosHandler(String nameIdStr, int pageNumberStr,
            int pageSizeStr) {
        this.nameId = nameIdStr;
        this.pageNumber = pageNumberStr;

        // Only "Popular Games" uses the game-name endpoint. Any other nameId uses the video
        // endpoint, and getFeedUrl appends nameId as a query parameter unless it is "Latest
        // Walkthroughs".
        if (nameIdStr.equalsIgnoreCase("Popular Games")) {
            feedUrl =
                    "http://www.videoportal.example/apigamefront/GetGameNames?api_key=YOUR_API_KEY";
        } else if (nameIdStr.equalsIgnoreCase("Latest Walkthroughs")) {
            feedUrl =
                    "http://www.videoportal.example/ApiGameFront/GetVideos?api_key=YOUR_API_KEY&";
        } else {
            feedUrl =
                    "http://www.videoportal.example/ApiGameFront/GetVideos?api_key=YOUR_API_KEY&";
        }

    }

    public ArrayList<ContentDetail> getElements() {
        return items;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    public void startDocument() throws SAXException {
        super.startDocument();

        items = new ArrayList<ContentDetail>();
        builder = new StringBuilder();

        // Totals are reset for each document, and nothing in the parse changes them, so
        // getTotalPages returns 1 and getTotalCount returns 0.
        totalPages = 1;
        totalCount = 0;
    }

    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        // The buffer is not cleared at start tags, so it holds all text since the previous end
        // tag, which is why most values are trimmed.
        super.startElement(uri, localName, name, attributes);

        if (localName.equalsIgnoreCase(CONTENT) && !parsingRelatedContent) {
            currentItem = new ContentDetail();
            videoItem = new Video();
            videoItem.GameType = true;
        } else if (localName.equalsIgnoreCase(RELATEDCONTENTCOLLECTION)) {
            // A game reaches items only here, so a game Content without an ApiGameTrailerVideos
            // child is never returned; a collection before any Content finds currentItem null and
            // throws.
            currentItem.mainVideo = videoItem; // the videos node comes after
                                               // the game details
            items.add(currentItem);

            int len = attributes.getLength();
            for (int i = 0; i < len; i++) {
                if (attributes.getLocalName(i).equalsIgnoreCase("Count")) {
                    String sCount = attributes.getValue(i);
                    int iCount = 0;
                    // An empty Count counts as 0, and a non-numeric one throws
                    // NumberFormatException. With Count 0 or no Count attribute, the handler stays
                    // in game mode and trailer fields are not read.
                    if (sCount.length() > 0)
                        iCount = Integer.parseInt(sCount);
                    if (iCount > 0) // if the count is more than Zero, then we
                                    // can process nodes of trailer items
                        parsingRelatedContent = true;
                    break;
                }
            }
            // A fresh list is made for every collection, even when its Count keeps trailer parsing
            // off.
            relatedVideoList = new ArrayList<Video>();
        }

        // Runs after the branch above: for a trailer Content the flag skips the first branch, and
        // a new trailer Video is started here.
        if (parsingRelatedContent && localName.equalsIgnoreCase(CONTENT)) {
            inRelatedContentNode = true;
            relatedVideoItem = new Video();
        }
    }

    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);

        // End tags before the first game Content only clear the buffer.
        if (currentItem != null) {
            if (!parsingRelatedContent) {
                // GameID keeps its text untrimmed; the other game fields are trimmed.
                if (localName.equalsIgnoreCase(GAMEID)) {
                    videoItem.gameId = builder.toString();
                } else if (localName.equalsIgnoreCase(CONTENTTITLE)) {
                    videoItem.contentTitle = builder.toString().trim();
                } else if (localName.equalsIgnoreCase(CONTENTDESCRIPTION)) {
                    videoItem.contentDescription = builder.toString().trim();
                } else if (localName.equalsIgnoreCase(GAMETHUMBURL)) {
                    videoItem.setThumbNailUrl(builder.toString().trim());
                } else if (localName.equalsIgnoreCase(GAMEBOXARTURL)) {
                    videoItem.setGameBoxArtUrl(builder.toString().trim());
                } else if (localName.equalsIgnoreCase(GameESRB)) {
                    videoItem.GameESRB = builder.toString().trim();
                } else if (localName.equalsIgnoreCase(GamePlatforms)) {
                    videoItem.GamePlatforms = builder.toString().trim();
                } else if (localName.equalsIgnoreCase(GameDeveloper)) {
                    videoItem.developer = builder.toString().trim();
                } else if (localName.equalsIgnoreCase(GameGenres)) {
                    videoItem.GameGenres = builder.toString().trim();
                } else if (localName.equalsIgnoreCase(GamePublisher)) {
                    videoItem.GamePublisher = builder.toString().trim();
                }
            }

            // ContentID, ContentTitle, Thumbnail and Submitter keep their text untrimmed.
            // ViewCount must be an integer after trimming, or parsing throws.
            if (inRelatedContentNode) {
                if (localName.equalsIgnoreCase(CONTENTID)) {
                    relatedVideoItem.contentId = builder.toString();
                } else if (localName.equalsIgnoreCase(RELATEDCONTENTTITLE)) {
                    relatedVideoItem.contentTitle = builder.toString();
                } else if (localName.equalsIgnoreCase(RELATEDCONTENTDESCRIPTION)) {
                    relatedVideoItem.contentDescription =
                            builder.toString().trim();
                } else if (localName.equalsIgnoreCase(RELATEDGAMETHUMBURL)) {
                    relatedVideoItem.setThumbNailUrl(builder.toString());
                } else if (localName.equalsIgnoreCase(RELATEDGAMESUBMITTER)) {
                    relatedVideoItem.submitter = builder.toString();
                } else if (localName.equalsIgnoreCase(VIEWCOUNT)) {
                    relatedVideoItem.viewCount = Integer.parseInt(builder.toString().trim());
                } else if (localName.equalsIgnoreCase(CONTENT)) {
                    relatedVideoList.add(relatedVideoItem);
                }

                // Ends related mode so the next top-level Content starts a new game. A filled list
                // is handed to the detail and the field cleared; otherwise the detail gets a new
                // empty list. When Count was 0 this block is not reached and relatedVideos is not
                // set.
                if (localName.equalsIgnoreCase(RELATEDCONTENTCOLLECTION)) {
                    parsingRelatedContent = false;
                    inRelatedContentNode = false;

                    if (relatedVideoList != null
                            && relatedVideoList.size() > 0) {
                        currentItem.relatedVideos = relatedVideoList;
                        relatedVideoList = null;
                    } else {
                        currentItem.relatedVideos = new ArrayList<Video>();
                    }
                }
            }

            builder.setLength(0);
        }
        // Clears the buffer after every end tag, so the next value starts with only the text that
        // follows it.
        builder.setLength(0);
    }

    /**
     * Builds the GET URL from nameId. "Popular Games" uses the base alone, and "Latest
     * Walkthroughs" adds "uploadtype=walkthroughs&" and paging. Any other nameId, e.g. "gameId=7"
     * on page 2, adds "gameId=7&uploadtype=walkthroughs&pagenumber=2&pagesize=" followed by
     * Globals.PAGE_SIZE. A malformed result is rethrown unchecked.
     */
    public URL getFeedUrl() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(feedUrl);
            if (!nameId.equalsIgnoreCase("Popular Games")) {
                if (!nameId.equalsIgnoreCase("Latest Walkthroughs")) {
                    String viewtype = nameId;
                    sb.append(viewtype + "&");
                }
                sb.append("uploadtype=walkthroughs&");

                String paramStr =
                        "pagenumber=" + pageNumber + "&pagesize=" + pageSize;
                sb.append(paramStr);
            }

            URL fUrl = new URL(sb.toString());
            return fUrl;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public String getBodyContent() {
        return null;
    }

    public boolean isPost() {
        return false;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
