/*
 * Checks DayZmanim.forDay for one summer Friday in Jerusalem. Sunrise and sunset must match
 * almanac times within two minutes, candle lighting must follow the Friday offset, and the rows
 * must come out in time order. The default zone is changed during the test and restored in
 * tearDown, so the results must depend only on the location's own zone.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DayZmanimTest {

    /**
     * Captured when the test object is built, before the test changes the default.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void jerusalemOnFridayTheTwentyFirstOfJune2024() {
        Context context = RuntimeEnvironment.getApplication();
        // The phone's own zone must not move the place's times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Location jerusalem = new Location("jerusalem", 31.7683, 35.2137, "Asia/Jerusalem");
        // Starts from today in the place's zone and changes only the date fields, so today's time
        // of day stays.
        Calendar day = MyCalendar.today(jerusalem.getTimeZoneObject());
        day.set(2024, Calendar.JUNE, 21);

        // The real current time falls on a different day from the test date, so isToday is false.
        DayZmanim z = DayZmanim.forDay(context, jerusalem, day, System.currentTimeMillis());

        assertFalse(z.isToday);
        // Almanac: sunrise 05:33, sunset 19:47 Israel summer time.
        long sunrise = row(z, DayZmanim.SUNRISE).millis;
        long sunset = row(z, DayZmanim.SUNSET).millis;
        // Compared as doubles with a 120000 ms delta, so each time may be off by up to two minutes
        // either way.
        assertEquals(Instant.parse("2024-06-21T02:33:00Z").toEpochMilli(), (double) sunrise, 120_000.0);
        assertEquals(Instant.parse("2024-06-21T16:47:00Z").toEpochMilli(), (double) sunset, 120_000.0);
        assertEquals(sunset, z.sunsetMillis);
        // Friday in Jerusalem: candles 40 minutes before sunset.
        assertEquals(sunset - 40 * 60_000L, row(z, DayZmanim.CANDLES).millis);
        // Each row's time may equal the one before it but may not come earlier.
        for (int i = 1; i < z.zmanim.size(); i++)
            assertFalse(z.zmanim.get(i).millis < z.zmanim.get(i - 1).millis);
    }

    /**
     * Returns the first row with the key, or fails the test and names the key that is missing.
     */
    private static DayZmanim.Zman row(DayZmanim z, String key) {
        for (DayZmanim.Zman zman : z.zmanim) if (zman.key.equals(key)) return zman;
        throw new AssertionError("no row " + key);
    }
}
