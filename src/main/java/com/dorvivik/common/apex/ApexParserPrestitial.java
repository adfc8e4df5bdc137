/*
 * Collects the prestitial's image URL and its impression tracker URLs from a SAX parse into public
 * fields read after parsing. Two flags record whether the parser is inside a Mediafile or an
 * ad_loaded Tracker. Each URL element's trimmed text goes to whichever of the two is open when
 * that URL ends.
 */
package com.dorvivik.common.apex;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for prestitial ad XML: the image of the banner Mediafile and the URLs of its
 * ad_loaded trackers, which are fired when the prestitial has been shown.
 */
public class ApexParserPrestitial extends DefaultHandler
{
	private boolean parsingMediaFile = false;
	private boolean parsingImpressionTracker = false;

	// accumulator for text from xml
	StringBuffer accumulator = new StringBuffer();

	// results, available once the parser finishes
	public String imageUrl;
	public ArrayList<String> impressionUrls = new ArrayList<String>();

	@Override
	public void characters(char[] buffer, int start, int length)
	{
		accumulator.append(buffer, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		accumulator.setLength(0);
		if (localName.equals("Mediafile"))
		{
			parsingMediaFile = true;
		}
		else if (localName.equals("Tracker"))
		{
			// Trackers for any other event clear the flag, so their URLs are dropped.
			parsingImpressionTracker = "ad_loaded".equals(atts.getValue("event"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("Mediafile"))
		{
			parsingMediaFile = false;
		}
		else if (localName.equals("Tracker"))
		{
			parsingImpressionTracker = false;
		}
		else if (localName.equals("URL"))
		{
			if (parsingMediaFile)
			{
				// A later Mediafile URL replaces an earlier one; the Mediafile check comes first,
				// so a URL inside both goes to the image.
				imageUrl = accumulator.toString().trim();
			}
			else if (parsingImpressionTracker)
			{
				impressionUrls.add(accumulator.toString().trim());
			}
		}
	}
}
