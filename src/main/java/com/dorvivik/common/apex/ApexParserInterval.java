/*
 * Reads the ad interval rules from a SAX parse into two public fields that the caller reads once
 * parsing ends. startElement records a Rule's zone and clears the text buffer, characters collects
 * the text, and endElement turns it into a number for the matching zone.
 */
package com.dorvivik.common.apex;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the ad rules XML. Each Rule element names its zone type in the zone attribute,
 * and its text is the number of views between two ads of that type, e.g.
 * {@code <Rule zone="preroll">2</Rule>}. A missing or unreadable rule leaves -1.
 */
public class ApexParserInterval extends DefaultHandler
{
	private String ruleZone;

	// accumulator for text from xml
	StringBuffer accumulator = new StringBuffer();

	// results, available once the parser finishes
	public int intervalPreroll = -1;
	public int intervalInterstitial = -1;

	@Override
	public void characters(char[] buffer, int start, int length)
	{
		accumulator.append(buffer, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		// Clearing on every element start means only text after the latest start tag reaches
		// endElement.
		accumulator.setLength(0);
		if (localName.equals("Rule"))
		{
			ruleZone = atts.getValue("zone");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("Rule") && ruleZone != null)
		{
			int interval;
			try
			{
				interval = Integer.parseInt(accumulator.toString().trim());
			}
			catch (NumberFormatException e)
			{
				// A later Rule for the same zone overwrites an earlier one, even when its text is
				// unreadable and gives -1.
				interval = -1;
			}
			if (ruleZone.equals("preroll"))
			{
				intervalPreroll = interval;
			}
			else if (ruleZone.equals("interstitial"))
			{
				intervalInterstitial = interval;
			}
			ruleZone = null;
		}
	}
}
