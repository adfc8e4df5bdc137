/*
 * Reads the API level once at class load, falling back to parsing the string SDK field.
 */
package com.dalriria.http;

import android.os.Build;

public class Diagnostics {
	public static final int API_LEVEL; 
	
	static {
		int apiLevel;
		try {
			apiLevel = Build.VERSION.SDK_INT;
		} 
		catch (Throwable e) {
			apiLevel = Integer.parseInt(Build.VERSION.SDK);
		}
		API_LEVEL = apiLevel;
	}
}
