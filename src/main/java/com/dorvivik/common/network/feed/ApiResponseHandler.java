/*
 * SAX handler base that turns the shared response elements ApiResponse, Success and Description
 * into fields of an ApiResponseItem and passes every other known element to a subclass. A static
 * table filled by the Element constructors is merged with the subclass table when the handler is
 * built. At each start tag the local name is looked up, and an ApiResponse start creates the
 * current item through newContent. At each end tag BaseFeedHandler hands over the trimmed text,
 * and endElement sends common elements to endCommonElement and the rest to endSpecializedElement.
 * A closing ApiResponse appends the current item to items.
 */
package com.dorvivik.common.network.feed;

import com.dorvivik.common.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class ApiResponseHandler<T extends ApiResponseItem, E extends Enum<?>> extends BaseFeedHandler<T, Enum<?>> {
    private static HashMap<String, Element> lookupTable = new HashMap<String, ApiResponseHandler.Element>();

    // Force the enum to load so its constructors fill the lookup table.
    static {
        Element.values();
    }

    public ApiResponseHandler(HashMap<String, E> lookupTable) {
        super(getMergedLookupTable(lookupTable));
    }

    /**
     * Copies the common table, then lets the subclass table override it: if a subclass maps
     * "success" to its own constant, that key reaches endSpecializedElement instead of setting the
     * success flag.
     */
    private static HashMap<String, Enum<?>> getMergedLookupTable(HashMap<String, ? extends Enum<?>> specializedLookupTable) {
        HashMap<String, Enum<?>> mergedLookupTable = new HashMap<String, Enum<?>>(lookupTable);
        mergedLookupTable.putAll(specializedLookupTable);
        return mergedLookupTable;
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        startElement(getElement(localName), attributes);
    }

    /**
     * Overrides that do not call this version lose the creation of a new item at each ApiResponse
     * start.
     */
    protected void startElement(Enum<?> element, Attributes attributes) {
        if (element == Element.API_RESPONSE) {
            currentItem = newContent();
        }
    }

    /**
     * Reads an integer attribute, trimming spaces first: " 12 " gives 12, while a missing value or
     * one such as "abc" gives defaultVal, and the parse error is logged.
     */
    protected int getAttributeValue(Attributes attributes, String key, int defaultVal) {
        int value = defaultVal;
        String valueStr = attributes.getValue(key);

        if (valueStr != null) {
            try {
                value = Integer.parseInt(valueStr.trim());
            } catch (NumberFormatException e) {
                Log.e(getClass(), "Error parsing attribute: " + valueStr, e);
            }
        }

        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void endElement(Enum<?> element, String value) {
        if (element instanceof Element) {
            endCommonElement((Element) element, value);
        } else {
            endSpecializedElement((E) element, value);
        }
    }

    protected  void endCommonElement(Element element, String value) {
        switch (element) {
            case API_RESPONSE:
                items.add(currentItem);
                break;
            case SUCCESS:
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text, including empty, gives false.
                currentItem.success = Boolean.parseBoolean(value);
                break;
            case DESCRIPTION:
                currentItem.description = value;
                break;

            default:
                break;
        }
    }

    /**
     * Called at each ApiResponse start; it must return a fresh item, because each one is added to
     * items when its ApiResponse element closes.
     */
    protected abstract T newContent();

    /**
     * Receives the trimmed text of each element found in the subclass table.
     */
    protected abstract void endSpecializedElement(E element, String value);

    /**
     * Each constant registers its lower-cased XML name in the static table as it is constructed.
     */
    enum Element {
        API_RESPONSE("ApiResponse"),
        SUCCESS("Success"),
        DESCRIPTION("Description");

        Element(String value) {
            lookupTable.put(value.toLowerCase(), this);
        }
    }
}
