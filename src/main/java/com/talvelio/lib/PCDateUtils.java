package com.talvelio.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public class PCDateUtils {

    /**
     * Parses value by pattern (Locale.US, so Date.toString() text parses on any device).
     * @return the date, or null when value is null or does not match.
     */
    public static Date stringToDate(String value, String pattern) {
        if (value == null || pattern == null)
            return null;
        SimpleDateFormat format;
        try {
            format = new SimpleDateFormat(pattern, Locale.US);
        } catch (IllegalArgumentException e) {
            // 'c' (stand-alone day of week) is known to Android's ICU formatter only; 'E' reads the same text
            try {
                format = new SimpleDateFormat(pattern.replace('c', 'E'), Locale.US);
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return milliseconds from date until now, measured by a clock of the given time zone.
     */
    public static long millisSinceDate(Date date, TimeZone timeZone) {
        long now = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault()).getTimeInMillis();
        return now - date.getTime();
    }
}
