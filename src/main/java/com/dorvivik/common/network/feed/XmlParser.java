/*
 * Fetches an XML feed over HTTP and runs it through a SAX parser, with a BaseFeedHandler both
 * describing the request and collecting the results. parseSAX reads the URL, body and method from
 * the handler, opens the stream through getInputStream, parses into that same handler, then
 * returns the handler's collected elements, so getElements is read only after parsing has
 * finished.
 */
package com.dorvivik.common.network.feed;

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

/**
 * This class handles parsing of XML files
 * 
 * 
 */
public class XmlParser {
	private static final int TIMEOUT_MILLIS = 30 * 1000;

	public static <M, H extends BaseFeedHandler<M, ?>> ArrayList<M> parseSAX(H xmlHandler) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities from remote feeds
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		URL feedUrl = xmlHandler.getFeedUrl();
		String urlContent = xmlHandler.getBodyContent();
		Boolean isPost = xmlHandler.isPost();

		// The stream is opened before the try, so a connection failure propagates with nothing to
		// close; once it is open, the finally closes it even when parsing throws.
		InputStream stream = getInputStream(feedUrl, urlContent, isPost);
		try {
			parser.parse(stream, xmlHandler);
		} finally {
			stream.close();
		}
		return xmlHandler.getElements();
	}

	private static InputStream getInputStream(URL feedUrl, String body, Boolean isPost) throws IOException {
		InputStream inputStream;
		HttpURLConnection conn = (HttpURLConnection) feedUrl.openConnection();
		conn.setReadTimeout(TIMEOUT_MILLIS);

		if(isPost) {
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// setFollowRedirects is static, so it changes redirect handling for every
			// HttpURLConnection created afterwards in the process, not only this one.
			HttpURLConnection.setFollowRedirects(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			try {
				out.writeBytes(body);
				out.flush();
			}
			finally {
				out.close();
			}

			// The response is read only after the body has been written and its stream closed;
			// both branches hand back the raw response stream for the caller to close.
			inputStream = conn.getInputStream();

		}
		else {
			inputStream = conn.getInputStream();
		}
		return inputStream;
	}
}
