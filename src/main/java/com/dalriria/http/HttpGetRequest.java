package com.dalriria.http;

import android.content.Context;

import org.apache.http.protocol.HttpContext;

/**
 * GET variant of WebRequest that adds only a constructor.
 */
public class HttpGetRequest extends WebRequest {

	private HttpContext httpContext;

	public HttpGetRequest(String url, Context ctx) {
		super(url, ctx);
	}
}
