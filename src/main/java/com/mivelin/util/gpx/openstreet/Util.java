package com.mivelin.util.gpx.openstreet;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for the GPX writer.
 */
public class Util {

	/**
	 * ISO-8601 time in UTC as GPX expects it, e.g. 0 gives "1970-01-01T00:00:00Z". Milliseconds are
	 * dropped.
	 */
	public static String convertTimestampToUTCString(long epochMillis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(epochMillis);
	}
}
