package com.dorvivik.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * The android WebView can throw a NullPointerException while drawing its children. The work around is to just
 * catch the NPE and swallow it to hide the issue from users.
 *
 * To use this fix just replace WebView with this in webview.xml files:
 *
 * \<com.dorvivik.common.util.fixes.FixedWebView
 *      android:id="@+id/webview"
 *      android:layout_width="fill_parent"
 *      android:layout_height="fill_parent"
 *      android:layout_gravity="center_horizontal"/\>
 */
public class FixedWebView extends WebView {

	public FixedWebView(Context context) {
		super(context);
	}

	public FixedWebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public FixedWebView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	/**
	 * The four-argument WebView constructor exists only from API 11, so this constructor must not
	 * be called on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public FixedWebView(Context context, AttributeSet attributeSet, int defStyle, boolean privateBrowsing) {
		super(context, attributeSet, defStyle, privateBrowsing);
	}

	/**
	 * Only a NullPointerException is swallowed; any other exception thrown while drawing a child
	 * still propagates. When the NPE is caught, false is returned, as if drawing that child asked
	 * for no further invalidation.
	 */
	@Override protected boolean drawChild(Canvas canvas, View view, long drawingTime) {
		boolean result = false;
		try {
			result = super.drawChild(canvas, view, drawingTime);
		}catch (NullPointerException e) {
			// Swallow it
		}
		return result;
	}
}
