package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * For a span of days at a location, lists the work days that end early for Shabbos
 * or Yom Tov, and the Yom Tov, chol hamoed and Tisha B'Av days that fall on work days.
 */
public final class WorkCalendar {

    /**
     * A work day that is off, with the holiday that makes it so.
     */
    public static final class DayOff {
        public final Calendar day;
        public final Holiday holiday;

        DayOff(Calendar day, Holiday holiday) {
            this.day = day;
            this.holiday = holiday;
        }
    }

    public static final class EarlyDay {
        /** Noon of the day, at the location. */
        public final Calendar day;
        /** Whether the day is Friday. */
        public final boolean friday;
        /** The erev holiday of the day, or null. */
        public final Holiday erev;
        /** The Yom Tov that starts in the evening, or null. */
        public final Holiday yomTov;
        /** Candle lighting, in epoch millis. */
        public final long candles;
        /** The last moment to leave, in epoch millis. */
        public final long leaveBy;
        /** Leaving time is at or before the start of work, so no work is done that day. */
        public final boolean wholeDay;

        EarlyDay(Calendar day, boolean friday, Holiday erev, Holiday yomTov,
                 long candles, long leaveBy, boolean wholeDay) {
            this.day = day;
            this.friday = friday;
            this.erev = erev;
            this.yomTov = yomTov;
            this.candles = candles;
            this.leaveBy = leaveBy;
            this.wholeDay = wholeDay;
        }
    }

    /**
     * Each list is in day order, because build walks the span forward.
     */
    public static final class Result {
        public final List<EarlyDay> early = new ArrayList<>();
        /** Yom Tov days that fall on work days. */
        public final List<DayOff> yomTov = new ArrayList<>();
        public final List<DayOff> cholHamoed = new ArrayList<>();
        public final List<DayOff> tishaBav = new ArrayList<>();
    }

    private WorkCalendar() {
    }

    /**
     * @param where    the location whose times are used
     * @param from     the first day
     * @param until    the day the span ends, not included
     * @param settings the work week
     */
    public static Result build(Location where, Calendar from, Calendar until, Settings settings) {
        Result result = new Result();
        // Israeli convention keeps one day for Yom Tov; everyone else gives them two.
        boolean oneDayYomTov = where.keepsOneDayYomTov();
        // Walking at noon keeps each step on the next date even across 23- or 25-hour
        // daylight-saving days.
        Calendar day = noon(where, from);
        Calendar end = noon(where, until);
        // until is excluded; from on or after until gives an empty result.
        while (day.before(end)) {
            HebDateTime date = HebDateTime.fromCalendar(day);
            int dow = date.getDayOfWeek();
            // Week arrays are indexed by dow from 0 = Sunday, so 5 is Friday.
            if (settings.workdays[dow]) {
                // A clone is stored, because day keeps advancing.
                add(result, where, (Calendar) day.clone(), date, dow, oneDayYomTov, settings);
            }
            day.add(Calendar.DATE, 1);
        }
        return result;
    }

    private static void add(Result result, Location where, Calendar day, HebDateTime date,
                            int dow, boolean oneDayYomTov, Settings settings) {
        List<Holiday> today = HebHolidays.on(date, oneDayYomTov);

        // A Yom Tov is a day off, not an early day.
        Holiday yomTov = first(today, Holiday.Kind.YOM_TOV);
        // A Yom Tov day is listed only as Yom Tov, never as early, even when the next day is Yom
        // Tov too.
        if (yomTov != null) {
            result.yomTov.add(new DayOff(day, yomTov));
            return;
        }

        Holiday cholHamoed = first(today, Holiday.Kind.CHOL_HAMOED);
        // A day can also be early, as when the last day of chol hamoed Pesach comes before the
        // seventh day.
        if (cholHamoed != null) {
            result.cholHamoed.add(new DayOff(day, cholHamoed));
        }
        if (today.contains(Holiday.TISHA_BAV)) {
            result.tishaBav.add(new DayOff(day, Holiday.TISHA_BAV));
        }

        boolean friday = dow == 5;
        // erev is tomorrow's Yom Tov, looked up by the next day's holidays.
        Holiday erev = first(HebHolidays.on(date.addDays(1), oneDayYomTov), Holiday.Kind.YOM_TOV);
        if (!friday && erev == null) {
            return;
        }

        long candles = new TimeCalculator(where, day).candleLightingMillis();
        // For example, candles at 16:20 and leaveMinutes 90 give 14:50, minute 890.
        long leaveBy = candles - settings.leaveMinutes * 60_000L;
        int minute = minuteOfDay(where, leaveBy, day);

        // With workEnd 1020 (17:00), a leave time of 17:00 or later is not listed.
        if (minute >= settings.workEnd[dow]) {
            // Leaving time falls after work ends: nothing to leave early for.
            return;
        }

        // erev takes today's EREV holiday, while yomTov is tomorrow's. A leave time at or before
        // the start of work marks the whole day.
        result.early.add(new EarlyDay(day, friday, first(today, Holiday.Kind.EREV),
                erev, candles, leaveBy, minute <= settings.workStart[dow]));
    }

