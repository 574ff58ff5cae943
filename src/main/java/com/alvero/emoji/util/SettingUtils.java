/*
 * Thin static wrappers over one private preferences file. Each setter commits synchronously on the
 * calling thread. The int and long getters default to 0, and the others take the caller's default.
 * Keys are not separated by type, so reading a key through a getter of another type makes
 * SharedPreferences throw ClassCastException.
 */
package com.alvero.emoji.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Unset numbers read as 0.
 */
public class SettingUtils {

	private static final String PREFS_NAME = "emoji_settings";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setSetting(Context context, String key, int value) {
		// commit writes to disk before it returns, so a value set here is persisted once the call
		// ends.
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void setSetting(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static void setSetting(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setSetting(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static int getSetting(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}

	/**
	 * An alias of getSetting, so both names read the same int with the same default of 0.
	 */
	public static int getIntSetting(Context context, String key) {
		return getSetting(context, key);
	}

	public static long getLongSetting(Context context, String key) {
		return getPrefs(context).getLong(key, 0);
	}

	public static boolean getBooleanSetting(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static String getStringSetting(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}
}
