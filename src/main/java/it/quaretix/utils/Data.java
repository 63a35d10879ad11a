/*
 * Formats times for display: the raw clock value, a duration as h:mm:ss, and a date in
 * day/month/year form using the Italian locale.
 */
package it.quaretix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers.
 */
public class Data {

	/**
	 * Milliseconds since the epoch, as the calls table stores them.
	 */
	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * A duration in seconds as hours, minutes and seconds: 3725 gives "1:02:05".
	 */
	public static String secondsToHours(int seconds) {
		// Hours are not wrapped at 24, so 90000 seconds gives "25:00:00".
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * Date and time of a call, for example "25/12/2013 18:05".
	 */
	public static String getDataOra(Date date) {
		// A new formatter is built on each call; SimpleDateFormat instances are not thread-safe,
		// and none is shared here.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(date);
	}
}
