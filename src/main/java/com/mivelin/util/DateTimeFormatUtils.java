package com.mivelin.util;

import com.mivelin.app.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Utility class helping to format date strings
 */
public final class DateTimeFormatUtils {

	/**
	 * Private constructor to avoid instantiation.
	 */
	private DateTimeFormatUtils() {}

	/**
	 * Format a date in epoch seconds into a specific date format
	 *
	 * @param date_epoch epoch time in seconds
	 * @param pattern date format pattern
	 * @return the formatted date
	 */
	public static String format(String date_epoch, String pattern) {
		// The input is in seconds and is scaled to milliseconds, so "90" becomes 90000. Null or
		// non-numeric input throws NumberFormatException.
		long epoch_millis = Long.parseLong(date_epoch) * 1000;
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, App.me.getDeviceCurLocale());

		return formatter.format(epoch_millis);
	}

	/**
	 * Formats the date with a pattern chosen by its relative day e.g today, yesterday, tomorrow, other
	 * 
	 * @param date_epoch epoch time in milliseconds
	 * @return the formatted date
	 */
	public static String translate(String date_epoch, String todayPattern, String yesterdayPattern,
			String tomorrowPattern, String otherPattern) {
		long epoch_millis = Long.parseLong(date_epoch);
		long current = Calendar.getInstance().getTimeInMillis();

		// diff_day counts calendar days between the two dates (default time zone), across month
		// and year boundaries.
		int diff_day = (int) Math.round((startOfDay(current) - startOfDay(epoch_millis))
				/ (double) TimeUnit.DAYS.toMillis(1));
		// This formatter uses the default locale, unlike format(), which uses
		// App.me.getDeviceCurLocale().
		SimpleDateFormat m_ft = new SimpleDateFormat();

		// Today
		if (diff_day == 0) {
			m_ft.applyPattern(todayPattern);
			return m_ft.format(Long.parseLong(date_epoch));
		}
		// Yesterday
		else if (diff_day == 1) {
			m_ft.applyPattern(yesterdayPattern);
			return m_ft.format(Long.parseLong(date_epoch));
		}
		// Tomorrow
		else if (diff_day == -1) {
			m_ft.applyPattern(tomorrowPattern);
			return m_ft.format(Long.parseLong(date_epoch));
		}
		// Others
		else {
			m_ft.applyPattern(otherPattern);
			return m_ft.format(Long.parseLong(date_epoch));
		}
	}

	/**
	 * Returns the largest whole unit elapsed since date_epoch (milliseconds), with its label
	 * appended and no space; 90 minutes ago gives "1" + hoursText. Weeks, months and years are day
	 * counts divided by 7, 30 and 365 and truncated, so 45 days gives "1" + monthsText. Anything
	 * under a minute, including a future time, returns justnowText.
	 */
	public static String translateElapsedTime(String date_epoch, String yearsText,
			String monthsText, String weeksText, String daysText, String hoursText,
			String minutesText, String justnowText) {
		long epoch_millis = Long.parseLong(date_epoch);
		long diffMillis =
				System.currentTimeMillis() - epoch_millis;

		final long minutes = TimeUnit.MILLISECONDS.toMinutes(diffMillis);

		if (minutes < 1) {
			return justnowText;
		}

		final long hours = TimeUnit.MILLISECONDS.toHours(diffMillis);

		if (hours < 1) {
			return minutes + minutesText;
		}

		final long days = TimeUnit.MILLISECONDS.toDays(diffMillis);

		if (days < 1) {
			return hours + hoursText;
		}

		final long weeks = (TimeUnit.MILLISECONDS.toDays(diffMillis)) / 7;

		if (weeks < 1) {
			return days + daysText;

		}
		final long months = (TimeUnit.MILLISECONDS.toDays(diffMillis)) / 30;

		if (months < 1) {
			return weeks + weeksText;
		}

		final long years = (TimeUnit.MILLISECONDS.toDays(diffMillis)) / 365;

		if (years < 1) {
			return months + monthsText;
		}
		else {
			return years + yearsText;
		}

	}

	private static long startOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Uses the default locale. Returns null when dateString does not match dateFormat.
	 */
	public static Date stringToDate(String dateString, String dateFormat) {
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		Date date = null;
		try {
			date = format.parse(dateString);
		}
		catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return date;
	}

	/**
	 * dateString must match dateFormat; otherwise stringToDate returns null and getTime throws
	 * NullPointerException.
	 */
	public static long stringToTimestamp(String dateString, String dateFormat) {
		return stringToDate(dateString, dateFormat).getTime();
	}
}
