/*
 * Gives folder paths on external storage or in the app's private cache, and tells whether external
 * storage is mounted for writing.
 */
package it.quaretix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where recordings are written. Every returned path ends with a separator, because callers
 * append file names directly.
 */
public class Storage {

	public static boolean isSdWriteable() {
		// Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A folder with the given name on external storage, created if missing.
	 */
	public static String getExternalAppDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		// The mkdirs result is ignored. It is false for a folder that already exists as well, so
		// the path is returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getInternalCache(Context context) {
		return context.getCacheDir().getAbsolutePath() + File.separator;
	}
}
