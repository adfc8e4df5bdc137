/*
 * Parses a paged XML feed of videos for one game into Video objects. getFeedUrl builds the GET
 * request from the game id and page number. During the parse, startElement clears the text buffer
 * and opens a Video at each Content, and characters collects text. endElement copies the buffered
 * text into the matching Video field and adds the Video to items when its Content closes.
 * ContentCollection attributes set the page and item totals, and a media-content element may
 * replace the source URL with an mp4 address resolved against SourceVideo.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import com.dorvivik.common.util.Log;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContentDetailHandler extends BaseFeedHandler<Video> {

    private final String feedUrl;
    private final int contentId;
    private final Class<?> TAG = getClass();

    private int pageNumber;
    /**
     * Stays 1 until a ContentCollection element supplies PageCount.
     */
    private int totalPages = 1;
    private int totalCount;
    private static final int pageSize = Globals.PAGE_SIZE;

    private ArrayList<Video> items;
    private Video currentItem;
    private StringBuilder builder;

    // Details
    private static final String CONTENT = "Content";
    private static final String CONTENTCOLLECTION = "ContentCollection";
    private static final String THUMBNAIL = "Thumbnail";
    private static final String CONTENTID = "ContentID";
    private static final String GAMEID = "GameID";
    private static final String CONTENTTITLE = "ContentTitle";
    private static final String CONTENTDESCRIPTION = "ContentDescription";
    private static final String SITEURL = "Url";
    private static final String SUBMITTER = "Submitter";
    private static final String NUMBEROFVIEWS = "NumberOfViews";
    private static final String SOURCEVIDEO = "SourceVideo";
    private static final String VIDEOLENGTHINSECONDS = "VideoLengthInSeconds";
    private static final String PAGECOUNT = "PageCount";
    private static final String ATTR_MEDIA_TYPE = "Type";
    private static final String TOTALCOUNT = "TotalCount";
    private static final String MEDIA_CONTENT = "media-content";
    private static final String ATTR_MEDIA_URL = "Url";
    private static final String ATTR_MEDIA_HEIGHT = "Height";

    private static final String CONTENT_URL_PREFIX =
            "http://video1.videoportal.example/dnet/media/";

    public ContentDetailHandler(int gameId, int pageNumber) {
        super();
        contentId = gameId;
        this.pageNumber = pageNumber;
        feedUrl =
                "http://www.videoportal.example/ApiGameFront/GetVideos?api_key=YOUR_API_KEY&gameId=";
    }

    public ArrayList<Video> getElements() {
        return items;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    public void startDocument() throws SAXException {
        super.startDocument();

        items = new ArrayList<Video>();
        builder = new StringBuilder();
    }

    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Each element's value is only its own text, not the whitespace or text before it.
        builder.setLength(0);

        if (localName.equalsIgnoreCase(CONTENT)) {
            currentItem = new Video();
        } else if (localName.equalsIgnoreCase(CONTENTCOLLECTION)) {
            // Both attributes must be present and hold integers after trimming. A missing one
            // gives null from getValue and the trim throws, and a non-number throws
            // NumberFormatException.
            totalPages = Integer.parseInt(attributes.getValue(PAGECOUNT).trim());
            totalCount = Integer.parseInt(attributes.getValue(TOTALCOUNT).trim());
        } else if (localName.equalsIgnoreCase(MEDIA_CONTENT)) {
            processMediaContentTag(attributes);
        }

    }

    /**
     * Trims an attribute value and turns an empty result into null, so blank attributes count as
     * absent.
     */
    private String cleanAttrValue(String attrValue) {
        if (attrValue != null) {
            attrValue = attrValue.trim();
            if (attrValue.length() == 0)
                attrValue = null;
        }
        return attrValue;
    }

    private void processMediaContentTag(Attributes attributes) {
        String type = null;
        String url = null;
        int height = 0;
        // Attribute names are matched by local name, ignoring case, so if both "Url" and "url"
        // appear the later one wins.
        int count = attributes.getLength();

        for (int i = 0; i < count; i++) {
            String attrName = attributes.getLocalName(i);
            if (attrName.equalsIgnoreCase(ATTR_MEDIA_TYPE)) {
                type = cleanAttrValue(attributes.getValue(i));
            } else if (attrName.equalsIgnoreCase(ATTR_MEDIA_URL)) {
                url = cleanAttrValue(attributes.getValue(i));
            } else if (attrName.equalsIgnoreCase(ATTR_MEDIA_HEIGHT)) {
                String heightStr = cleanAttrValue(attributes.getValue(i));
                if (heightStr != null)
                    try {
                        height = Integer.parseInt(heightStr);
                    } catch (NumberFormatException exc) {
                        Log.e(
                                TAG,
                                "Format int error: Height = " + heightStr,
                                exc);
                    }
            }
        }

        // Without a Url attribute, the source URL already set from SourceVideo is reused with
        // height 0. The media-content must therefore come inside a Content and after its
        // SourceVideo to have a value.
        if (url == null) {
            height = 0;
            url = currentItem.getSourceUrl();
        }

        // Only mp4 media changes the source; any other type leaves the SourceVideo value in place.
        if (url != null
                && (url.contains(".mp4") || type != null
                        && type.contains(".mp4"))) {

            // Only the Type says mp4, so the URL's extension is swapped. For example,
            // "clip.flv?x=1" finds "flv" between the last '.' and the '?' and becomes
            // "clip.mp4?x=1". A file name with no extension is left as it is.
            if (!url.contains(".mp4")) {
                int fileTypeEnd = url.lastIndexOf('?');
                if (fileTypeEnd < 0)
                    fileTypeEnd = url.length();
                int fileTypeStart = url.lastIndexOf('.', fileTypeEnd - 1) + 1;
                // The dot must lie within the last path segment. For example, in "dir.v/clip" the
                // last '.' is at 3, giving start 4, while the segment starts at 6, so nothing is
                // replaced.
                if (fileTypeStart > url.lastIndexOf('/', fileTypeEnd - 1) + 1) {
                    url = url.substring(0, fileTypeStart) + "mp4" + url.substring(fileTypeEnd);
                }
            }

            // A relative URL gets a base: the source URL up to and including "/media/" when that
            // text appears after the first character, otherwise the fixed prefix. With "/media/"
            // at index 20 of the source, prefixEnd is 27 and those 27 characters go before the
            // relative name. When "/media/" is absent, indexOf gives -1, prefixEnd is 6 and the
            // test fails.
            if (!url.startsWith("http")) {

                String srcUrl = currentItem.getSourceUrl();
                if (srcUrl != null) {
                    String srcStr = srcUrl.toString();
                    int prefixEnd = srcStr.indexOf("/media/") + 7;
                    if (prefixEnd > 7) {
                        url = srcStr.substring(0, prefixEnd) + url;
                    } else
                        url = CONTENT_URL_PREFIX + url;
                } else
                    url = CONTENT_URL_PREFIX + url;
            }

            currentItem.setSourceUrl(url, height);
        }
    }

    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);

        // Elements that close before the first Content change nothing.
        if (currentItem != null) {

            if (localName.equalsIgnoreCase(CONTENTID)) {
                // ContentID, GameID, Submitter and Thumbnail keep their text untrimmed; the other
                // text fields are trimmed.
                currentItem.contentId = builder.toString();
            } else if (localName.equalsIgnoreCase(GAMEID)) {
                currentItem.gameId = builder.toString();
            } else if (localName.equalsIgnoreCase(CONTENTTITLE)) {
                currentItem.contentTitle = builder.toString().trim();
            } else if (localName.equalsIgnoreCase(CONTENTDESCRIPTION)) {
                currentItem.contentDescription = builder.toString().trim();
            } else if (localName.equalsIgnoreCase(SITEURL)) {
                currentItem.siteUrl = builder.toString().trim();
            } else if (localName.equalsIgnoreCase(SUBMITTER)) {
                currentItem.submitter = builder.toString();
            } else if (localName.equalsIgnoreCase(NUMBEROFVIEWS)) {
                // View count and length are parsed without trimming, so the element's text must
                // be a bare integer or parsing throws.
                currentItem.viewCount = Integer.parseInt(builder.toString());
            } else if (localName.equalsIgnoreCase(VIDEOLENGTHINSECONDS)) {
                currentItem.runLength = Integer.parseInt(builder.toString());
            } else if (localName.equalsIgnoreCase(SOURCEVIDEO)) {
                // Sets the source URL that a later media-content element can reuse or resolve
                // against.
                currentItem.setSourceUrl(builder.toString().trim());
            } else if (localName.equalsIgnoreCase(THUMBNAIL)) {
                currentItem.setThumbNailUrl(builder.toString());
            }

            // The Video is added when its Content element closes, after its child fields have been
            // set.
            if (localName.equalsIgnoreCase(CONTENT)) {
                items.add(currentItem);
            }

            // Clears the buffer so text that follows this end tag is not joined to the next value.
            builder.setLength(0);
        }

    }

    /**
     * Builds the GET URL by appending the game id to the base, which ends in "gameId=", then the
     * upload type and paging. For example, game 42 and page 3 give
     * "...gameId=42&uploadtype=walkthroughs&pagenumber=3&pagesize=" followed by Globals.PAGE_SIZE.
     * A malformed result is rethrown unchecked.
     */
    public URL getFeedUrl() {
        try {
            String feedUrl = this.feedUrl;
            int contentId = this.contentId;
            String paramStr =
                    "pagenumber=" + pageNumber + "&pagesize=" + pageSize;

            URL fUrl =
                    new URL(feedUrl + contentId + "&uploadtype=walkthroughs&"
                            + paramStr);
            return fUrl;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * GET requests carry no body, so null is returned.
     */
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
