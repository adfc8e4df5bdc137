/*
 * Tracks how many more opportunities must pass before a preroll video or an interstitial is shown,
 * keeping both the server-configured interval and a live countdown in static fields.
 * fetchIntervals reads the configured values on a background thread by parsing the ad server's XML
 * with ApexParserInterval. loadCurrentIntervals restores saved countdowns from SharedPreferences
 * and fetches only when none are stored. The check methods count down and persist after each step,
 * returning true once a counter has reached zero, and the reset methods restart the countdown from
 * the configured interval. Until both countdowns are at least zero, checks return false and start
 * another fetch.
 */
package com.dorvivik.common.apex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ApexAdIntervalDelegate {

	/**
	 * Configured preroll interval from the server. It stays -1 until a fetch succeeds, and it is
	 * the value resetPrerollCount restores.
	 */
	private static int intervalPreroll = -1;

	/**
	 * Preroll countdown: -1 means unset, and 0 means a preroll is due.
	 */
	private static int currentIntervalPreroll = -1;

	private static int intervalInterstitial = -1;

	private static int currentIntervalInterstitial = -1;

	/**
	 * Set once saved intervals have been read or written. Because it is static,
	 * loadCurrentIntervals reads preferences at most once per process.
	 */
	private static boolean loaded = false;

	/**
	 * Most recently started fetch thread. A finishing thread clears it only if it is still the
	 * latest one.
	 */
	private static Thread apexRequest = null;

	public static void fetchIntervals() {

		Thread request = new Thread(new Runnable() {

			public void run() {
				/* Kicks in the Request */
				String urlToRequest = "http://apex-ad.com/www/delivery/fc.php?script=bannerTypeHtml:amastAd:amastAdRules";
				Log.i(TagCommon.APEX, "Request from url: " + urlToRequest);
				try {
					final int IO_BUFFER_SIZE = 4 * 1024;

					URL url = new URL(urlToRequest);
					/* Open a connection to that URL. */

					InputStream content = new BufferedInputStream(url
							.openStream(), IO_BUFFER_SIZE);

					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setValidating(false);
					// Do not resolve external entities from the server response
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser sp = spf.newSAXParser();

					InputSource input = new InputSource(content);

					ApexParserInterval handler = new ApexParserInterval();
					sp.parse(input, handler);

					intervalPreroll = handler.intervalPreroll;
					intervalInterstitial = handler.intervalInterstitial;
					// The countdowns are seeded only when nothing was restored, so a countdown
					// already in progress keeps its place after a refetch.
					if (!isInitialized()) {
						currentIntervalPreroll = intervalPreroll;
						currentIntervalInterstitial = intervalInterstitial;
					}

					content.close();
				} catch (Throwable tr) {
					Log.e(ApexAdIntervalDelegate.class,
							"Apex request error", tr);
				}

				synchronized (ApexAdIntervalDelegate.class) {
					if (apexRequest == Thread.currentThread()) {
						apexRequest = null;
					}
				}

			}
		}, "ApexRequestThread");

		synchronized (ApexAdIntervalDelegate.class) {
			apexRequest = request;
			request.start();
		}
	}

	/**
	 * Checks to see if it is time to show a preroll video.
	 * 
	 * @param context
	 * @return true if it is time to show a preroll video.
	 */
	public static boolean checkForPreroll(Context context) {
		return checkForPreroll(context, true);
	}

	/**
	 * Checks to see if it is time to show a preroll video. This can be used
	 * both to get an update on the preroll count and to query if it is time to
	 * show one.
	 * 
	 * @param ctx
	 * @param decrementCounter
	 * @return true if it is time to show a preroll video.
	 */
	public static boolean checkForPreroll(Context ctx, boolean decrementCounter) {

		// Example: with an interval of 3, three calls return false while the countdown goes 3, 2,
		// 1, 0. The fourth call returns true, and so does every later call until a reset. With
		// decrementCounter false, the call only reports the state.
		boolean result = false;
		if (!isInitialized()) {
			Log.i(TagCommon.APEX, "Ad interval not initialized when checking preroll");
			fetchIntervals();
		} else if (currentIntervalPreroll > 0) {
			if (decrementCounter) {
				--currentIntervalPreroll;
				saveCurrentIntervals(ctx);
			}
		} else {
			result = true;
		}
		return result;
	}

	public static void resetPrerollCount(Context ctx) {
		currentIntervalPreroll = intervalPreroll;
		saveCurrentIntervals(ctx);
	}

	/**
	 * A countdown of 0 becomes 1, so the next decrementing check returns false once before a
	 * preroll is due again.
	 */
	public static void ensurePrerollCountNotComplete(Context ctx) {
		if (currentIntervalPreroll == 0) {
			Log.i(TagCommon.APEX, "Increment preroll count for free");
			currentIntervalPreroll = 1;
			saveCurrentIntervals(ctx);
		}
	}

	public static boolean checkForInterstitial(Context ctx) {
		boolean result = false;
		if (!isInitialized()) {
			fetchIntervals();
		} else if (currentIntervalInterstitial > 0) {
			--currentIntervalInterstitial;
			saveCurrentIntervals(ctx);
		} else {
			result = true;
		}
		return result;
	}

	public static void resetInterstitialCount(Context ctx) {
		currentIntervalInterstitial = intervalInterstitial;
		saveCurrentIntervals(ctx);
	}

	/**
	 * Both countdowns must be set; a single restored value still counts as uninitialized.
	 */
	static boolean isInitialized() {
		return (currentIntervalPreroll > -1 && currentIntervalInterstitial > -1);
	}

	/**
	 * Load previously saved current intervals if the intervals have not yet
	 * been set. Then, if they have still not been set, request new intervals
	 * from the ad server.
	 * 
	 * @param context
	 */
	public static void loadCurrentIntervals(Activity context) {
		if (!loaded) {
			if (!isInitialized()) {
				Log.i(TagCommon.APEX, "Initialize Ad Intervals");
				SharedPreferences prefs = getSharedPreferences(context);
				currentIntervalInterstitial = prefs.getInt(
						"KeyIntervalInterstitial", -1);
				currentIntervalPreroll = prefs.getInt("KeyIntervalPreroll", -1);
				if (!isInitialized()) {
					fetchIntervals();
				}
			}
			loaded = true;
		}
	}

	/**
	 * Persist the current intervals.
	 * 
	 * @param ctx
	 */
	private static void saveCurrentIntervals(Context ctx) {
		// Skipped while either countdown is -1, so unset values are never written to preferences.
		if (isInitialized()) {
			SharedPreferences.Editor prefs = getSharedPreferences(ctx).edit();
			prefs.putInt("KeyIntervalInterstitial",
					currentIntervalInterstitial);
			prefs.putInt("KeyIntervalPreroll", currentIntervalPreroll);
			prefs.commit();
			loaded = true;
		}
	}

	private static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences("ApexAdIntervalPrefs", Context.MODE_PRIVATE);
	}
}
