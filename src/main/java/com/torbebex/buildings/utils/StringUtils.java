/*
 * Formats timestamps for storage in a fixed form.
 */
package com.torbebex.buildings.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String conversions.
 */
public class StringUtils {

	/**
	 * Formats the time as "yyyy-MM-dd HH:mm:ss" in UTC, the form SQLite's datetime('now') gives,
	 * e.g. "2012-06-01 14:05:09". A new SimpleDateFormat is made on every call because the class
	 * is not thread-safe and handlers call this from background threads.
	 */
	public static String toDateTime(Calendar cal) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The formatter works on the instant from getTime, so the calendar's own zone does not
		// matter: 15:05 in a zone one hour ahead of UTC prints as 14:05.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(cal.getTime());
	}
}
