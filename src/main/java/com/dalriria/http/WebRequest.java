/*
 * Builds one HTTP request and submits it as a download job to InternetClient's pool. Each
 * download*Async call creates a fresh client, context and GET for the stored URL, and wraps them
 * in the handler for the wanted result type. The parameters collected by addParameter are used
 * only by convertParamsToEntity and addEntityToRequest, which are protected so subclasses can
 * attach a body; createGet never attaches them. The thread name is the URL itself, so two requests
 * for the same URL share one name.
 */
package com.dalriria.http;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * A request to one URL, made with GET; HttpPostRequest sends the parameters with POST instead.
 * Each download runs on InternetClient's pool under the request's thread name, its URL, which
 * InternetClient.cancelRequest takes, and reports to its listener on the thread that started it.
 */
public class WebRequest {

	private final String url;
	/**
	 * Kept in the order they were added; adding a name twice keeps both pairs, so both would be
	 * encoded.
	 */
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	public WebRequest(String url, Context ctx) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getThreadName() {
		return url;
	}

	public void addParameter(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/** A client of its own for each download, as a DefaultHttpClient serves one request at a time. */
	protected AbstractHttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	protected HttpContext getHttpContext() {
		return new BasicHttpContext();
	}

	/** The parameters, form-encoded in UTF-8. */
	protected HttpEntity convertParamsToEntity() {
		try {
			return new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	protected HttpEntityEnclosingRequestBase addEntityToRequest(HttpEntityEnclosingRequestBase request, HttpEntity entity) {
		request.setEntity(entity);
		return request;
	}

	/** A GET, in the request type the download handlers take; it carries no body. */
	private HttpEntityEnclosingRequestBase createGet() {
		// The base class is abstract and leaves getMethod to subclasses, so returning GET's method
		// name makes this send a GET while keeping the entity-enclosing type the handlers take.
		HttpEntityEnclosingRequestBase get = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return HttpGet.METHOD_NAME;
			}
		};
		// URI.create throws IllegalArgumentException on a malformed URL, so such a URL fails here
		// on the calling thread, before any job is submitted.
		get.setURI(URI.create(url));
		return get;
	}

	public void downloadFileAsync(OnDownloadFileListener listener) {
		// The handler is built on the calling thread; only the submitted job runs on the pool.
		InternetClient.submitJob(getThreadName(), new DownloadFileHandler(getHttpClient(), getHttpContext(), createGet(), listener));
	}

	public void downloadStringAsync(OnDownloadStringCompletedListener listener) {
		InternetClient.submitJob(getThreadName(), new DownloadStringHandler(getHttpClient(), getHttpContext(), createGet(), listener));
	}

	public void downloadImageAsync(OnDownloadImageListener listener) {
		InternetClient.submitJob(getThreadName(), new DownloadImageHandler(getHttpClient(), getHttpContext(), createGet(), listener));
	}
}
