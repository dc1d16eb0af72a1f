package com.mivelin.util;

import com.mivelin.app.App;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting for times in milliseconds. DateTimeFormatUtils takes epoch seconds instead.
 */
public class TimeFormatUtils {

    /**
     * Formats epoch milliseconds with the same locale as DateTimeFormatUtils.format. Null or
     * non-numeric input throws NumberFormatException.
     */
    public static String format(String epochMillis, String pattern) {
        return new SimpleDateFormat(pattern, App.me.getDeviceCurLocale()).format(Long.parseLong(epochMillis));
    }

    /**
     * Returns null when date does not match pattern.
     */
    public static Date toDate(String date, String pattern) {
        return DateTimeFormatUtils.stringToDate(date, pattern);
    }
}
