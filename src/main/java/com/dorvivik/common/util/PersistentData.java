/*
 * Wraps the app's private SharedPreferences file named by PrefKeys.PREFS to hold device, user and
 * notification state. Every setter opens its own editor and commits synchronously, so the write
 * finishes before it returns; the user ID, password and auth token pass through Utils.encode on
 * write and Utils.decode on read, while the device ID and notification states are stored as given.
 */
package com.dorvivik.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PersistentData
{
	public static final int NOTIFICATION_STATE_NOT_SHOWN = 0;
	public static final int NOTIFICATION_STATE_SHOWN = 1;
	public static final int NOTIFICATION_STATE_DISMISSED = 2;

	public static SharedPreferences getSharedPreferences(Context ctx)
	{
		return ctx.getSharedPreferences(PrefKeys.PREFS, Context.MODE_PRIVATE);
	}
	
	static String getDeviceID(Context ctx)
	{
		return getSharedPreferences(ctx).getString(PrefKeys.DEVICE_ID, null);
	}
	
	protected static void setDeviceID(Context ctx, String userId)
	{	
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();    	
		editor.putString(PrefKeys.DEVICE_ID, userId);
		editor.commit();
	}

	public static String getUserID(Context ctx)
	{
		// A missing key passes null to Utils.decode here, whereas getAuthToken passes an empty
		// string as its default.
		return Utils.decode(getSharedPreferences(ctx).getString(PrefKeys.USER_ID, null));
	}
	
	public static void setUserID(Context ctx, String id)
	{
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PrefKeys.USER_ID, Utils.encode(id));
		editor.commit();
	}

	public static String getUserPassword(Context ctx)
	{
		return Utils.decode(getSharedPreferences(ctx).getString(PrefKeys.USER_PASSWORD, null));
	}
	
	public static void setUserPassword(Context ctx, String password)
	{
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PrefKeys.USER_PASSWORD, Utils.encode(password));
		editor.commit();
	}
	
	public static String getAuthToken(Context ctx)
	{
		return Utils.decode(getSharedPreferences(ctx).getString(PrefKeys.AUTH_TOKEN,""));
	}
	
	public static void setAuthToken(Context ctx, String authTokenParam)
	{
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PrefKeys.AUTH_TOKEN, Utils.encode(authTokenParam));
		editor.commit();
	}
	
	/**
	 * True only when both the decoded ID and the decoded password are non-null and non-empty.
	 */
	public static boolean hasUserCredentials(Context ctx){
		return !TextUtils.isEmpty(getUserID(ctx)) && !TextUtils.isEmpty(getUserPassword(ctx));
	}

	/**
	 * Keys here come from the caller and share the file with the PrefKeys entries, so they must
	 * not reuse those names; an unknown key reads as NOTIFICATION_STATE_NOT_SHOWN.
	 */
	public static int getNotificationState(Context ctx, String key) {
		return getSharedPreferences(ctx).getInt(key, PersistentData.NOTIFICATION_STATE_NOT_SHOWN);
	}

	public static void setNotificationState(Context ctx, String key, int state) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(key, state);
		editor.commit();
	}
}
