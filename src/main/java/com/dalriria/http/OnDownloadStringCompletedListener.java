package com.dalriria.http;

/**
 * Single-callback listener with no progress updates, unlike the file and image listeners.
 */
public interface OnDownloadStringCompletedListener extends IAsyncListener {

	/**
	 * This is invoked when an entire file has been downloaded as a string. 
	 */
	void OnWebStringCompletedResult(WebStringResult result);
}
