package com.dorvivik.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorvivik.common.network.ImageDownloader;

/** An image view that can be hooked up to the {@link com.dorvivik.common.network.ImageDownloader}. */
public class DownloadedImageView extends ImageView {
	/**
	 * These fields keep the last request so that checkIfImageReleased can repeat it unchanged.
	 */
	private ImageDownloader.ImageDownloadListener listener;
	private int downloadBackgroundColor = Color.BLACK;
	private String url;
	private int sampleSize = 1;

	public DownloadedImageView(Context context) {
		super(context);
	}

	public DownloadedImageView(Context context, AttributeSet set) {
		super(context, set);
	}

	public DownloadedImageView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	/**
	 * Reuses the color, listener and sample size from the previous call; the defaults are black,
	 * null and 1.
	 */
	public void download(String url) {
		download(url, downloadBackgroundColor, listener, sampleSize);
	}

	/**
	 * Keeps the sample size from the previous request.
	 */
	public void download(String url, int downloadBackgroundColor, ImageDownloader.ImageDownloadListener listener) {
		download(url, downloadBackgroundColor, listener, sampleSize);
	}

	public void download(String url, int downloadBackgroundColor, ImageDownloader.ImageDownloadListener listener, int sampleSize) {
		// The fields are stored even for a null or empty URL; no download starts in that case, and
		// later retries also do nothing.
		this.url = url;
		this.downloadBackgroundColor = downloadBackgroundColor;
		this.listener = listener;
		this.sampleSize = sampleSize;

		if (url != null && url.length() > 0) {
			ImageDownloader.download(url, this, listener, downloadBackgroundColor, sampleSize);
		}
	}


	/**
	 * The image view can be set to an image on another view which is later disassociated when a view is reused in
	 * the case of list and grid views.
	 *
	 * If an image is disassociated and it is currently not downloading again then it needs to be downloaded again.
	 */
	protected void checkIfImageReleased() {
		// Re-downloads only when the shown bitmap has been recycled and no download is already
		// running for this view. This keeps repeated measure, layout and draw passes from starting
		// duplicate downloads.
		final Drawable drawable = getDrawable();
		if(drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
			if(bmp != null && bmp.isRecycled()) {
				if(!ImageDownloader.isDownloading(this)) {
					download(url, downloadBackgroundColor, listener, sampleSize);
				}
			}
		}
	}

	@Override public void setImageDrawable(Drawable drawable) {
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
			if(bmp != null && bmp.isRecycled()) {
				// A recycled bitmap is replaced by null, so the view shows nothing instead of
				// trying to draw it.
				drawable = null;
			}
		}

		try {
			super.setImageDrawable(drawable);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The same pattern is used in every override below: check before calling super, then
		// swallow a RuntimeException and check again. This skips that pass rather than crashing.
		checkIfImageReleased();
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		checkIfImageReleased();
		try {
			super.onLayout(changed, left, top, right, bottom);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

	@Override public void setImageMatrix(Matrix matrix) {
		checkIfImageReleased();
		try {
			super.setImageMatrix(matrix);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

	/**
	 * OnDraw is called. For some reason the particular bitmap has been recycled and this View is trying to
	 * draw it. So we need to check if it's been recycled and reset the ImageView.
	 */
	@Override public void onDraw(Canvas canvas) {
		checkIfImageReleased();
		try {
			super.onDraw(canvas);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

	@Deprecated
	@Override public void setAlpha(int alpha) {
		checkIfImageReleased();
		try {
			super.setAlpha(alpha);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

	@Override protected boolean onSetAlpha(int alpha) {
		checkIfImageReleased();
		try {
			return super.onSetAlpha(alpha);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
		// Reached only after a caught exception; reports that the view did not apply the alpha
		// itself.
		return false;
	}

	@Override public void setColorFilter(ColorFilter cf) {
		checkIfImageReleased();
		try {
			super.setColorFilter(cf);
		}catch (RuntimeException e) { // We get rid of the recycled bitmap drawable which is causing this image view to crash.
			checkIfImageReleased();
		}
	}

}
