/*
 * Plain holder for a media URL, its size and its view.
 */
package com.dorvivik.common.apex;

import android.widget.ImageView;

public class ApexMediaFile
{
	public String mediaURL;
	public int mediaHeight;
	public int mediaWidth;
	public ImageView media;
}
