/*
 * Parses a video-list XML feed into Video objects for one game, platform, publisher or genre page,
 * or for the fixed popular and latest lists. The constructor fixes the query inputs, and
 * getFeedUrl turns them into the request URL. During a parse, startDocument makes a fresh list and
 * text buffer. characters fills the buffer, and startElement opens a Video at each Content tag and
 * reads the page totals. endElement copies the buffered text into the open Video and adds it to
 * the list when Content closes. processMediaContentTag picks and rewrites the playable MP4 URL
 * from media-content attributes.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import android.text.TextUtils;

import com.dorvivik.common.util.Log;
import com.dorvivik.gamefront.walkthroughs.helpers.Globals;
import com.dorvivik.gamefront.walkthroughs.models.BrowseMode;
import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HomePageVideosHandler extends BaseFeedHandler<Video> {
	private final Class<?> TAG = getClass();

	private static final String CONTENT = "Content";
	private static final String CONTENTID = "ContentID";
	private static final String TOTALCOUNT = "TotalCount";
	private static final String PAGECOUNT = "PageCount";

	private static final String CONTENTCOLLECTION = "ContentCollection";
	private static final String DESCRIPTION = "ContentDescription";
	private static final String TITLE = "ContentTitle";
	private static final String THUMBNAILURL = "Thumbnail";
	private static final String GamePlatforms = "GamePlatforms";
	private static final String GamePublisher = "GamePublisher";
	private static final String GameGenres = "GameGenres";
	private static final String GameESRB = "GameESRB";
	private static final String GameDeveloper = "GameDeveloper";

	private static final String COMMENTCOUNT = "CommentCount";
	private static final String VIEWCOUNT = "ViewCount";
	private static final String RUNLENGTH = "RunLength";
	private static final String SUBMITTER = "Submitter";
	private static final String RATING = "Rating";
	private static final String MATURITY_RATING = "MaturityRating";
	private static final String SITEURL = "Url";
	private static final String SOURCEVIDEO = "SourceVideo";

	private static final String MEDIA_CONTENT = "media-content";
	private static final String ATTR_MEDIA_URL = "url";
	private static final String ATTR_MEDIA_TYPE = "type";
	private static final String ATTR_MEDIA_HEIGHT = "height";


	private static final String CONTENT_URL_PREFIX = "http://video1.videoportal.example/dnet/media/";

	private ArrayList<Video> items;
	private StringBuilder builder;
	private Video currentItem;
	private String feedUrl;
	private int pageNumber;
	/**
	 * Stays 1 when the feed has no ContentCollection element, so a caller sees a single page.
	 */
	private int totalPages = 1;
	private int totalCount;
	private String videoType;
	private String nameId;
	private String mainname;
	protected BrowseMode.Browsemode mBrowseMode = BrowseMode.Browsemode.LATEST_WKTHS;
	private static final int pageSize = Globals.PAGE_SIZE;

	public HomePageVideosHandler(String name, String type, int pageno, int videos_perpage) {
		mainname = name;
		// A name such as "42;Halo", the form TabSettingPageNamesHandler builds, becomes nameId
		// "42". The whole string is still kept in mainname and copied onto every Video.
		int pos = name.indexOf(";");
		if (pos != -1)
			name = name.substring(0, pos);
		nameId = name;
		videoType = type;
		pageNumber = pageno;

		// The popular-games address is complete, and getFeedUrl adds nothing to it. The other
		// address ends in '&' so that query parameters can be appended directly.
		feedUrl = name.equalsIgnoreCase("Popular Games") ? "http://www.videoportal.example/apigamefront/GetGameNames?api_key=YOUR_API_KEY" :
			"http://www.videoportal.example/ApiGameFront/GetVideos?api_key=YOUR_API_KEY&";
	}

	@Override
	public ArrayList<Video> getElements() {
		return items;
	}

		@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one text node in several chunks, so the chunks accumulate here until
		// endElement reads and clears the buffer.
		builder.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new list per parse means getElements returns null until a document has started, and
		// afterwards holds only that document's items.
		items = new ArrayList<Video>();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase(CONTENT)) {
			currentItem = new Video();
			currentItem.videoType = videoType;
			currentItem.mainvideo_name = mainname;
		} else if (localName.equalsIgnoreCase(CONTENTCOLLECTION)) {
			// A missing PageCount or TotalCount attribute makes getValue return null, so trim
			// throws NullPointerException. Non-numeric text throws NumberFormatException. Either
			// one ends the parse.
			totalPages = Integer.parseInt(attributes.getValue(PAGECOUNT).trim());
			totalCount = Integer.parseInt(attributes.getValue(TOTALCOUNT).trim());
		} else if (localName.equalsIgnoreCase(MEDIA_CONTENT)) {
			processMediaContentTag(attributes);
		}
	}

	/**
	 * Returns null for both null and blank input, so callers test a single case. For example, "
	 * 480 " becomes "480" and "  " becomes null.
	 */
	private String cleanAttrValue(String str) {
		if (str != null) {
			str = str.trim();
			if (str.length() == 0) {
				str = null;
			}
		}

		return str;
	}

	/**
	 * Handles a <code>media-content</code> tag, which should have the attributes
	 * <code>type</code>, <code>url</code>, and optionally <code>height</code>.
	 */
	private void processMediaContentTag(Attributes attrs) {
		int numAttrs = attrs.getLength();
		int height = 0;
		String type = null;
		String url = null;

		// Attribute names are matched case-insensitively. If an attribute repeats, the last value
		// wins.
		for (int i = 0; i < numAttrs; i++) {
			String attrName = attrs.getLocalName(i);
			if (attrName.equalsIgnoreCase(ATTR_MEDIA_TYPE)) {
				type = cleanAttrValue(attrs.getValue(i));
			} else if (attrName.equalsIgnoreCase(ATTR_MEDIA_URL)) {
				url = cleanAttrValue(attrs.getValue(i));
			} else if (attrName.equalsIgnoreCase(ATTR_MEDIA_HEIGHT)) {
				String heightStr = cleanAttrValue(attrs.getValue(i)); 
				if (heightStr != null) {
					try {
						// A non-numeric height is logged and left at 0 instead of failing the
						// whole feed.
						height = Integer.parseInt(heightStr);
					}
					catch (NumberFormatException ex) {
						// log it, and continue
						Log.e(TAG, "Format int error: height = " + heightStr, ex);
					}
				}
			}
		}
		// Without a url attribute, this falls back to whatever source URL the open item already
		// holds. The height is reset to 0 because it described the missing URL. media-content must
		// sit inside a Content element, since currentItem is dereferenced here.
		if (url == null) {
			url = currentItem.getSourceUrl();
			height = 0;
		}

		
		// The media entry is used only if either the URL or the type mentions ".mp4". Otherwise
		// the item keeps its earlier source URL.
		if (url != null && (url.contains(".mp4") ||
				(type != null && type.contains(".mp4")))) {	

			if ((url != null) && (!url.contains(".mp4"))) {
				//change the file extension to mp4  
				
				int urlPos = 0; //index of the end of the name of the file contained in URL
				int ext = 0;	//index of start of the file extension
				
				// For "clips/abc.flv?x=1", qmark is 13, so urlPos is 13 and ext is 10. The last
				// '/' is at 5, and since 10 > 6 the result is "clips/abc.mp4?x=1". For "dir.v/abc"
				// the dot comes before the slash, so nothing changes.
				int qmark = url.lastIndexOf('?');
				urlPos = qmark < 0 ? url.length() : qmark;
				ext = url.lastIndexOf('.', urlPos-1);
				ext++;	//move one to get past a '.'
					
				// only a dot in the file name, after the last '/', starts an extension
				if(ext > url.lastIndexOf('/', urlPos-1) + 1) {
					url = url.substring(0, ext) + "mp4" + url.substring(urlPos);
				}
			}
			
			//If the URL contains neither http or https, we have to add host and path prefix.
			if (!url.startsWith("http")) {
				String currUrl = currentItem.getSourceUrl();
				if (currUrl != null) {
					String currUrlStr = currUrl.toString();
					int mediaLast = currUrlStr.indexOf("/media/") + 7;	//index of char after /media/
					if (mediaLast > 7) 
						url = currUrlStr.substring(0, mediaLast) + url;
					else 
						url = CONTENT_URL_PREFIX + url;
				}
				else {
					url = CONTENT_URL_PREFIX + url;
				}
				
			}
			// This two-argument overload also records the height found above.
			currentItem.setSourceUrl(url, height);
		}
	}

		
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// Closing ContentCollection takes no action and keeps the buffer as it is.
		if (localName.equalsIgnoreCase(CONTENTCOLLECTION)) {
		} else {
			if (currentItem != null) {
				if (localName.equalsIgnoreCase(CONTENTID)) {
					currentItem.contentId = builder.toString();
				} else if (localName.equalsIgnoreCase(TITLE)) {
					currentItem.contentTitle = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(DESCRIPTION)) {
					String description;
					description = builder.toString();

					currentItem.contentDescription = description.trim();
				} else if (localName.equalsIgnoreCase(THUMBNAILURL)) {
					currentItem.setThumbNailUrl(builder.toString().trim());
				} else if (localName.equalsIgnoreCase(GameESRB)) {
					currentItem.GameESRB = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(GamePublisher)) {
					currentItem.GamePublisher = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(GameDeveloper)) {
					currentItem.developer = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(GameGenres)) {
					currentItem.GameGenres = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(GamePlatforms)) {
					currentItem.GamePlatforms = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(SITEURL)) {
					currentItem.siteUrl = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(SOURCEVIDEO)) {
					currentItem.setSourceUrl(builder.toString().trim());
				} else if (localName.equalsIgnoreCase(COMMENTCOUNT)) {
					// Numeric fields use Integer.parseInt, so empty or non-numeric text throws
					// NumberFormatException out of the parse.
					currentItem.commentCount = Integer.parseInt(builder
							.toString().trim());
				} else if (localName.equalsIgnoreCase(VIEWCOUNT)) {
					currentItem.viewCount = Integer.parseInt(builder.toString()
							.trim());
				} else if (localName.equalsIgnoreCase(RUNLENGTH)) {
					currentItem.runLength = Integer.parseInt(builder.toString()
							.trim());
				} else if (localName.equalsIgnoreCase(SUBMITTER)) {
					currentItem.submitter = builder.toString();
				} else if (localName.equalsIgnoreCase(RATING)) {
					currentItem.rating = Integer.parseInt(builder.toString()
							.trim());
				} else if (localName.equalsIgnoreCase(MATURITY_RATING)) {
					currentItem.maturityRating = builder.toString().trim();
				} else if (localName.equalsIgnoreCase(CONTENT)) {
					// Clearing currentItem makes any later field tags outside a Content element be
					// ignored until the next Content opens.
					items.add(currentItem);
					currentItem = null;
				}

				builder.setLength(0);
			}
			// Start tags do not clear the buffer, so text between one end tag and the next
			// element, such as indentation, becomes part of the next value. This is why most
			// fields are trimmed.
			builder.setLength(0);
		}
	}

	@Override
	public URL getFeedUrl() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(feedUrl);
			// "Popular Games" gets the bare address. "Latest Walkthroughs" gets only the upload
			// type and paging. For any other name, type "gameId" and name "Halo 3" give
			// "gameId=Halo+3&uploadtype=walkthroughs&pagenumber=1&pagesize=" plus
			// Globals.PAGE_SIZE.
			if (!nameId.equalsIgnoreCase("Popular Games")) {
				if (!nameId.equalsIgnoreCase("Latest Walkthroughs")) {
					try {
						if (!TextUtils.isEmpty(nameId))
							nameId = URLEncoder.encode(nameId, "UTF-8");
						else
							nameId = "";
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					sb.append(videoType + "=" + nameId + "&");
				}
				sb.append("uploadtype=walkthroughs&");
				
				sb.append("pagenumber=" + pageNumber + "&pagesize=" + pageSize);
			}
			
			URL url = new URL(sb.toString());
			Log.d(TAG, "feed" + url);
			return url;
		} catch (MalformedURLException e) {
			// A malformed address is rethrown unchecked, so getFeedUrl declares no checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getBodyContent() {
		return null;
	}

	@Override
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
