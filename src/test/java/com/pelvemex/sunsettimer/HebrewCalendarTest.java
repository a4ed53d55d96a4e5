package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Instant;

public class HebrewCalendarTest {

    @Test
    public void moladIsTheFixedCalendarsInJerusalemTime() {
        // Molad Tishrei 5784: Friday 5:49 and 0 chalakim, Jerusalem mean time (UTC+2:20:56.5).
        assertArrayEquals(new int[] {5, 5, 49, 0}, Molad.announced(5784, HebMonth.Tishrei));
        assertEquals(Instant.parse("2023-09-15T03:28:03.504Z").toEpochMilli(),
                Molad.millis(5784, HebMonth.Tishrei));
        // Nisan of a leap year comes after Adar II: Monday 22:57 and 7 chalakim.
        assertArrayEquals(new int[] {1, 22, 57, 7}, Molad.announced(5784, HebMonth.Nisan));
        // Halfway: 14 days, 18 hours and 396½ chalakim.
        assertEquals(1_275_721_666L, Molad.halfwayMillis(5785, HebMonth.Av)
                - Molad.millis(5785, HebMonth.Av));
    }

    @Test
    public void seasons() {
        assertEquals(Season.ASERES_YEMEI_TESHUVA, Season.of(HebDateTime.of(5785, HebMonth.Tishrei, 10)));
        assertNull(Season.of(HebDateTime.of(5785, HebMonth.Tishrei, 11)));
        assertEquals(Season.SEFIRAH, Season.of(HebDateTime.of(5785, HebMonth.Sivan, 5)));
        assertEquals(Season.THREE_WEEKS, Season.of(HebDateTime.of(5785, HebMonth.Tammuz, 17)));
        assertEquals(Season.NINE_DAYS, Season.of(HebDateTime.of(5785, HebMonth.Av, 9)));
        // 9 Av 5782 was Shabbos, so the fast and the Nine Days ran to 10 Av.
        assertEquals(Season.NINE_DAYS, Season.of(HebDateTime.of(5782, HebMonth.Av, 10)));
        assertNull(Season.of(HebDateTime.of(5785, HebMonth.Av, 10)));
    }
}
