/*
 * Reads an interstitial ad XML document through SAX callbacks and produces an image URL, a map of
 * action media files keyed by ID, an ordered list of actions, and a list of impression URLs.
 * startElement clears the text buffer and, for Mediafile, Action and Tracker, sets one of four
 * mode flags along with that element's attributes. endElement then routes the buffered text of
 * URL, Title, ActionURL and ResourceImgUp by whichever flag is set. The mode flags and captured
 * attributes are static, so every instance shares them and they keep their values from one parse
 * to the next. Callers read the public result fields after the parse returns.
 */
package com.dorvivik.common.apex;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApexParserInterstitial extends DefaultHandler implements ContentHandler
{
	// parser state variables
	
	protected static boolean ParsingMediaFileInterstitial = false;
	protected static boolean ParsingMediaFileAction = false;
	protected static boolean ParsingAction = false;
	protected static boolean ParsingTracker = false;
	
	/**
	 * Attribute values captured when a Mediafile or Tracker element starts, and used when its
	 * nested URL element ends.
	 */
	protected static String MediaFileID = "";
	protected static int MediaFileWidth = 0;
	protected static int MediaFileHeight = 0;
	protected static String TrackerEvent = "";
	/**
	 * 1-based action index taken from actionN, -1 until a Tracker supplies one; a Tracker without
	 * actionN keeps the previous tracker's number.
	 */
	protected static int TrackerActionNumber = -1;
	
	
	// accumulator for text from xml
	
	StringBuffer accumulator = new StringBuffer();
	
	// results, available once the parser finishes
	
	public String imageUrl; // interstitial image
	/**
	 * Keyed by the Mediafile id attribute, so a repeated id replaces the earlier entry.
	 */
	public HashMap <String, ApexMediaFile> mediaFiles = new HashMap <String, ApexMediaFile> (); // mediafiles for actions
	public ArrayList <ApexInterstitialAction> actions = new ArrayList <ApexInterstitialAction> (); // interstitial actions
	public ArrayList <String> impressionUrls = new ArrayList <String>(); // impression strings
	
	// XML parsing
	
	@Override
	public void characters(char[] buffer, int start, int length)
	{
		// SAX may deliver an element's text in several calls, so chunks are appended; because the
		// buffer is cleared only at start tags, at an end tag it holds the text since the most
		// recent start tag.
		accumulator.append(buffer, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		accumulator.setLength(0);
		if (localName.equals("Mediafile"))
		{
			String assetType = atts.getValue("assetType");
			// Asset types other than banner and action leave all four flags as they were.
			if (assetType.equals("banner"))
			{
				ParsingMediaFileInterstitial = true;
				ParsingMediaFileAction = false;
				ParsingAction = false;
				ParsingTracker = false;
			}
			else if (assetType.equals("action"))
			{
				ParsingMediaFileInterstitial = false;
				ParsingMediaFileAction = true;
				ParsingAction = false;
				ParsingTracker = false;
				// extract the mediafile ID for later reference
				MediaFileID = atts.getValue("id");
				// A missing or non-numeric width or height makes parseInt throw, and nothing here
				// catches it.
				MediaFileWidth = Integer.parseInt(atts.getValue("width"));
				MediaFileHeight = Integer.parseInt(atts.getValue("height"));
				
			}
		}
		else if (localName.equals("Action"))
		{
			// Actions are appended in document order, so the Nth Action element sits at index N-1,
			// which is what tracker actionN values are matched against.
			ParsingMediaFileInterstitial = false;
			ParsingMediaFileAction = false;
			ParsingAction = true;
			ParsingTracker = false;
			// create a new action
			ApexInterstitialAction newAction = new ApexInterstitialAction();
			// add it to the actions array
			actions.add(newAction);
		}
		else if (localName.equals("Tracker"))
		{
			ParsingMediaFileInterstitial = false;
			ParsingMediaFileAction = false;
			ParsingAction = false;
			ParsingTracker = true;
			TrackerEvent = atts.getValue("event");
			String value = atts.getValue("actionN");
			if (value != null)
			{
				TrackerActionNumber = Integer.parseInt(value);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Only start tags switch modes, apart from the reset at the end of a Tracker, so a URL
		// that ends after its Mediafile has closed is still routed by the last mode set.
		if (ParsingMediaFileInterstitial)
		{
			if (localName.equals("URL"))
			{
				imageUrl = accumulator.toString().trim();
			}
		}
		else if (ParsingMediaFileAction)
		{
			if (localName.equals("URL"))
			{
				ApexMediaFile mediaFile = new ApexMediaFile();
				mediaFile.mediaURL = accumulator.toString().trim();
				mediaFile.mediaWidth = MediaFileWidth;
				mediaFile.mediaHeight = MediaFileHeight;
				// URL text alone does not fix the mediafile; width, height and ID come from the
				// enclosing Mediafile's attributes.
				mediaFiles.put(MediaFileID, mediaFile);
			}
		}
		else if (ParsingAction)
		{
			if (localName.equals("Title"))
			{
				// Only the title Website sets a type; any other title leaves actionType as the
				// constructor set it.
				if (accumulator.toString().trim().equals("Website"))
				{
					// The last list entry is the action whose Action element is currently open.
					ApexInterstitialAction currentAction = actions.get(actions.size()-1);
					currentAction.actionType = ApexInterstitialAction.ACTION_WEBSITE;
				}
			}
			else if (localName.equals("ActionURL"))
			{
				ApexInterstitialAction currentAction = actions.get(actions.size()-1);
				String actionString = accumulator.toString().trim();
				currentAction.actionString = actionString;
			}
			else if (localName.equals("ResourceImgUp"))
			{
				ApexInterstitialAction currentAction = actions.get(actions.size()-1);
				// The ResourceImgUp text is a Mediafile id, so that Mediafile must appear earlier
				// in the document; otherwise get returns null and the action gets no media file.
				ApexMediaFile mediaFile = mediaFiles.get(accumulator.toString().trim());
				currentAction.mediaFile = mediaFile;
			}
		}
		else if (ParsingTracker)
		{
			if (localName.equals("URL"))
			{
				if (TrackerEvent.equals("ad_loaded"))
				{
					impressionUrls.add(accumulator.toString().trim());
				}
				else if (TrackerEvent.equals("action"))
				{
					// Converts the 1-based number to a list index, e.g. actionN 2 with three
					// actions adds the URL to actions.get(1); out-of-range numbers drop the URL.
					if (TrackerActionNumber > 0 && TrackerActionNumber <= actions.size())
					{
						ApexInterstitialAction currentAction = actions.get(TrackerActionNumber-1);
						currentAction.clickURLs.add(accumulator.toString().trim());
					}
				}
			}
			else if (localName.equals("Tracker"))
			{
				// Clearing the flag stops URLs after this Tracker from being read as tracker URLs.
				ParsingTracker = false;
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
}
