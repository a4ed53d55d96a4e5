/*
 * Formats a Calendar's time as US-locale text in a few fixed patterns, in a given time zone or the
 * default one. Each public method passes its pattern to baseFormat, which reuses one
 * SimpleDateFormat per pattern per thread, sets the zone on it every call, and strips one leading
 * zero.
 */
package com.pelvemex.sunsettimer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own cache of formatters keyed
     * by pattern string.
     */
    private static final ThreadLocal<Map<String, SimpleDateFormat>> FORMATS = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        protected Map<String, SimpleDateFormat> initialValue() {
            return new HashMap<String, SimpleDateFormat>();
        }
    };

    private static String baseFormat(Calendar cal, String format) {
        return baseFormat(cal, format, TimeZone.getDefault());
    }

    private static String baseFormat(Calendar cal, String format, TimeZone tz) {
        Map<String, SimpleDateFormat> formats = FORMATS.get();

        SimpleDateFormat sdf = formats.get(format);

        if (sdf == null) {
            sdf = new SimpleDateFormat(format, Locale.US);
            formats.put(format, sdf);
        }

        // A null zone falls back to the default; the zone is set on every call because the cached
        // formatter keeps whatever zone the previous call used.
        tz = (tz == null) ? TimeZone.getDefault() : tz;
        sdf.setTimeZone(tz);

        String s = sdf.format(cal.getTime());

        // Only the first character is checked: "09:05 PM" becomes "9:05 PM", while "Jan 05" from
        // "MMM dd" starts with a letter and keeps its zero.
        if (s.charAt(0) == '0') {
            s = s.substring(1);
        }

        return s;
    }


    public static String formatDate(Calendar cal, TimeZone tz) {
        return baseFormat(cal, "hh:mm aa", tz);
    }

    public static String formatDateWSeconds(Calendar cal, TimeZone tz) {
        return baseFormat(cal, "hh:mm:ss aa", tz);
    }

    public static String formatJustTime(Calendar cal, TimeZone tz) {
        return baseFormat(cal, "hh:mm", tz);
    }

    public static String formatAM(Calendar cal, TimeZone tz) {
        return baseFormat(cal, "aa", tz);
    }

    public static String formatDate(Calendar cal) {
        return baseFormat(cal, "hh:mm aa");
    }

    public static String formatDateWSeconds(Calendar cal) {
        return baseFormat(cal, "hh:mm:ss aa");
    }

    public static String formatJustTime(Calendar cal) {
        return baseFormat(cal, "hh:mm");
    }

    public static String formatAM(Calendar cal) {
        return baseFormat(cal, "aa");
    }


    public static String formatFullDateWSeconds(Calendar cal) {
        return baseFormat(cal, "MMM-dd hh:mm:ss aa");
    }

    public static String formatFullDate(Calendar cal) {
        return baseFormat(cal, "MMM dd");
    }
}
