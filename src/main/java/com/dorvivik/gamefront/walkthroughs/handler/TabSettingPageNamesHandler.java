/*
 * Reads a list of names from the feed for one browse tab, choosing the endpoint and the fields to
 * read by the channel type. With type "gameId", each Content produces a "GameID;GameName" string,
 * which HomePageVideosHandler later splits at ';'. With the other types, each TypeValue element's
 * text is one entry. startDocument creates the list and buffer, characters fills the buffer,
 * startElement marks that a Content has begun, and endElement reads the buffer and then clears it.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import com.dorvivik.common.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TabSettingPageNamesHandler extends BaseFeedHandler<String> {
	private static final String CONTENT = "Content";
 
	private static final String GAMENAME = "GameName";
	private static final String GAMEID = "GameID";
	private static final String TYPEVALUE = "TypeValue";

	private ArrayList<String> items;
	private StringBuilder builder;
	private String currentItem;
	protected String mChannelType;

	public TabSettingPageNamesHandler(String channeltype) {
		mChannelType = channeltype;
	}

	@Override
	public ArrayList<String> getElements() {
		return items;
	}

		@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		items = new ArrayList<String>();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase(CONTENT)) {
			// An empty string marks that a Content element has begun, and endElement records
			// values only after that.
			currentItem = new String();

		}

	}

		@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		Log.d(TabSettingPageNamesHandler.class, "endElement");
		if (currentItem != null) {
			// GameID must come before GameName inside a Content. GameID 42 followed by GameName
			// "Halo" adds "42;Halo". If GameName came first, the entry would be ";Halo".
			if (mChannelType.equalsIgnoreCase("gameId")) {
				if (localName.equalsIgnoreCase(GAMEID)) {

					currentItem = builder.toString().trim();
				}
				if (localName.equalsIgnoreCase(GAMENAME)) {
					String gamename = builder.toString().trim();
					currentItem = currentItem + ";" + gamename;
					items.add(currentItem);
				}
			} else {

				// In the non-game modes, each TypeValue closing tag adds one entry. The Content
				// element only gates recording.
				if (localName.equalsIgnoreCase(TYPEVALUE)) {
					currentItem = builder.toString().trim();
					items.add(currentItem);
				}
			}

			builder.setLength(0);
		}
		// Clearing at every end tag keeps each element's value to the text after the previous end
		// tag.
		builder.setLength(0);
	}

	@Override
	public URL getFeedUrl() {
		try {
			// A channel type other than the four listed leaves viewtype null. append then adds
			// "null", and new URL throws MalformedURLException, which is rethrown as
			// RuntimeException.
			String viewtype = null;
			StringBuilder sb = new StringBuilder();
			if (mChannelType.equalsIgnoreCase("gameId")) {
				viewtype = "http://www.videoportal.example/apigamefront/GetGameNames?api_key=YOUR_API_KEY";
			} else if (mChannelType.equalsIgnoreCase("platform")) {
				viewtype = "http://www.videoportal.example/ApiGameFront/GetGameAttributeTypesByName/GamePlatform?api_key=YOUR_API_KEY";
			} else if (mChannelType.equalsIgnoreCase("publisher")) {
				viewtype = "http://www.videoportal.example/ApiGameFront/GetGameAttributeTypesByName/GamePublisher?api_key=YOUR_API_KEY";
			} else if (mChannelType.equalsIgnoreCase("genre")) {
				viewtype = "http://www.videoportal.example/ApiGameFront/GetGameAttributeTypesByName/GameGenre?api_key=YOUR_API_KEY";
			}

			sb.append(viewtype);

			URL url = new URL(sb.toString());
			Log.d(TabSettingPageNamesHandler.class, "endElement" + url);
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
}
