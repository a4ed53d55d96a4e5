/*
 * Holds one anniversary's Hebrew date and turns it into fixed day numbers, the integer day count
 * HebDateTime works in, for any later Hebrew year. fixedIn picks the yahrzeit or birthday rule,
 * nextFixed searches forward from a given day, and yearsAt counts years from the stored Hebrew
 * year. plainAdarInAdarII is transient, so after Gson loads an instance it must be set before
 * fixedIn runs. The static helpers convert between Calendar dates and fixed days.
 */
package com.pelvemex.sunsettimer;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A birthday or yahrzeit, kept by its Hebrew date. Stored as JSON by Gson, so the field names
 * are the stored format.
 */
public final class Anniversary {
    long id;
    public String name = "";
    public boolean yahrzeit;
    int hebrewYear;
    HebMonth hebrewMonth;
    int hebrewDay;
    /** The civil date it was entered as; a civil year of 0 means it was entered as Hebrew. */
    int civilYear;
    int civilMonth;
    int civilDay;
    boolean afterSunset;
    boolean remind = true;
    /** The community's Adar rule, set on every load and never stored. */
    transient boolean plainAdarInAdarII;

    /**
     * Used when Gson builds an instance; fields keep their initializers, so name starts empty and
     * remind true.
     */
    Anniversary() {
    }

    Anniversary(long id, String name, boolean yahrzeit, HebDateTime hebrew) {
        this.id = id;
        this.name = name;
        this.yahrzeit = yahrzeit;
        setHebrewDate(hebrew);
    }

    void setHebrewDate(HebDateTime h) {
        hebrewYear = h.getYear();
        hebrewMonth = h.getMonth();
        hebrewDay = h.getDay();
    }

    HebDateTime hebrewDate() {
        return HebDateTime.of(hebrewYear, hebrewMonth, hebrewDay);
    }

    /** The fixed day it is kept on in a Hebrew year. */
    int fixedIn(int year) {
        return yahrzeit
                ? yahrzeitIn(hebrewYear, hebrewMonth, hebrewDay, year, plainAdarInAdarII)
                : birthdayIn(year);
    }

    /** The first day it is kept on from {@code fromFixed}, in a year after the date itself. */
    public int nextFixed(int fromFixed) {
        // The year is at least the one after the stored date, so the date itself never counts; if
        // that year's day is already past, the next year's is taken. A birthday on 10 Nisan asked
        // from 15 Nisan gives 10 Nisan of the following year.
        int year = Math.max(HebDateTime.fromFixed(fromFixed).getYear(), hebrewYear + 1);
        int fixed = fixedIn(year);
        return fixed >= fromFixed ? fixed : fixedIn(year + 1);
    }

    /** How many years it is on {@code fixed}: the Nth yahrzeit, or the age turned. */
    public int yearsAt(int fixed) {
        return HebDateTime.fromFixed(fixed).getYear() - hebrewYear;
    }

    /** A birthday in the last Adar stays in the last Adar; Adar I goes to Adar in a plain year. */
    private int birthdayIn(int year) {
        HebMonth month = hebrewMonth;
        boolean leap = HebDateTime.isLeapYear(year);
        if (month == HebMonth.Adar || month == HebMonth.AdarII)
            month = leap ? HebMonth.AdarII : HebMonth.Adar;
        else if (month == HebMonth.AdarI && !leap)
            month = HebMonth.Adar;
        // A 30th the year lacks rolls into the 1st of the next month.
        return HebDateTime.of(year, month, hebrewDay).getFixedDay();
    }

    /** The day a yahrzeit is kept in {@code hebrewYear}, by Dershowitz and Reingold. */
    static int yahrzeitIn(int deathYear, HebMonth month, int day, int hebrewYear,
                          boolean plainAdarInAdarII) {
        boolean leap = HebDateTime.isLeapYear(hebrewYear);
        // Applies only when the year after the death had a 29-day month; every later year then
        // keeps the day before the 1st of the next month, the 29th when the month is short and the
        // 30th when it is long.
        if ((month == HebMonth.Cheshvan || month == HebMonth.Kislev) && day == 30
                && HebDateTime.daysInMonth(deathYear + 1, month) == 29) {
            // The first anniversary had no 30th, so the last day of the month is kept.
            HebMonth next = month == HebMonth.Cheshvan ? HebMonth.Kislev : HebMonth.Tevet;
            return HebDateTime.of(hebrewYear, next, 1).getFixedDay() - 1;
        }
        if (month == HebMonth.Adar && leap)
            month = plainAdarInAdarII ? HebMonth.AdarII : HebMonth.AdarI;
        else if ((month == HebMonth.AdarI || month == HebMonth.AdarII) && !leap) {
            if (month == HebMonth.AdarI && day == 30)
                return HebDateTime.of(hebrewYear, HebMonth.Shevat, 30).getFixedDay();
            month = HebMonth.Adar;
        }
        return HebDateTime.of(hebrewYear, month, day).getFixedDay();
    }

    /** The fixed day of {@code cal}'s civil date, in its own zone. */
    public static int fixedOf(Calendar cal) {
        return HebDateTime.gregorianToFixed(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Noon in {@code zone} on the civil date of a fixed day. */
    public static Calendar civil(int fixed, TimeZone zone) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The fixed day is shifted by 719163 days and scaled to milliseconds; reading that instant
        // in UTC keeps any zone offset from changing its year, month and day.
        utc.setTimeInMillis((fixed - 719163L) * 86400000L);
        Calendar c = Calendar.getInstance(zone);
        // clear drops leftover fields such as milliseconds, so the result is exactly 12:00:00.000
        // local time.
        c.clear();
        c.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
                12, 0, 0);
        return c;
    }

    /** The Hebrew date of a civil date; after sunset it is the next Hebrew day. */
    static HebDateTime hebrewDateOf(int year, int month1to12, int day, boolean afterSunset) {
        HebDateTime h = HebDateTime.fromGregorian(year, month1to12, day);
        // After sunset moves one Hebrew day forward, since the evening of a civil date belongs to
        // the next Hebrew date.
        return afterSunset ? h.addDays(1) : h;
    }
}
