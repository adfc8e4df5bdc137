/*
 * Supplies the text, comment count and per-slot thumbnail URLs the gallery adapter displays.
 */
package com.dorvivik.common.gallery;

import android.content.Context;

public interface GalleryContent {
	public int getCommentCount();
	public String getTitle();
	public String getDescription();
	public String getThumbnailUrl(Context ctx, int imageIndex, int itemType);
}
