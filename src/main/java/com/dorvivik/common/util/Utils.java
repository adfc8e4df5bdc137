/*
 * Gathers static helpers that read the context's resources, system services and package manager,
 * plus two static ad delegates shared by every activity in the process. The delegates are set up
 * through initPrestitialDelegate and initPrerollDelegate, which create each one once and
 * afterwards only retarget it to the calling activity. The network helpers share getActiveNetwork,
 * so a missing connectivity service reads as no connection. getRecommendedVideoResolution builds
 * on getNetworkConnectionType.
 */
package com.dorvivik.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.dorvivik.common.activities.ad.AdActivityDef;
import com.dorvivik.common.apex.ApexAdViewPrerollDelegate;
import com.dorvivik.common.apex.ApexAdViewPrestitialDelegate;

import java.io.UnsupportedEncodingException;

/**
 * Screen, network, package and text helpers shared by the library, and the process-wide prestitial
 * and preroll ad delegates.
 */
public class Utils {

	/**
	 * Created by the first ad activity and handed on to each later one, so a downloaded ad outlives
	 * the activity that requested it.
	 */
	public static ApexAdViewPrestitialDelegate mPrestitialDelegate;
	/**
	 * Follows the same create-once, retarget-later rule as mPrestitialDelegate, through
	 * initPrerollDelegate.
	 */
	public static ApexAdViewPrerollDelegate mPrerollDelegate;

	/**
	 * Where the app was installed from, as far as the installer package tells.
	 */
	public enum DistributionStore {
		GOOGLE_PLAY, AMAZON, UNKNOWN
	}

	/** Video heights allowed on a metered connection, unless unlimited data is set. */
	private static final int MAX_CELL_VIDEO_RESOLUTION = 360;

	public static float dpToPixels(Context ctx, float dp) {
		// Scales by the display density, e.g. 10dp on a screen of density 1.5 gives 15.0 pixels;
		// the result is not rounded.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	public static boolean isLandscape(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * One of "small", "normal", "large", "xlarge" or "undefined".
	 */
	public static String getScreenSizeType(Context ctx) {
		// The mask keeps only the size bits of screenLayout, which also carries other layout
		// flags.
		switch (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}

	/**
	 * Drops the markup and decodes the entities, so "<b>Halo</b> &amp; more" gives "Halo & more".
	 */
	public static String removeHtmlTags(String html) {
		// Html.fromHtml turns block tags such as paragraphs into line breaks, and trim removes
		// those left at the ends.
		return html == null ? null : Html.fromHtml(html).toString().trim();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		// A network can be active but not yet connected, e.g. while it is still connecting, so
		// both checks are needed.
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either a missing service or no active network gives null, which the callers read as
		// offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * "wifi", "mobile", another connected network's type name in lower case, or "none".
	 */
	public static String getNetworkConnectionType(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				// Any other type, e.g. a wired connection, gives its type name lower-cased in the
				// default locale.
				return info.getTypeName().toLowerCase();
		}
	}

	/**
	 * The highest video height worth playing: any on Wi-Fi or with unlimited data, otherwise a
	 * small one.
	 */
	public static int getRecommendedVideoResolution(Context ctx, boolean unlimitedCellData) {
		// Only a connected mobile network caps the height: Wi-Fi, any other type and "none" all
		// give Integer.MAX_VALUE, so with no connection the caller sees no cap.
		return unlimitedCellData || !"mobile".equals(getNetworkConnectionType(ctx))
				? Integer.MAX_VALUE : MAX_CELL_VIDEO_RESOLUTION;
	}

	public static void showToast(Context ctx, String message, int duration) {
		Toast.makeText(ctx, message, duration).show();
	}

	public static String getActivityName(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	/**
	 * The manifest's versionName, or "" when the package can't be read.
	 */
	public static String getVersionName(Context ctx) {
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// versionName can be null when the manifest sets none; callers get "" in both failure
			// cases.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Width and height in pixels of the activity's window, or of the display until the window is
	 * laid out.
	 */
	public static int[] getActivitySize(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Before the first layout the decor view measures 0 by 0, e.g. during onCreate, so the
		// display metrics stand in until then.
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			return new int[] { decor.getWidth(), decor.getHeight() };
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static int getMemoryMb(Context ctx) {
		// getMemoryClass is the per-app heap limit in megabytes, not the device's total memory.
		return ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static DistributionStore getDistributionStore(Context ctx) {
		// getInstallerPackageName gives null for apps installed by other means, e.g. sideloading,
		// and that falls through to UNKNOWN.
		String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
		if ("com.android.vending".equals(installer)) {
			return DistributionStore.GOOGLE_PLAY;
		} else if ("com.amazon.venezia".equals(installer)) {
			return DistributionStore.AMAZON;
		}
		return DistributionStore.UNKNOWN;
	}

	public static boolean isIntentAvailable(Context ctx, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
		// ones startActivity can resolve for an implicit intent.
		return !ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Base64 of the UTF-8 bytes; null stays null.
	 */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			// NO_WRAP keeps the output on one line, e.g. "hi" encodes as "aGk="; decode uses the
			// same flag.
			return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses encode; null stays null and text that is not Base64 gives null.
	 */
	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new String(Base64.decode(value, Base64.NO_WRAP), "UTF-8");
		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on bad characters or padding, and that
			// becomes null here, so callers need not catch it.
			return null;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates the prestitial delegate for the zone on the first call; later calls make the given
	 * activity the one that receives its results.
	 */
	public static <T extends Activity & AdActivityDef> void initPrestitialDelegate(T activity, String zoneId) {
		if (mPrestitialDelegate == null) {
			// Only the first call's zoneId reaches the delegate; later calls keep its zone and
			// only swap the activity.
			mPrestitialDelegate = new ApexAdViewPrestitialDelegate(activity, zoneId);
		} else {
			mPrestitialDelegate.setAdActivity(activity);
		}
	}

	public static <T extends Activity & AdActivityDef> void initPrerollDelegate(T activity, String zoneId) {
		if (mPrerollDelegate == null) {
			mPrerollDelegate = new ApexAdViewPrerollDelegate(activity, zoneId);
		} else {
			mPrerollDelegate.setAdActivity(activity);
		}
	}
}
