/*
 * Static typed getters and setters over the default SharedPreferences of the given context, plus
 * two layout flags read from the "store_group" key. Every put commits on the calling thread, so
 * the value is on disk when the call returns and a read right after it sees the new value.
 */
package com.dalvodor.wallpaper.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class PreferenceHelper {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit() writes at once and its boolean result is dropped, so the caller never learns
		// whether the write failed.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * The store's layout mode, flipped by the store_type button.
	 */
	public static boolean isGroupMode(Context context) {
		// An unset key reads as false, so a fresh install starts outside group mode.
		return getBoolean(context, "store_group", false);
	}

	/**
	 * Cards are laid out two equal ones a row in the flipped mode.
	 */
	public static boolean isWideLayout(Context context) {
		// Reads the same "store_group" flag, so the wide layout and group mode can never differ.
		return isGroupMode(context);
	}
}
