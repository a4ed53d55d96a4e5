/*
 * Checks HolyTime's Shabbos and Yom Tov windows against sunsets and tzeis from TimeCalculator on
 * fixed dates in Jerusalem and New York. Each test builds a day at local noon with day(), steps to
 * nearby days with onDayOffset, and probes HolyTime.contains, startOf, startBetween and
 * eveningMillis a millisecond or a few minutes around those times. The Location carries its
 * shitos, and the last test changes them mid-test to show they override the zone's own count of
 * Yom Tov days.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** Shabbos and Yom Tov windows: where they begin and end, and Yom Tov's second day abroad. */
public class HolyTimeTest {

    /**
     * One minute in milliseconds, used to place probes relative to sunset.
     */
    private static final long MIN = 60_000L;

    private static Location jerusalem() {
        return new Location("Jerusalem", 31.7683, 35.2137, "Asia/Jerusalem");
    }

    private static Location newYork() {
        return new Location("New York", 40.7128, -74.0060, "America/New_York");
    }

    /**
     * Builds a day at exactly noon local time: clear() zeroes every field, including milliseconds,
     * before set. The caller's 1-based month becomes Calendar's 0-based month. Noon keeps the date
     * the same in any zone.
     */
    private static TimeCalculator day(Location loc, int year, int month, int date) {
        Calendar c = Calendar.getInstance(loc.getTimeZoneObject());
        c.clear();
        c.set(year, month - 1, date, 12, 0, 0);
        return new TimeCalculator(loc, c);
    }

    private static long sunset(TimeCalculator td) {
        return td.getSunset().getTimeInMillis();
    }

    @Test
    public void shabbosRunsFromFridaysSunsetToItsEnd() {
        Location place = jerusalem();
        TimeCalculator friday = day(place, 2024, 6, 21), shabbos = friday.onDayOffset(1);
        assertFalse(HolyTime.isHolyDay(friday));
        // The window opens exactly at Friday's sunset (inclusive) and, with the default shitos,
        // closes at Shabbos sunset plus 50 minutes (exclusive), so 49 minutes after sunset is
        // inside and 50 is outside.
        assertFalse(HolyTime.contains(place, sunset(friday) - 1));
        assertTrue(HolyTime.contains(place, sunset(friday)));
        assertTrue(HolyTime.contains(place, sunset(shabbos) + 49 * MIN));
        assertFalse(HolyTime.contains(place, sunset(shabbos) + 50 * MIN)); // tzeis, 50 minutes
        // Any moment inside the window maps back to its start, Friday's sunset.
        assertEquals(sunset(friday), HolyTime.startOf(place, sunset(shabbos) - 1));
        // startBetween gives the start only when the range covers it: a range ending a millisecond
        // before sunset, or one covering only the end of Shabbos, gives null.
        assertEquals(sunset(friday), (long) HolyTime.startBetween(place, sunset(friday) - 60 * MIN,
                sunset(shabbos)));
        assertNull(HolyTime.startBetween(place, sunset(friday) - 60 * MIN, sunset(friday) - 1));
        assertNull(HolyTime.startBetween(place, sunset(shabbos) - 60 * MIN, sunset(shabbos) + 10 * MIN));
        // Friday's evening is holy, so it has no free evening (-1); Shabbos's free evening begins
        // at its tzeis.
        assertEquals(-1, HolyTime.eveningMillis(friday));
        assertEquals(shabbos.tzeisMillis(), HolyTime.eveningMillis(shabbos));
    }

    @Test
    public void aLaterEndOfShabbosIsTheFirstFreeEvening() {
        // With these shitos, Shabbos ends 72 minutes after sunset. Its tzeis therefore still falls
        // inside the window, so the first free evening is the later end, not tzeis.
        Location place = jerusalem().setShitos(new Shitos("min:72", "min:50", "auto", "min:72"));
        TimeCalculator shabbos = day(place, 2024, 6, 22);
        assertTrue(HolyTime.contains(place, shabbos.tzeisMillis()));
        assertEquals(sunset(shabbos) + 72 * MIN, HolyTime.eveningMillis(shabbos));
    }

    @Test
    public void sukkosBeforeShabbosIsThreeHolyDaysAbroadButTwoApartInIsrael() {
        // 15 Tishrei 5785 was Thursday 17 October 2024.
        Location abroad = newYork(), israel = jerusalem();
        // Abroad, Wednesday is erev Yom Tov. Thursday (first day) is not, even though Friday
        // (second day) is holy, so Thursday has no free evening. Any moment just before Saturday's
        // sunset traces back to Wednesday's sunset: one unbroken window over three days.
        TimeCalculator wednesday = day(abroad, 2024, 10, 16), thursday = wednesday.onDayOffset(1);
        assertTrue(HolyTime.isErevYomTov(wednesday));
        assertFalse(HolyTime.isErevYomTov(thursday));
        assertTrue(HolyTime.isHolyDay(thursday.onDayOffset(1)));
        assertEquals(-1, HolyTime.eveningMillis(thursday));
        assertEquals(sunset(wednesday), HolyTime.startOf(abroad, sunset(day(abroad, 2024, 10, 19)) - 1));

        // In Israel, Thursday is holy but Friday is not. Thursday's evening frees up at its tzeis,
        // and a new window starts at Friday's sunset.
        TimeCalculator friday = day(israel, 2024, 10, 18);
        assertTrue(HolyTime.isHolyDay(friday.onDayOffset(-1)));
        assertFalse(HolyTime.isHolyDay(friday));
        assertEquals(friday.onDayOffset(-1).tzeisMillis(), HolyTime.eveningMillis(friday.onDayOffset(-1)));
        assertEquals(sunset(friday), HolyTime.startOf(israel, sunset(friday) + 1));
        // The chosen minhag outranks the zone.
        israel.setShitos(new Shitos("min:72", "min:50", "auto").withYomTovDays("abroad"));
        // After withYomTovDays("abroad"), Friday counts as holy even in Jerusalem.
        assertTrue(HolyTime.isHolyDay(friday));
    }
}
