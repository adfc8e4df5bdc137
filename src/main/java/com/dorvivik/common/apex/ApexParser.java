/*
 * SAX handler that turns AMAST ad XML into an ApexAsset. startElement clears the text buffer and
 * opens a section flag (media file, click-through, impression tracker or click tracker).
 * endElement stores the trimmed text of each URL element under the open section and closes the
 * section at its end tag. endDocument builds an ApexAsset for an Apex decision or an ApexAssetDART
 * for a DART decision only when every required piece is present; otherwise apexAsset stays null.
 * Callers read the public fields after parse returns.
 */
package com.dorvivik.common.apex;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApexParser extends DefaultHandler implements ContentHandler{

	public String xml;

	public String imageUrl;
	public String clickThroughUrl;
	public String DARTCreativeID;

	public ArrayList<String> impressionUrls = new ArrayList<String>();
	public ArrayList<String> clickUrls = new ArrayList<String>();

	public ApexAsset apexAsset;

	/**
	 * endElement checks these in a fixed else-if order, so only the first set flag is honored.
	 */
	boolean  isParsingMediaFile = false;
	boolean  isParsingClickThrough = false;
	boolean  isParsingTrackerImpression = false;
	boolean  isParsingTrackerClick = false;
	
	/**
	 * Set from the AMAST decision attribute; isRemnant turns off all capture in endElement.
	 */
	boolean isApex = false;
	boolean isDart = false;
	boolean isRemnant = false;
	
	/**
	 * Holds the text seen since the last start tag, since startElement clears it.
	 */
	StringBuffer accumulator = new StringBuffer();

	final String TagAmast           = "AMAST";
	final String TagDecision        = "decision";
	final String TagDecisionApex    = "Apex";
	final String TagDecisionDART    = "DART";
	final String TagMediaFile       = "Mediafile";
	final String TagUrl             = "URL";
	final String TagClickThroughUrl = "ClickThrough";
	final String TagTracker         = "Tracker";
	final String TagEvent           = "event";
	final String TagEventImpression = "ad_loaded";
	final String TagEventClick      = "click";
	final String TagDART            = "DART";
	final String TagDARTCreativeID = "CreativeID";
		
    /**
     * SAX may deliver one text node in several calls, so text is appended rather than replaced.
     */
    @Override
    public void characters(char[] buffer, int start, int length) {
    	accumulator.append(buffer, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
    	// All four parts are required; if any is missing, apexAsset stays null.
    	if(isApex) {
    		if ((imageUrl == null) || (clickThroughUrl == null) || (impressionUrls.size() == 0) || (clickUrls.size() == 0)) {
    			return;
    		}
    		
    		apexAsset = new ApexAsset(imageUrl, clickThroughUrl, impressionUrls, clickUrls);
    	} else if((isDart) && (DARTCreativeID != null) && (impressionUrls.size() != 0) && (clickUrls.size() != 0)) {
    		apexAsset = new ApexAssetDART(impressionUrls, clickUrls, DARTCreativeID);    		
    	}
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
    	if(!isRemnant) {
    		if( isParsingMediaFile ) {
    			// A later URL inside the same or another Mediafile overwrites the earlier one.
    			if( localName.equals(TagUrl)) {
    				imageUrl = accumulator.toString().trim();
    			}else if( localName.equals(TagMediaFile) ) {
    				isParsingMediaFile = false;
    			}
    		} else if( isParsingClickThrough ) {
    			if( localName.equals(TagUrl)) {
    				clickThroughUrl = accumulator.toString().trim();
    			} else if( localName.equals(TagClickThroughUrl) ) {
    				isParsingClickThrough = false;
    			}
    		} else if( isParsingTrackerImpression ) {
    			if( localName.equals(TagUrl) ) {
    				// Each URL in an impression tracker adds one entry, so several trackers
    				// accumulate.
    				impressionUrls.add(accumulator.toString().trim());
    			} else if( localName.equals(TagTracker) ) {
    				isParsingTrackerImpression = false;
    			}		
    		} else if( isParsingTrackerClick ) {
    			if( localName.equals(TagUrl) ) {
    				clickUrls.add(accumulator.toString().trim());
    			}else if( localName.equals(TagTracker) ) {
    				isParsingTrackerClick = false;
    			}			
    		}
    	}
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    	// Nothing required here
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
    		throws SAXException {
    	// Nothing required here
    }

    @Override
    public void processingInstruction(String target, String data)
    		throws SAXException {
    	// Nothing required here
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
    	// External entities are never loaded
    	return new InputSource(new StringReader(""));
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    	// Nothing required here
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    	// Nothing required here
    }

    @Override
    public void startDocument() throws SAXException {
    	// Nothing required here
    }

    @Override
    public void startElement(String uri, String localName, String qName,
    		Attributes atts) {
    	accumulator.setLength(0);

    	// Compares case-sensitively: "Apex" or "DART" pick a type, and any other value marks the
    	// ad as remnant.
    	if( localName.equals(TagAmast) ) {
    		String decision = atts.getValue(TagDecision);
    		if( decision.equals(TagDecisionApex) ) {
    			isApex = true;
    		} else if(decision.equals(TagDecisionDART)) {
    			isDart = true;
    		} else {
    			isRemnant = true;
    		}
    	} else if( localName.equals(TagMediaFile) ) {
    		isParsingMediaFile = true;
    	} else if( localName.equals(TagClickThroughUrl) ) {
    		isParsingClickThrough = true;
    	} else if( localName.equals(TagTracker) ) {
    		// Only ad_loaded and click open a section; trackers with other events are skipped.
    		String type = atts.getValue(TagEvent);
    		if( type.equals(TagEventImpression) ) {
    			isParsingTrackerImpression = true;
    		} else if( type.equals(TagEventClick) ) {
    			isParsingTrackerClick = true;
    		}
    	} else if(localName.equals(TagDART)) {
    		// Reads the creative ID from an attribute of the DART element, not from its text.
    		DARTCreativeID = atts.getValue(TagDARTCreativeID);
    	}
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
    		throws SAXException {
    	// Nothing required here
    }
}
