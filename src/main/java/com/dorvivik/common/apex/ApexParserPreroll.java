/*
 * Reads a preroll ad XML document through SAX callbacks into a media URL, a title, up to four
 * click-through actions and per-event lists of tracking URLs. Element and tracker event names are
 * matched case-insensitively through two static tables that the Tag and TrackerType enum
 * constructors fill. startElement clears the text buffer and records context: the ad id, whether a
 * media file or which tracker event is open, and a new action being built; endElement routes the
 * buffered text by that context. A missing media file or tracker, or an error reported to error(),
 * sets hadParseError, which callers check along with the public result fields.
 */
package com.dorvivik.common.apex;

import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX parser for preroll. There is one url-array for each tracking event.
 */
public class ApexParserPreroll extends DefaultHandler implements ContentHandler
{
	/**
	 * Keys are lowercased with Locale.US so matching does not depend on the default locale.
	 */
	private static final HashMap<String, Tag> tagLookupTable = new HashMap<String, Tag>();
	private static final HashMap<String, TrackerType> trackerTypeLookupTable = new HashMap<String, TrackerType>();
	public static final int MAX_ACTION_COUNT = 4;
	
	StringBuffer accumulator = new StringBuffer();
	
	/**
	 * Parsed from the Ad id attribute and left at 0 if it does not parse; passed to each new
	 * action and used in log messages.
	 */
	private int adId;
	private boolean hasMediaFile;
	private boolean hasTrackerUrl;
	/** Flag which indicates that an invalid XML document was parsed. */
	public boolean hadParseError;
	
	/**
	 * Holds Tag.CORE_MEDIA_FILE, a TrackerType, or null, and decides where the text of each URL
	 * element goes.
	 */
	private Enum<?> parsingType;
	private ApexPrerollAction tempAction;
	private int trackerActionNumber;
	
	// These are set in endElement().
	/** The URL for the primary ad asset. */
	public String prerollUrl;
	/** The display text that describes the ad. */
	public String prerollTitle;
	/**
	 * Click-thru actions that may exist for the ad asset.
	 */
	public ApexPrerollAction [] actions = new ApexPrerollAction[MAX_ACTION_COUNT];
	/** Lists of tracking urls for each event for which they may be fetched. */
	public EnumMap<TrackerType, ArrayList<String> > trackerUrls = new EnumMap<TrackerType, ArrayList<String>>(TrackerType.class);
	
	// XML parsing
	
