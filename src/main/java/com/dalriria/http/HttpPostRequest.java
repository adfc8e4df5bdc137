/*
 * Builds POST requests from the WebRequest's URL and parameters and runs them in the background.
 * Each download method attaches the converted parameters as the body and wraps the request in the
 * matching handler with the shared client and context. It then submits the handler to
 * InternetClient under this request's thread name.
 */
package com.dalriria.http;

import android.content.Context;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

public class HttpPostRequest extends WebRequest {


	public HttpPostRequest(String url, Context ctx) {
		super(url, ctx);
	}

	public void uploadFileAsync() {
		
	}

	@Override
	public void downloadFileAsync(OnDownloadFileListener listener) {
		HttpPost post = new HttpPost(this.getUrl());
		HttpEntityEnclosingRequestBase request = addEntityToRequest(post, convertParamsToEntity());
		
		DownloadFileHandler handler = new DownloadFileHandler(
			this.getHttpClient(),
			this.getHttpContext(),
			request,
			listener);

		// The handler is constructed here, so its callbacks run on the caller's thread; the thread
		// name is the key cancelRequest uses.
		InternetClient.submitJob(this.getThreadName(), handler);
	}

	@Override
	public void downloadStringAsync(OnDownloadStringCompletedListener listener) {

		HttpPost post = new HttpPost(this.getUrl());
		HttpEntityEnclosingRequestBase request = addEntityToRequest(post, convertParamsToEntity());
		
		DownloadStringHandler handler = new DownloadStringHandler(
			this.getHttpClient(),
			this.getHttpContext(),
			request,
			listener);

		InternetClient.submitJob(this.getThreadName(), handler);
	}

	@Override
	public void downloadImageAsync(OnDownloadImageListener listener) {

		HttpPost post = new HttpPost(this.getUrl());
		HttpEntityEnclosingRequestBase request = addEntityToRequest(post, convertParamsToEntity());
		
		DownloadImageHandler handler = new DownloadImageHandler(
			this.getHttpClient(),
			this.getHttpContext(),
			request,
			listener);

		InternetClient.submitJob(this.getThreadName(), handler);
	}
}
