package com.dorvivik.common.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvivik.common.util.Log;

/**
 * Renders a one-shot image from a URL
 */
@Deprecated
public class AsyncImageView {
	protected WebView imageWebView = null;
	protected JavaScriptInterface webInterface = null;

	private boolean isVideoImage;

	/**
	 * These methods are exposed to the page's JavaScript as "Android", each annotated as API 17
	 * and later require. The page pulls the URL, size, density and flags from here; nothing is
	 * pushed to it.
	 */
	public class JavaScriptInterface {
		private String imageUrl;
		private boolean isDebug = false;
		private boolean preserveAspectRatio = true;
		/**
		 * Shadows the outer field; both refer to the web view passed to the constructor.
		 */
		WebView imageWebView = null;

		JavaScriptInterface(WebView webView) {
			imageWebView = webView;
		}

		//===DYNAMIC VALUES===//
		/**
		 * Get current image
		 *
		 * @return the image
		 */
		@JavascriptInterface
		public String getImage() {
			// Null until setImage or setImageUrl has been called.
			return imageUrl;
		}

		@JavascriptInterface
		public int getHeight() {
			// In pixels; 0 before the web view has been laid out.
			return imageWebView.getHeight();
		}

		@JavascriptInterface
		public int getWidth() {
			return imageWebView.getWidth();
		}

		//===WEB TRIGGERED===//

		/**
		 * Set image
		 *
		 * @param image the image
		 */
		@JavascriptInterface
		public void setImage(String image) {
			imageUrl = image;
		}

		/**
		 * Enable Debugging
		 *
		 * @param isDebug debug mode enabled
		 */
		@JavascriptInterface
		public void setDebug(boolean isDebug) {
			this.isDebug = isDebug;
		}

		/**
		 * Debug status
		 *
		 * @return is debug
		 */
		@JavascriptInterface
		public boolean isDebug() {
			return isDebug;
		}

		/**
		 * Scale image to fill AsyncImageView
		 */
		@JavascriptInterface
		public void setScaleToFit() {
			// One-way: nothing sets the flag back to true.
			preserveAspectRatio = false;
		}

		/**
		 * Aspect ratio status
		 *
		 * @return whether the aspect ratio is preserved
		 */
		@JavascriptInterface
		public boolean shouldPreserveAspectRatio() {
			return preserveAspectRatio;
		}

		/**
		 * Get current display density
		 *
		 * @return the display density
		 */
		@JavascriptInterface
		public float getPixelRatio() {
			// For example, 2.0 where one dp is two pixels; a 720 px wide view is then 360 dp.
			return imageWebView.getResources().getDisplayMetrics().density;
		}

		/**
		 * Print message to log
		 *
		 * @param string message
		 */
		@JavascriptInterface
		public void debugLog(String string) {
			Log.i(AsyncImageView.class, string);
		}
	}

	/**
	 * Creates an image view backed by a web view.
	 *
	 * @param webView - the webview showing the image
	 * @param color - the background color
	 * @param isVideoImage - whether the image is a video image
	 *
	 */
	@SuppressLint("SetJavaScriptEnabled") public AsyncImageView(WebView webView, String color, boolean isVideoImage) {
		// JavaScript and the interface are set up before any page is loaded, because the injected
		// object only appears on pages loaded afterwards.
		this.isVideoImage = isVideoImage;

		imageWebView = webView;

		//Enable javascript
		imageWebView.getSettings().setJavaScriptEnabled(true);

		//Set interface
		webInterface = new JavaScriptInterface(imageWebView);

		// Page scripts refer to the interface by this name.
		imageWebView.addJavascriptInterface(webInterface, "Android");

		//Set background color
		imageWebView.setBackgroundColor(Color.parseColor(color));

		// Defers entirely to the default chrome client behaviour for alerts.
		imageWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	public void enableZoom() {
		WebSettings ws = imageWebView.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
	}

	/**
	 * Sets image to show
	 *
	 * @param imageUrl the image
	 */
	public void setImageUrl(String imageUrl) {
		// Only stores the URL; nothing is shown until loadImage loads a page that reads it.
		webInterface.setImage(imageUrl);
	}

	/**
	 * Applies image cleaner
	 */
	public void clearImage() {
		// The stored URL is kept, so a later loadImage shows the same image again.
		imageWebView.loadUrl("file:///android_asset/image_clear.html");
	}

	/**
	 * Applies image loader
	 */
	public void loadImage() {
		String url = "file:///android_asset/";
		if (isVideoImage) {
			url += "video_image_load.html";
		} else {
			url += "image_load.html";
		}

		imageWebView.loadUrl(url);
	}

	/**
	 * Sets the Web View Client
	 *
	 * @param webViewClient - the web view client used by the embedded web view
	 */
	public void setWebViewClient(WebViewClient webViewClient) {
		imageWebView.setWebViewClient(webViewClient);
	}

	/**
	 * Enable Debugging
	 *
	 * @param isDebug debug mode enabled
	 */
	public void setDebug(boolean isDebug) {
		webInterface.setDebug(isDebug);
	}

	/**
	 * Scale image to fill AsyncImageView
	 */
	public void setScaleToFit() {
		webInterface.setScaleToFit();
	}
}