	@Override
	public void characters(char[] buffer, int start, int length)
	{
		accumulator.append(buffer, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
	{
		accumulator.setLength(0);
		// Unknown elements map to null and are ignored.
		Tag tag = tagLookupTable.get(localName.toLowerCase(Locale.US));
		if(tag != null) {
			switch(tag) {
			case ROOT_AD:
				try {
					adId = Integer.parseInt(attrs.getValue("id").trim());
				} catch(NumberFormatException e) {
					Log.e(TagCommon.APEX, "Error parsing preroll ad id: " + attrs.getValue("id"), e);
				}
				break;
			case CORE_MEDIA_FILE:
				this.parsingType = tag;
				break;
			case CORE_ACTION:
				// The Ad start tag opens the document, so adId is already set when actions start.
				tempAction = new ApexPrerollAction(adId);
				break;
			case CORE_TRACKER:
				// An event name missing from the table maps to null, so that tracker's URLs are
				// dropped.
				this.parsingType = trackerTypeLookupTable.get(attrs.getValue("event").trim().toLowerCase(Locale.US));
				if(this.parsingType == TrackerType.ACTION) {
					// Keep track of the action for which the tracker event is occurring.
					try {
						// If actionN is missing or does not parse, the number from the previous
						// action tracker stays in effect.
						trackerActionNumber = Integer.parseInt(attrs.getValue("actionN").trim());	
					} catch (RuntimeException e) {
						Log.e(TagCommon.APEX, "Error parsing preroll action number for ad #" + adId + ": " + attrs.getValue("actionN"), e);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		Tag tag = tagLookupTable.get(localName.toLowerCase(Locale.US));
		if(tag != null) {
			switch(tag) {
			case ROOT_AD: 
				// Both flags are set only when a Mediafile or Tracker element closes, so an Ad
				// lacking either is marked as a parse error.
				if(hasMediaFile == false || hasTrackerUrl == false) {
					Log.e(TagCommon.APEX, "Missing media file or tracker urls for preroll ad #" + adId);
					hadParseError = true;
				}
				break;
			case CORE_TITLE:
				prerollTitle = accumulator.toString().trim();
				break;
			case CORE_MEDIA_FILE:
				this.parsingType = null;
				hasMediaFile = true;
				break;
			case CORE_ACTION: 
				// Stores the action in slot id-1, e.g. id 3 goes to actions[2]; a later action
				// with the same id replaces it.
				int id = tempAction.getId();
				if(id > 0 && id <= MAX_ACTION_COUNT)
					actions[id-1] = tempAction;
				else
					Log.e(TagCommon.APEX, "Action id out of range for preroll ad #" + adId + ": " + id);
				tempAction = null;
				break;
			case CORE_TRACKER:
				this.parsingType = null;
				hasTrackerUrl = true;
				break;
			case URL:
				String urlStr = accumulator.toString().trim();
				if(parsingType == Tag.CORE_MEDIA_FILE) {
					prerollUrl = urlStr;
				} else if(parsingType == TrackerType.ACTION) {
					// Trackers must follow their action, e.g. actionN 2 adds to actions[1] only if
					// the action with id 2 has already been stored.
					if(trackerActionNumber > 0 && trackerActionNumber <= MAX_ACTION_COUNT && actions[trackerActionNumber-1] != null)
						actions[trackerActionNumber-1].addTrackerUrl(urlStr);
					else
						Log.e(TagCommon.APEX, "Tracker action number out of range for preroll ad #" + adId + ": " + trackerActionNumber);
				} else if(parsingType != null) {
					// The cast holds because, apart from CORE_MEDIA_FILE, parsingType is only ever
					// set to a TrackerType.
					ArrayList<String> list = trackerUrls.get((TrackerType) parsingType);
					if(list == null) {
						// Lists are created lazily, so events with no URLs have no map entry.
						list = new ArrayList<String>(3);
						trackerUrls.put((TrackerType) parsingType, list);
					}
					list.add(urlStr);
				}
				break;
			case ID:
				if(tempAction != null) {
					try {
						int tid = Integer.parseInt(accumulator.toString().trim());
						// Out-of-range ids are ignored without a log, leaving the id the action
						// was constructed with.
						if(tid > 0 && tid <= MAX_ACTION_COUNT)
							tempAction.setId(tid);
					} catch (NumberFormatException e) {
						Log.e(TagCommon.APEX, "Unable to parse action ID for preroll ad #"+adId+": " + accumulator.toString());
					}
				}
				break;
			case TITLE:
				if(tempAction != null)
					tempAction.setType(accumulator.toString().trim());
				break;
			case ACTION_URL:
				if(tempAction != null) {
					tempAction.setValue(accumulator.toString().trim());
				}
				break;
			case RESOURCE_IMAGE_UP:
				if(tempAction != null) {
					tempAction.setButtonUpImage(accumulator.toString().trim());
				}
				break;
			case RESOURCE_IMAGE_DOWN:
				if(tempAction != null) {
					tempAction.setButtonDownImage(accumulator.toString().trim());
				}
				break;
			default:
				break;
			}
		}
	}
	
	// unused XML methods
	@Override public void processingInstruction(String target, String data) throws SAXException {}
	@Override public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
	@Override public void skippedEntity(String name) throws SAXException {}
	@Override public void endPrefixMapping(String prefix) throws SAXException {}
	@Override public void endDocument() throws SAXException {}
	@Override public void startPrefixMapping(String prefix, String uri) throws SAXException {}
	@Override public void setDocumentLocator(Locator locator) {}
	@Override public void startDocument() throws SAXException {}
	
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		Log.w(TagCommon.APEX, "Error parsing preroll content", e);
		hadParseError = true;
		// DefaultHandler.error does nothing, so the parse continues after the flag is set.
		super.error(e);
	}
	
	// Initializes the enums so that their constructors fill the lookup tables.
	static {
		// Calling values() forces each enum to initialize, which runs the constructors that fill
		// the tables; this block comes after the table initializers, so the maps already exist.
		Tag.values();
		TrackerType.values();
	}
	
	enum Tag {
		  ROOT_AD("Ad")
		, CORE_TITLE("AdTitle")
		, CORE_MEDIA_FILE("Mediafile")
		, CORE_ACTION("Action")
		, CORE_TRACKER("Tracker")
		, URL("URL")
		, ID("Id")
		, TITLE("Title")
		, ACTION_URL("ActionURL")
		, RESOURCE_IMAGE_UP("ResourceImgUp")
		, RESOURCE_IMAGE_DOWN("ResourceImgDown");
		
		/**
		 * Each constant registers its lowercased XML tag name, e.g. Mediafile is stored as
		 * mediafile.
		 */
		Tag(String value) {
			tagLookupTable.put(value.toLowerCase(Locale.US), this);
		}
	}
	
	public enum TrackerType {
		  AD_LOADED("ad_loaded")
		, ACTION("action")
		, START("start")
		, TIME_QUARTER("firstQuartile")
		, TIME_HALF("midpoint")
		, TIME_THREE_QUARTER("thirdQuartile")
		, TIME_COMPLETE("complete")
		, END("end")
		, CANCEL("cancel");
		
		/**
		 * Event names are stored lowercased, e.g. firstQuartile becomes firstquartile, matching
		 * the lowercased event attribute.
		 */
		TrackerType(String value) {
			trackerTypeLookupTable.put(value.toLowerCase(Locale.US), this);
		}
	};
}
