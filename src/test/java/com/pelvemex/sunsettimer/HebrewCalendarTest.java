/*
 * Checks HebDateTime conversions between civil and Hebrew dates, fixed-day numbers and year
 * lengths, and HebParsha's weekly portion in Israel and abroad.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HebrewCalendarTest {

    @Test
    public void convertsKnownDatesBothWays() {
        HebDateTime roshHashana = HebDateTime.fromGregorian(2024, 10, 3);
        assertEquals(5785, roshHashana.getYear());
        assertEquals(HebMonth.Tishrei, roshHashana.getMonth());
        assertEquals(1, roshHashana.getDay());

        HebDateTime purim = HebDateTime.fromGregorian(2024, 3, 24);
        // 5784 is a leap year, so Purim falls in AdarII, not AdarI.
        assertEquals(HebMonth.AdarII, purim.getMonth());
        assertEquals(14, purim.getDay());

        // Both sides are fixed day numbers, so the Hebrew route and the civil route must reach the
        // same count.
        assertEquals(HebDateTime.gregorianToFixed(2023, 4, 6),
                HebDateTime.of(5783, HebMonth.Nisan, 15).getFixedDay());
        // 5784 is a leap year of 383 days, and 5785 a regular year of 355.
        assertEquals(383, HebDateTime.daysInYear(5784));
        assertEquals(355, HebDateTime.daysInYear(5785));
    }

    @Test
    public void weeklyParshaDiffersInIsraelAfterAnEighthDay() {
        // 22 Nisan 5782 was a Shabbos: the eighth day of Pesach abroad, Acharei Mos in Israel.
        HebDateTime shabbos = HebDateTime.fromGregorian(2022, 4, 23);
        // The third argument selects Israel, and the second is false throughout.
        assertEquals("Acharei Mos", HebParsha.getParshaString(shabbos, false, true));
        HebDateTime next = shabbos.addDays(7);
        assertEquals("Kedoshim", HebParsha.getParshaString(next, false, true));
        // Abroad the next week reads Acharei Mos, one portion behind Israel.
        assertEquals("Acharei Mos", HebParsha.getParshaString(next, false, false));
        // Before a Thursday Rosh Hashana, Nitzavim and Vayelech are read together.
        assertEquals("Nitzavim - Vayeilech",
                HebParsha.getParshaString(HebDateTime.fromGregorian(2024, 9, 28), false, false));
    }
}
