package com.pelvemex.sunsettimer;

import java.util.Calendar;

/**
 * A date on the traditional Hebrew calendar.
 */
public class HebDateTime {

    /**
     * A day number on the same count gregorianToFixed returns; newYear offsets from it.
     */
    private static final int HEBREW_EPOCH = -1373427;

    private final int fixed;
    private final int year;
    private final HebMonth month;
    private final int day;

    private HebDateTime(int fixed, int year, HebMonth month, int day) {
        this.fixed = fixed;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** The Hebrew date matching {@code cal}'s civil date. */
    public static HebDateTime fromCalendar(Calendar cal) {
        // Calendar.MONTH is 0-based, while fromGregorian takes 1–12.
        return fromGregorian(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The Hebrew day a given civil (Gregorian) day corresponds to.
     *
     * <p>The Hebrew day runs sunset to sunset, so for <em>today</em> the date
     * advances to the next day once we're past sunset. Any other day is
     * returned as it stands.</p>
     */
    public static HebDateTime forCivilDate(Calendar civilDay, boolean isToday,
                                           long nowMillis, long sunsetMillis) {
        HebDateTime hd = HebDateTime.fromCalendar(civilDay);
        // The comparison is inclusive, so the exact sunset instant already belongs to the next
        // Hebrew day.
        if (isToday && nowMillis >= sunsetMillis) return hd.addDays(1);
        return hd;
    }

    public static HebDateTime fromGregorian(int year, int month, int day) {
        return fromFixed(gregorianToFixed(year, month, day));
    }

    public static HebDateTime fromFixed(int fixed) {
        // Approximate the year, then walk to the exact one.
        int y = (int) ((fixed - HEBREW_EPOCH) * 98496L / 35975351L);
        while (newYear(y + 1) <= fixed) y++;
        while (newYear(y) > fixed) y--;
        // A 0-based day index within the year; the day returned below is 1-based.
        int remaining = fixed - newYear(y);
        for (HebMonth m : monthsOfYear(y)) {
            int len = daysInMonth(y, m);
            if (remaining < len) {
                return new HebDateTime(fixed, y, m, remaining + 1);
            }
            remaining -= len;
        }
        // Reached only if the month lengths fail to add up to daysInYear(y).
        throw new IllegalStateException("Hebrew date out of range: " + fixed);
    }

    /** Builds a Hebrew date directly from year, month and day. */
    public static HebDateTime of(int year, HebMonth month, int day) {
        // The day is not range-checked. Day 30 of a 29-day Cheshvan rolls into 1 Kislev through
        // fromFixed.
        int f = newYear(year);
        for (HebMonth m : monthsOfYear(year)) {
            // Adar in a leap year, or AdarI/AdarII in a common year, never matches and ends in the
            // exception.
            if (m == month) return fromFixed(f + day - 1);
            f += daysInMonth(year, m);
        }
        throw new IllegalArgumentException(month + " does not exist in " + year);
    }

    public int getYear() { return year; }

    public HebMonth getMonth() { return month; }

    public int getDay() { return day; }

    public int getFixedDay() { return fixed; }

    /** Day of the week, 0–6 (Sunday = 0 … Saturday = 6). */
    public int getDayOfWeek() {
        // Fixed day 1, 1 Jan 1, is a Monday: floorMod(1, 7) = 1 fits Sunday = 0.
        return Math.floorMod(fixed, 7);
    }

    public HebDateTime addDays(int n) {
        return fromFixed(fixed + n);
    }

    /** English month display name, with Adar I and Adar II spelled out. */
    public String monthName() {
        switch (month) {
            case AdarI: return "Adar I";
            case AdarII: return "Adar II";
            default: return month.name();
        }
    }

    /** {@code "14 Cheshvan"} — day of month and month, for UI display. */
    public String dayMonth() {
        return day + " " + monthName();
    }

    @Override
    public String toString() {
        return day + " " + monthName() + " " + year;
    }

    // ---- Calendar arithmetic ------------------------------------------------

    /** A Hebrew year has 13 months in leap years (year % 19 ∈ {0,3,6,8,11,14,17}). */
    public static boolean isLeapYear(int year) {
        // For year 5784: 5784 * 7 + 1 = 40489, and 40489 mod 19 = 0 < 7, so it is leap (5784 % 19
        // = 8).
        return Math.floorMod(year * 7 + 1, 19) < 7;
    }

    /** Molad-based count of days since the Hebrew epoch. */
    private static int elapsedDays(int year) {
        // For year 1: (235 - 234) / 19 = 0 months elapsed.
        int monthsElapsed = (235 * year - 234) / 19;
        // A day has 25920 parts. This int product overflows once monthsElapsed passes about
        // 156,000, around year 12,600.
        int partsElapsed = 12084 + 13753 * monthsElapsed;
        int days = 29 * monthsElapsed + partsElapsed / 25920;
        if (3 * (days + 1) % 7 < 3) days++; // postponement rules
        return days;
    }

    public static int newYear(int year) {
        int ny0 = elapsedDays(year - 1);
        int ny1 = elapsedDays(year);
        int ny2 = elapsedDays(year + 1);
        int delay;
        // The delays keep every year 353–355 or 383–385 days long, the lengths daysInMonth keys
        // on.
        if (ny2 - ny1 == 356) {
            delay = 2;
        } else if (ny1 - ny0 == 382) {
            delay = 1;
        } else {
            delay = 0;
        }
        return HEBREW_EPOCH + ny1 + delay;
    }

    public static int daysInYear(int year) {
        return newYear(year + 1) - newYear(year);
    }

    public static HebMonth[] monthsOfYear(int year) {
        // Fresh arrays on each call, so callers may modify what they get.
        if (isLeapYear(year)) {
            return new HebMonth[]{HebMonth.Tishrei, HebMonth.Cheshvan, HebMonth.Kislev,
                    HebMonth.Tevet, HebMonth.Shevat, HebMonth.AdarI, HebMonth.AdarII,
                    HebMonth.Nisan, HebMonth.Iyar, HebMonth.Sivan, HebMonth.Tammuz,
                    HebMonth.Av, HebMonth.Elul};
        }
        return new HebMonth[]{HebMonth.Tishrei, HebMonth.Cheshvan, HebMonth.Kislev,
                HebMonth.Tevet, HebMonth.Shevat, HebMonth.Adar, HebMonth.Nisan,
                HebMonth.Iyar, HebMonth.Sivan, HebMonth.Tammuz, HebMonth.Av, HebMonth.Elul};
    }

    public static int daysInMonth(int year, HebMonth m) {
        int len = daysInYear(year);
        switch (m) {
            case Cheshvan:
                // Only full years (355 or 385 days) have a 30-day Cheshvan. Only short years (353
                // or 383) have a 29-day Kislev.
                return (len == 355 || len == 385) ? 30 : 29;
            case Kislev:
                return (len == 353 || len == 383) ? 29 : 30;
            // AdarI has 30 days; Adar and AdarII fall to the 29-day default.
            case AdarI:
            case Tishrei:
            case Shevat:
            case Nisan:
            case Sivan:
            case Av:
                return 30;
            default:
                return 29;
        }
    }

    // ---- Gregorian <-> fixed ------------------------------------------------

    /** Rata Die (days since 1 Jan 1), the shared coordinate for both calendars. */
    public static int gregorianToFixed(int year, int month, int day) {
        int y = year - 1;
        int[] monthDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // The month must be 1–12; anything else throws on the table index.
        int doy = monthDays[month - 1] + day;
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        if (leap && month > 2) doy += 1;
        // Example: 1 Jan 1 gives y = 0 and doy = 1, so the result is 1.
        return 365 * y + Math.floorDiv(y, 4) - Math.floorDiv(y, 100)
                + Math.floorDiv(y, 400) + doy;
    }
}