    private static Holiday first(List<Holiday> holidays, Holiday.Kind kind) {
        for (Holiday h : holidays) {
            if (h.kind == kind) {
                return h;
            }
        }
        return null;
    }

    /** The minute of the day at the location, negative when it falls on the day before. */
    private static int minuteOfDay(Location where, long millis, Calendar day) {
        Calendar midnight = Calendar.getInstance(where.getTimeZoneObject());
        midnight.clear();
        midnight.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
        Calendar exit = Calendar.getInstance(where.getTimeZoneObject());
        exit.setTimeInMillis(millis);
        int minute = exit.get(Calendar.HOUR_OF_DAY) * 60 + exit.get(Calendar.MINUTE);
        // Only one day back is covered: 23:30 the day before gives 1410 - 1440 = -30.
        return millis < midnight.getTimeInMillis() ? minute - 24 * 60 : minute;
    }

    public static Calendar noon(Location where, Calendar civil) {
        Calendar c = Calendar.getInstance(where.getTimeZoneObject());
        c.clear();
        // The date is read in the given calendar's own zone and rebuilt as noon in the location's
        // zone. clear() zeroes the milliseconds.
        c.set(civil.get(Calendar.YEAR), civil.get(Calendar.MONTH), civil.get(Calendar.DATE), 12, 0, 0);
        return c;
    }

    /** Noon at the location on Rosh Hashanah of a Hebrew year. */
    public static Calendar roshHashanah(Location where, int hebrewYear) {
        // Days from 1 January 1970 to Rosh Hashanah, counted as fixed days. Added to that UTC
        // date, they give the Gregorian date.
        int fixed = HebDateTime.newYear(hebrewYear) - HebDateTime.gregorianToFixed(1970, 1, 1);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(1970, Calendar.JANUARY, 1);
        utc.add(Calendar.DATE, fixed);
        return noon(where, utc);
    }

    public static final class Settings {
        public final int leaveMinutes;
        /**
         * These arrays are stored as given, not copied, so later changes by the caller show here.
         */
        public final int[] workStart; // minute of day work starts, per day of week
        public final int[] workEnd;   // minute of day work ends, per day of week
        public final boolean[] workdays;

        public Settings(int leaveMinutes, int workStartMinutes, int workEndMinutes, boolean[] workdays) {
            // The same value for all seven days.
            this(leaveMinutes, sameEveryDay(workStartMinutes), sameEveryDay(workEndMinutes), workdays);
        }

        public Settings(int leaveMinutes, int[] workStartMinutes, int[] workEndMinutes, boolean[] workdays) {
            this.leaveMinutes = leaveMinutes;
            this.workStart = workStartMinutes;
            this.workEnd = workEndMinutes;
            this.workdays = workdays;
        }

        private static int[] sameEveryDay(int minutes) {
            int[] week = new int[7];
            Arrays.fill(week, minutes);
            return week;
        }

        /** In Israel the work week runs Sunday to Thursday, elsewhere Monday to Friday. */
        public static boolean[] defaultWorkdays(boolean oneDayYomTov) {
            boolean[] week = new boolean[7];
            for (int dow = 0; dow < 7; dow++) {
                // One-day Yom Tov gives 0 to 4 (Sunday to Thursday); otherwise 1 to 5 (Monday to
                // Friday).
                week[dow] = oneDayYomTov ? dow <= 4 : dow >= 1 && dow <= 5;
            }
            return week;
        }
    }
}
