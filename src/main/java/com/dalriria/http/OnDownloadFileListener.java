/*
 * Callbacks for file downloads: progress updates while reading, then the completion result.
 */
package com.dalriria.http;

public interface OnDownloadFileListener extends IAsyncListener {

	void OnProgressUpdatedResult(WebFileProgressResult progress);

	void OnWebFileCompletedResult(WebFileResult result);
}
