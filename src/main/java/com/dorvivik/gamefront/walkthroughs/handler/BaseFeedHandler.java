/*
 * Serves as a SAX handler base that describes its own HTTP request (URL, POST flag, body) and
 * exposes the elements it parsed.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseFeedHandler<T> extends DefaultHandler {

    public abstract URL getFeedUrl();

    public abstract ArrayList<T> getElements();

    public abstract String getBodyContent();

    public abstract boolean isPost();
    
    public boolean isDebugEnabled()
    {
        return false;
    }
}
