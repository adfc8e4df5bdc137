/*
 * Adds the response text to a request's status, holding exactly the string passed to the
 * constructor.
 */
package com.dalriria.http;

/**
 * Result carrying the response body as text. The string is null on error results.
 */
public class WebStringResult extends WebResult {

	private final String string;

	public WebStringResult(String string, int statusCode, String statusReason, boolean success) {
		super(statusCode, statusReason, success);
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
