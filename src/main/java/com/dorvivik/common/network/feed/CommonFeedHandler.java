/*
 * SAX handler base that parses a content collection feed into CommonFeedItem objects, with a
 * subclass handling any extra elements. Common element names are registered in a static table by
 * the Element constructors and merged with the subclass table at construction, the subclass
 * winning on equal keys. A ContentCollection start records the page and total counts from its
 * attributes, a Content start creates an item through newContent, and end tags fill that item's
 * fields. Tag values are joined into tagBuilder and turned into the item's tag list when
 * TagCollection closes, and a closing Content adds the item to items.
 */
package com.dorvivik.common.network.feed;

import com.dorvivik.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class CommonFeedHandler<T extends CommonFeedItem, E extends Enum<?>> extends BaseFeedHandler<T, Enum<?>> {
    private static final String PAGECOUNT = "PageCount";
    private static final String TOTALCOUNT = "TotalCount";
    private static HashMap<String, Element> lookupTable = new HashMap<String, CommonFeedHandler.Element>();

    // Force the enum to load so its constructors fill the lookup table.
    static {
        Element.values();
    }

    /**
     * totalCount and totalPages are set from the ContentCollection attributes as that element
     * starts.
     */
    public int totalCount;
    public int totalPages;
    /**
     * Comma-joined text of the Tag values seen since the last TagCollection closed; null when none
     * are pending.
     */
    private StringBuilder tagBuilder;

    public CommonFeedHandler(HashMap<String, E> lookupTable) {
        super(getMergedLookupTable(lookupTable));
    }

    private static HashMap<String, Enum<?>> getMergedLookupTable(HashMap<String, ? extends Enum<?>> specializedLookupTable) {
        HashMap<String, Enum<?>> mergedLookupTable = new HashMap<String, Enum<?>>(lookupTable);
        mergedLookupTable.putAll(specializedLookupTable);
        // Because putAll runs after the copy, a subclass key equal to a common one replaces the
        // common entry.
        return mergedLookupTable;
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        
        // Unknown names resolve to null and match no branch below.
        startElement(getElement(localName), attributes);
    }

    protected void startElement(Enum<?> element, Attributes attributes) {
        if (element == Element.CONTENT) {
            currentItem = newContent();
        } else if(element == Element.CONTENTCOLLECTION){
            // A missing or unparsable PageCount gives 1 page, and a missing TotalCount gives -1.
            totalPages = getAttributeValue(attributes, PAGECOUNT, 1);
            totalCount = getAttributeValue(attributes, TOTALCOUNT, -1);
        }
    }

    /**
     * Same parsing as in ApiResponseHandler: the trimmed value is parsed, and a missing or bad
     * value falls back to defaultVal.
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
            // The merged table holds only common Element values and subclass E values, so anything
            // that is not an Element here is an E.
            endSpecializedElement((E) element, value);
        }
    }

    protected  void endCommonElement(Element element, String value) {
        switch (element) {
            case CONTENT:
                items.add(currentItem);
                break;
            case CONTENTID:
                currentItem.contentId = value;
                break;
            case TITLE:
                currentItem.contentTitle = value;
                break;
            case DESCRIPTION:
                currentItem.contentDescription = value;
                break;
            case PUBLISHEDDATE:
                currentItem.setPublishedDate(value);
                break;
            case SUBMITTER:
                currentItem.submitter = value;
                break;
            case SITEURL:
                currentItem.setSiteUrl(value);
                break;
            case THUMBNAIL:
            // Both element names set the same field, so when an item has both, whichever closes
            // later wins.
            case THUMBNAILURL:
                currentItem.setThumbnailUrl(value);
                break;
            case COMMENTCOUNT:
                // Integer.parseInt throws on empty or non-numeric text; BaseFeedHandler logs the
                // exception and the count keeps its previous value.
                currentItem.commentCount = Integer.parseInt(value);
                break;
            case VIEWCOUNT:
                currentItem.viewCount = Integer.parseInt(value);
                break;
            case RATING:
                currentItem.rating = Integer.parseInt(value);
                break;
            case MATURITY_RATING:
                currentItem.maturityRating = value;
                break;
                
            // The first Tag creates the builder with no leading comma and later ones prepend one:
            // tags "news" then "sport" build "news,sport".
            case TAG:
                String comma = "";
                if (tagBuilder == null) {
                    tagBuilder = new StringBuilder();
                } else {
                    comma = ",";
                }
                
                // Append to builder.
                tagBuilder.append(String.format("%s%s", comma, value));
                break;
                
            // Resetting the builder after storing the list keeps one item's tags out of the next
            // item's list.
            case TAGCOLLECTION:
                currentItem.tags = handleTags();
                tagBuilder = null;
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Splits the joined text back into a list: "news,sport" gives [news, sport]. Returns null when
     * no Tag was seen or the joined text is empty.
     */
    private ArrayList<String> handleTags() {
        ArrayList<String> tags = null;
        if (tagBuilder != null && tagBuilder.length() != 0) {
            tags = new ArrayList<String>();
            final String[] tagArray = tagBuilder.toString().split(",");
            for (int i=0; i<tagArray.length; i++) {
                tags.add(tagArray[i]);
            }
        }
        return tags;
    }

    protected abstract T newContent();

    protected abstract void endSpecializedElement(E element, String value);

    /**
     * Each constant registers its name lower-cased with Locale.US, matching the lookup in
     * BaseFeedHandler.
     */
    enum Element {
        TAG("Tag"),
        TAGCOLLECTION("TagCollection"),
        CONTENTCOLLECTION("ContentCollection"),
        CONTENTID("ContentID"),
        CONTENT("Content"),
        TITLE("ContentTitle"),
        DESCRIPTION("ContentDescription"),
        PUBLISHEDDATE("PublishedDate"),
        SUBMITTER("Submitter"),
        SITEURL("Url"),
        THUMBNAIL("Thumbnail"),
        THUMBNAILURL("ThumbNailURL"),
        COMMENTCOUNT("CommentCount"),
        VIEWCOUNT("ViewCount"),
        RATING("Rating"),
        MATURITY_RATING("MaturityRating");

        Element(String value) {
            lookupTable.put(value.toLowerCase(Locale.US), this);
        }
    }
}
