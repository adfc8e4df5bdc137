/*
 * Pairs a request's status with the downloaded file, returning from getFile exactly the file the
 * constructor was given.
 */
package com.dalriria.http;

import java.io.File;

/**
 * Result carrying the file the response body was saved to. The file is null on error results.
 */
public class WebFileResult extends WebResult {

	private final File file;

	public WebFileResult(File file, int statusCode, String statusReason, boolean success) {
		super(statusCode, statusReason, success);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
