/*
 * Stages of an ad download: idle, fetching then fetched XML, fetching the image, cached.
 */
package com.dorvivik.common.apex;

/**
 * Indicates the download state for the ad.
 *
 */
public enum ApexAdDownloadState {

	IDLE,

	/** Fetching the ad XML data */
	FETCHING_XML,

	/** Fetched the XML, waiting to fetch image */
	FETCHED_XML,

	/** Fetching the image */
	IN_PROGRESS,

	/** Image fetched and cached */
	CACHED;

}
