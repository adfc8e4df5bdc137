/*
 * Base SAX handler that collects parsed items of type T into a list. startDocument resets the list
 * and the text buffer, characters appends all text seen, and each end tag that falls inside an
 * item looks up its lower-cased local name and passes the trimmed text to the subclass. The buffer
 * is cleared after every end tag, so each element gets only the text written since the previous
 * end tag. Subclasses supply the feed URL and may override the request options, which default to
 * no body, not POST and no debug.
 */
package com.dorvivik.common.network.feed;

import com.dorvivik.common.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseFeedHandler<T, E extends Enum<?>> extends DefaultHandler {

    protected StringBuilder builder;
    protected T currentItem;
    protected ArrayList<T> items;
    protected boolean parsingItemStarted;

    private HashMap<String, E> elementLookupTable;

    public BaseFeedHandler(HashMap<String, E> elementLookupTable) {
        this.elementLookupTable = elementLookupTable;
    }

    /**
     * Null until startDocument has run.
     */
    public ArrayList<T> getElements() {
        return items;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        items = new ArrayList<T>();
        builder = new StringBuilder();
    }

    public String getBodyContent(){
        return null;
    }

    public Boolean isPost(){
        return false;
    }

    public boolean isDebugEnabled(){
        return false;
    }

    public abstract URL getFeedUrl();
    
    @Override
    public final void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Outside an item nothing is read, and the text seen so far is dropped so that it does
        // not reach the first item's first field.
        if (currentItem == null && !parsingItemStarted) {
            builder.setLength(0);
            return;
        }

        E element = getElement(localName);

        if (element != null) {
            try {
                // Exceptions from subclass handling are logged and swallowed, so one bad field,
                // such as a non-numeric count, does not stop the parse.
                endElement(element, builder.toString().trim());
            } catch (Exception e) {
                Log.e(getClass(), "Error processing feed element", e);
            }
        }
        builder.setLength(0);
    }

    protected abstract void endElement(E element, String value);

    protected E getElement(String localName) {
        // Lower-casing with Locale.US makes lookups ignore tag case the same way on every device:
        // "ContentID" becomes "contentid".
        return elementLookupTable.get(localName.toLowerCase(Locale.US));
    }
}
