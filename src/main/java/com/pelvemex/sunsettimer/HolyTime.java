/*
 * Decides whether an instant falls inside Shabbos or Yom Tov at a location, and finds when such a
 * span starts or when the evening after one ends. isHolyDay judges a whole civil date, by the
 * Saturday value of getDOW or by HebHolidays with the location's one-day or two-day rule. contains
 * turns dates into spans with each day's sunset and holyEndMillis as the edges. eveningMillis,
 * startOf and startBetween are all built on contains and isHolyDay.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

import java.util.Calendar;

public final class HolyTime {

    public static final String PREF_SKIP = "skip_holy_days";

    private static final int SATURDAY = 6;

    private HolyTime() { }

    public static boolean skipEnabled(Context context) {
        // Reads as true when the preference was never saved.
        return MyPreferenceManager.loadBoolean(context, PREF_SKIP, true);
    }

    static boolean isHolyDay(TimeCalculator td) {
        return td.getDOW() == SATURDAY ||
               HebHolidays.isYomTov(HebDateTime.fromCalendar(td.getDateTime()),
                                    td.getLocation().keepsOneDayYomTov());
    }

    static boolean isErevYomTov(TimeCalculator td) {
        // A day that is itself holy is never an eve, so the first day of a two-day Yom Tov is not
        // the eve of the second.
        if (isHolyDay(td))
            return false;
        HebDateTime tomorrow = HebDateTime.fromCalendar(td.getDateTime()).addDays(1);
        return HebHolidays.isYomTov(tomorrow, td.getLocation().keepsOneDayYomTov());
    }

    static boolean contains(Location location, long timeInMillis) {
        Calendar when = MyCalendar.getInstance();
        when.setTimeInMillis(timeInMillis);
        TimeCalculator td = new TimeCalculator(location, when);
        long sunset = td.getSunset().getTimeInMillis();
        long end = td.holyEndMillis();
        // Before sunset only today's date counts, so a Friday afternoon is holy only when Friday
        // is Yom Tov.
        if (timeInMillis < sunset)
            return isHolyDay(td);
        if (timeInMillis >= end)
            return isHolyDay(td.onDayOffset(1));
        // Between sunset and holyEndMillis the two days overlap. Saturday counts until its end,
        // and Saturday's sunset already counts if Sunday is Yom Tov.
        return isHolyDay(td) || isHolyDay(td.onDayOffset(1));
    }

    static long eveningMillis(TimeCalculator td) {
        long tzeis = td.tzeisMillis();
        Location location = td.getLocation();
        if (!contains(location, tzeis))
            return tzeis;
        long end = td.holyEndMillis();
        // Falls back to holyEndMillis when that is later and lies outside any span. -1 means the
        // evening stays holy, as on a Saturday night before a Sunday Yom Tov.
        if (end > tzeis && !contains(location, end))
            return end;
        return -1;
    }

    static long startOf(Location location, long timeInMillis) {
        Calendar when = MyCalendar.getInstance();
        when.setTimeInMillis(timeInMillis);
        TimeCalculator td = new TimeCalculator(location, when);
        // At or after sunset, today's sunset may itself be the start, so the walk begins at today.
        // Before sunset it begins at yesterday.
        int offset = timeInMillis >= td.getSunset().getTimeInMillis() ? 0 : -1;
        // Walks back over holy days to the eve, whose sunset is returned. On a Saturday morning
        // after a Thursday-Friday Yom Tov the offsets go -1, -2 and -3, giving Wednesday's sunset.
        // The walk stops at -7.
        while (offset > -7 && isHolyDay(td.onDayOffset(offset)))
            offset--;
        return td.onDayOffset(offset).getSunset().getTimeInMillis();
    }

    static Long startBetween(Location location, long fromInMillis, long toInMillis) {
        Calendar when = MyCalendar.getInstance();
        when.setTimeInMillis(fromInMillis);
        TimeCalculator td = new TimeCalculator(location, when);
        // Checks only today's and tomorrow's sunsets after fromInMillis.
        for (int i = 0; i <= 1; i++) {
            long start = td.onDayOffset(i).getSunset().getTimeInMillis();
            // Checks only today's and tomorrow's sunsets; a start equal to fromInMillis is
            // excluded, one equal to toInMillis included. A sunset within a holy span starts none.
            if (start > fromInMillis && start <= toInMillis && contains(location, start)
                    && !contains(location, start - 1))
                return start;
        }
        return null;
    }

}
