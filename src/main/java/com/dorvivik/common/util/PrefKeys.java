/*
 * Names of the shared preferences file and of the keys PersistentData reads and writes in it.
 */
package com.dorvivik.common.util;

public class PrefKeys {
    public static final String PREFS = "Prefs";
    public static final String DEVICE_ID = "UUID";
    public static final String USER_ID = "UserId";
    public static final String USER_PASSWORD = "UserPass";
    public static final String AUTH_TOKEN = "AuthToken";
}
