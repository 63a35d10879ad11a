/*
 * Wraps the default SharedPreferences in static helpers. Each setter opens an editor, writes one
 * key and commits. Each getter returns the stored value, or the given default when the key is
 * absent.
 */
package it.quaretix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same ones that SettingsActivity
 * and PreferenceManager.getDefaultSharedPreferences give to the rest of the code.
 */
public class Preference {

	public static void set(Context context, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		// commit writes synchronously and returns only after the write, so any later getter sees
		// the value at once.
		editor.commit();
	}

	public static void set(Context context, String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void set(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	/**
	 * SharedPreferences throws ClassCastException when the key holds another type, for example a
	 * value stored with the String setter.
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}
}
