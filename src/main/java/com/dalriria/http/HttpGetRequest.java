/*
 * GET request; all behaviour comes from WebRequest with the given URL and context.
 */
package com.dalriria.http;

import android.content.Context;

public class HttpGetRequest extends WebRequest {

	public HttpGetRequest(String url, Context ctx) {
		super(url, ctx);
	}
}
