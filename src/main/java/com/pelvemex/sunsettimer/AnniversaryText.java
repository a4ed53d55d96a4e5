package com.pelvemex.sunsettimer;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The strings dates are described with, shared by the editor and the
 * tab so a date reads the same in both places. Everything follows the
 * app language — Hebrew months and digits under the Hebrew UI, English
 * ones otherwise.
 */
public final class AnniversaryText {

    private AnniversaryText() {
    }

    /** "י״ח אדר א׳ תשע״ו", or its English form. */
    @NonNull
    public static String hebrewDate(@NonNull Context context, @NonNull HebDateTime hebrew) {
        return AppLocale.isHebrew(context)
                ? HebrewText.date(hebrew) : hebrew.toString();
    }

    /** Day and month alone — the part that repeats every year. */
    @NonNull
    public static String dayAndMonth(@NonNull Context context, @NonNull HebDateTime hebrew) {
        return AppLocale.isHebrew(context)
                ? HebrewText.number(hebrew.getDay()) + " " + HebrewText.month(hebrew.getMonth())
                : hebrew.getDay() + " " + hebrew.monthName();
    }

    /** "21st", or in Hebrew just the number. */
    @NonNull
    public static String ordinal(@NonNull Context context, int number) {
        if (AppLocale.isHebrew(context)) return String.valueOf(number);
        String suffix;
        // 11, 12 and 13 take "th" whatever their last digit: 111 gives "111th", but 121 gives
        // "121st".
        int lastTwo = number % 100;
        if (lastTwo >= 11 && lastTwo <= 13) suffix = "th";
        else
            switch (number % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        return number + suffix;
    }

    /** The weekday of a date, in the default locale. */
    @NonNull
    public static String weekday(@NonNull Calendar date) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
        // Formats in the calendar's own zone, so a UTC date is not shifted a day by the device
        // zone.
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }

    /** A civil date in the locale's best pattern — no times on these. */
    @NonNull
    public static String civilDate(@NonNull Calendar date) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(locale, "EEEMMMdyyyy"), locale);
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }

    @NonNull
    public static String daysAway(@NonNull Context context, int days) {
        // Only 0 and 1 get words; every other count, negatives included, goes through the plurals
        // resource.
        if (days == 0) return context.getString(R.string.day_today);
        if (days == 1) return context.getString(R.string.day_tomorrow);
        return context.getResources().getQuantityString(
                R.plurals.dates_in_days, days, days);
    }
}
