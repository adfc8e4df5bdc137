/*
 * Immutable base for all request results; subclasses add the received body, and all three values
 * are fixed at construction.
 */
package com.dalriria.http;

/**
 * Outcome of a request: the HTTP status and reason (0 and the error's message when no response
 * came), and whether the body was received.
 */
public class WebResult {

	private final int statusCode;
	private final String statusReason;
	/**
	 * Can be false while a status code is set, e.g. 404 for a missing path.
	 */
	private final boolean success;

	public WebResult(int statusCode, String statusReason, boolean success) {
		this.statusCode = statusCode;
		this.statusReason = statusReason;
		this.success = success;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusReason() {
		return statusReason;
	}

	public boolean isSuccess() {
		return success;
	}
}
