/*
 * Thin static wrappers over android.util.Log, one per level, so the whole app logs from one place.
 * Each passes the tag unchanged and converts the message with String.valueOf.
 */
package it.quaretix.utils;

import android.util.Log;

/**
 * Logging used by the whole app, through android.util.Log. A null message (for example
 * e.getMessage() of an exception without one) is logged as "null" instead of failing.
 */
public class LogCustom {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
