/*
 * Adds the decoded Bitmap to WebResult's status, reason and success flag; the image is null on any
 * failure.
 */
package com.dalriria.http;

import android.graphics.Bitmap;

public class WebImageResult extends WebResult {

	private Bitmap image;

	public WebImageResult(Bitmap image, int statusCode, String statusReason,
			boolean success) {
		super(statusCode, statusReason, success);
		
		this.image = image;
	}

	public Bitmap getImage() {
		return this.image;
	}
}
