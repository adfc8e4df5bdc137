/*
 * Parses the game-search XML feed into Video objects that describe games, not videos. The
 * constructor URL-encodes the search term, and getFeedUrl appends it as the last query parameter.
 * startElement clears the text buffer and opens a Video at each ContentGame tag. characters
 * collects text, and endElement copies it into the open Video's game fields and adds the Video to
 * the list when ContentGame closes. startDocument must run first because it creates the list and
 * buffer that the other callbacks use.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import android.text.TextUtils;

import com.dorvivik.gamefront.walkthroughs.models.Video;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SearchVideosHandler extends BaseFeedHandler<Video> {

	private static final String CONTENT = "ContentGame";
	private static final String CONTENTID = "ContentID";
	private static final String TITLE = "GameName";
	private static final String DESCRIPTION = "GameDescription";
	private static final String THUMBNAILURL = "GameBoxArtURL";
	private static final String GAMEID = "GameID";
	private static final String SUBMITTER = "GameDeveloper";
	private static final String GameESRB = "GameESRB";
	private static final String GamePlatforms = "GamePlatforms";
	private static final String GamePublisher = "GamePublisher";
	private static final String GameGenres = "GameGenres";
	

	private ArrayList<Video> items;
	private StringBuilder builder;
	private Video currentItem;
	private int totalPages;
	private String mSearchTerm;
	private final String feedUrl;

	public SearchVideosHandler(String searchTerm) {
		try {
			// A null or empty term becomes "", and any other term is URL-encoded. For example,
			// "halo 3" becomes "halo+3", which makes it safe to concatenate into the query string.
			mSearchTerm = !TextUtils.isEmpty(searchTerm) ? URLEncoder.encode(
					searchTerm, "UTF-8") : "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        feedUrl = "http://www.videoportal.example/ApiGameFront/gamesearch?api_key=YOUR_API_KEY&gameTitle=";

	}

	@Override
	public ArrayList<Video> getElements() {
		return items;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Chunks are appended because one text node may arrive in several characters calls.
		builder.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Each parse starts a fresh list, so results from an earlier search are never mixed in.
		items = new ArrayList<Video>();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// Each element's value is only its own text, not what came before it.
		builder.setLength(0);
		if (localName.equalsIgnoreCase(CONTENT)) {
			currentItem = new Video();
		}
	}

		@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// Field tags that appear before the first ContentGame are ignored, because no Video is
		// open yet.
		if (currentItem != null) {

			if (localName.equalsIgnoreCase(CONTENTID)) {
				currentItem.contentId = builder.toString().trim();
			} else if (localName.equalsIgnoreCase(TITLE)) {
				currentItem.contentTitle = builder.toString().trim();
			} else if (localName.equalsIgnoreCase(GAMEID)) {
				currentItem.gameId = builder.toString().trim();
			} else if (localName.equalsIgnoreCase(DESCRIPTION)) {

				String description = builder.toString().trim();
				currentItem.contentDescription = description;
			} else if (localName.equalsIgnoreCase(THUMBNAILURL)) {
				// Search results carry box art rather than a video thumbnail, so this uses
				// setGameBoxArtUrl instead of setThumbNailUrl.
				currentItem.setGameBoxArtUrl(builder.toString().trim());
			}
			else if (localName.equalsIgnoreCase(SUBMITTER)) {
				// The GameDeveloper text is stored in submitter, the same field that video feeds
				// use for their submitter.
				currentItem.submitter = builder.toString().trim();
			}
			else if (localName.equalsIgnoreCase(GameESRB)) {
				currentItem.GameESRB = builder.toString().trim();
			}
			else if (localName.equalsIgnoreCase(GamePlatforms)) {
				currentItem.GamePlatforms = builder.toString().trim();
			}
			else if (localName.equalsIgnoreCase(SUBMITTER)) {
				currentItem.submitter = builder.toString().trim();
			}
			else if (localName.equalsIgnoreCase(GameGenres)) {
				currentItem.GameGenres = builder.toString().trim();
			}
			else if (localName.equalsIgnoreCase(GamePublisher)) {
				currentItem.GamePublisher = builder.toString().trim();
			}
			
			else if (localName.equalsIgnoreCase(CONTENT)) {
				// The finished game is added when its ContentGame closes. All fields read inside
				// it have already been assigned by the branches above.
				items.add(currentItem);
			}

			builder.setLength(0);
		}
	}

	@Override
	public URL getFeedUrl() {
		try {

			StringBuilder sb = new StringBuilder();
			sb.append(feedUrl);
			// With an empty term the address ends in "gameTitle=".
			sb.append(mSearchTerm);
			URL url = new URL(sb.toString());
			return url;
		} catch (MalformedURLException e) {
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
}
