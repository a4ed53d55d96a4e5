/*
 * Tests WorkCalendar.build and BeforeShabbos.includesYomTov. WorkCalendar.build lists the Yom Tov
 * days, Chol Hamoed days and early-leave days over a date range, for a given location and work
 * settings. Dates are built at noon in the location's own zone, and returned days are compared by
 * day of month.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** Days before Shabbos and Yom Tov: the work calendar and the summary's Yom Tov check. */
public class ErevRulesTest {

    private static final Location NY = new Location("New York", 40.71, -74.01, "America/New_York");
    private static final Location JLM = new Location("Jerusalem", 31.78, 35.22, "Asia/Jerusalem");

    /**
     * Noon in the location's zone keeps the date from shifting when it is read back in that zone.
     * The month is one-based, hence m - 1.
     */
    private static Calendar date(Location loc, int y, int m, int d) {
        Calendar c = Calendar.getInstance(loc.getTimeZoneObject());
        c.clear();
        c.set(y, m - 1, d, 12, 0);
        return c;
    }

    /**
     * Reads the day of month of a listed day off, in that day's own Calendar zone.
     */
    private static int dom(WorkCalendar.DayOff off) {
        return off.day.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void sukkosWeekAbroad() {
        // Sukkos 5785 began Thursday 17 October 2024; Shemini Atzeres was Thursday the 24th.
        WorkCalendar.Settings work = new WorkCalendar.Settings(60, 9 * 60, 17 * 60,
                WorkCalendar.Settings.defaultWorkdays(false));
        // The first settings value, 60, matches the check below that leaving comes 60 minutes
        // before candle lighting.
        WorkCalendar.Result r = WorkCalendar.build(NY, date(NY, 2024, 10, 14), date(NY, 2024, 10, 26), work);
        // Abroad there are four Yom Tov days, from the 17th to the 25th. The first one is tagged
        // SUKKOS.
        assertEquals(4, r.yomTov.size());
        assertEquals(Holiday.SUKKOS, r.yomTov.get(0).holiday);
        assertEquals(17, dom(r.yomTov.get(0)));
        assertEquals(25, dom(r.yomTov.get(3)));
        // There are three Chol Hamoed entries, starting on the 21st, so the 19th and 20th are not
        // among them.
        assertEquals(3, r.cholHamoed.size());
        assertEquals(21, dom(r.cholHamoed.get(0)));
        // Erev Sukkos and Hoshana Rabba end early; no Friday does, being Yom Tov.
        assertEquals(2, r.early.size());
        WorkCalendar.EarlyDay erev = r.early.get(0);
        assertEquals(16, erev.day.get(Calendar.DAY_OF_MONTH));
        assertEquals(Holiday.EREV_SUKKOS, erev.erev);
        assertEquals(Holiday.SUKKOS, erev.yomTov);
        // leaveBy is candle lighting minus the 60 minutes from the settings.
        assertEquals(erev.candles - 60 * 60_000L, erev.leaveBy);
        // Not a whole day off, since leaving still comes after work starts.
        assertFalse(erev.wholeDay);
        assertEquals(23, r.early.get(1).day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void aFridayInIsraelIsNoWorkDayAndALateLeaveIsNotListed() {
        // Sunday to Thursday in Israel; the week of 5 January 2025 has no holiday.
        boolean[] week = WorkCalendar.Settings.defaultWorkdays(true);
        // Index 0 is Sunday and index 5 is Friday, so the array starts its week on Sunday.
        assertTrue(week[0] && week[4] && !week[5]);
        WorkCalendar.Result r = WorkCalendar.build(JLM, date(JLM, 2025, 1, 5), date(JLM, 2025, 1, 12),
                new WorkCalendar.Settings(0, 8 * 60, 16 * 60, week));
        // Friday is not a workday here and the week has no erev, so no early day is listed.
        assertTrue(r.early.isEmpty());
        // Abroad the Friday is listed, and wholly off when leaving comes before work starts.
        WorkCalendar.Result friday = WorkCalendar.build(NY, date(NY, 2025, 1, 10), date(NY, 2025, 1, 11),
                new WorkCalendar.Settings(10 * 60, 8 * 60, 17 * 60, WorkCalendar.Settings.defaultWorkdays(false)));
        assertEquals(1, friday.early.size());
        assertTrue(friday.early.get(0).friday);
        // yomTov is null, since this Friday comes before a plain Shabbos.
        assertNull(friday.early.get(0).yomTov);
        assertTrue(friday.early.get(0).wholeDay);
    }

    @Test
    public void shabbosFollowedByYomTovIncludesYomTov() {
        // Shabbos 12 April 2025 was Erev Pesach, so Friday's candles open a run with Yom Tov.
        long[] beforePesach = {new TimeCalculator(NY, date(NY, 2025, 4, 11)).candleLightingMillis(), 0};
        assertTrue(BeforeShabbos.includesYomTov(NY, beforePesach));
        long[] plain = {new TimeCalculator(NY, date(NY, 2025, 1, 10)).candleLightingMillis(), 0};
        // A Friday with no holiday after it gives false.
        assertFalse(BeforeShabbos.includesYomTov(NY, plain));
    }
}
