/*
 * Immutable progress snapshot posted during a download: the bytes read so far, and the
 * whole-number percent of the content length, or 0 when that length is unknown.
 */
package com.dalriria.http;

public class WebFileProgressResult {

	private int
		totalAmountDownloaded = 0,
		percentDownloaded = 0;
	
	public WebFileProgressResult(int totalDownloaded,
			int percentDownloaded) {
		
		totalAmountDownloaded = totalDownloaded;
		this.percentDownloaded = percentDownloaded;
	}

	public int getTotalAmountDownloaded() {
		return totalAmountDownloaded;
	}

	public int getPercentDownloaded() {
		return percentDownloaded;
	}
}
