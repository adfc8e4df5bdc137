/*
 * Runs one feed request and parse for any BaseFeedHandler. It asks the handler for its URL, body
 * and method, opens the HTTP stream, and feeds that stream through a SAX parser with the handler
 * as the callback target. It then returns the list the handler built.
 */
package com.dorvivik.gamefront.walkthroughs.handler;

import com.dorvivik.common.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XmlParser {

    private static final Class<?> TAG = XmlParser.class;
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Network and XML errors propagate to the caller. If the parse fails midway, nothing is
     * returned, even though the handler may hold partial results.
     */
    public static <M, H extends BaseFeedHandler<M>> ArrayList<M> parseSAX(H xmlHandler)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        URL feedUrl = xmlHandler.getFeedUrl();
        Log.d(TAG, "crashgetURL---" + feedUrl);
        InputStream stream = getInputStream(feedUrl
                , xmlHandler.getBodyContent(), xmlHandler.isPost());
        try {
            parser.parse(stream, xmlHandler);
            Log.d(TAG, "crashstream---sucess");
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            stream.close();
        }
        Log.d(TAG, "crashparse---endparse");

        // The list comes from the handler's own state, which startDocument resets, so each call
        // returns the results of this parse only.
        return xmlHandler.getElements();
    }

    /*
     * Get InputStream depending on method GET or POST
     */
    private static InputStream getInputStream(URL feedUrl, String bodyContent,
                                              boolean isPost) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) feedUrl.openConnection();
        // Only a read timeout is set here. A stalled read fails with an IOException after 30
        // seconds.
        conn.setReadTimeout(TIMEOUT_MILLIS);
        InputStream inputStream = null;
        if (isPost) {
            conn.setRequestMethod("POST");
            // Let the run-time system (RTS) know that we want input.
            conn.setDoInput(true);
            // Let the RTS know that we want to do output.
            conn.setDoOutput(true);
            // setFollowRedirects is static, so it changes the redirect default for every
            // HttpURLConnection in the process, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            // Specify the content type.
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Output the stream to the connection.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {
                // writeBytes writes only the low byte of each char, so the body must be plain
                // ASCII form data. A null body throws NullPointerException.
                out.writeBytes(bodyContent);
                out.flush();
            } finally {
                out.close();
            }
            inputStream = conn.getInputStream();

        } else {
            // For HTTP error statuses, getInputStream throws an IOException, which reaches
            // parseSAX's caller before any parsing starts.
            inputStream = conn.getInputStream();
        }
        return inputStream;
    }

}
