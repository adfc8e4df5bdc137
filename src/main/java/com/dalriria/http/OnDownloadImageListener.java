/*
 * Callbacks for image downloads: progress updates while reading, then the decoded-image result.
 */
package com.dalriria.http;

public interface OnDownloadImageListener extends IAsyncListener {

	void OnProgressUpdatedResult(WebFileProgressResult progress);

	void OnWebImageCompletedResult(WebImageResult result);
}
