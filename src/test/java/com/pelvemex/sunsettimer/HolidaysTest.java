/*
 * Checks HebHolidays.on, fast, isYomTov, chanukahDay and omerDay, and IsraeliDays.on and
 * isHallelDay, against known civil and Hebrew dates. civil turns a one-based civil date into a
 * HebDateTime, and abroad asks for its holidays outside Israel. on takes a boolean for Israel, and
 * one overload takes a third used for Jerusalem. Lists are compared whole, so order matters and an
 * extra entry fails.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** HebHolidays and IsraeliDays against the dates of known years. */
public class HolidaysTest {

    /**
     * The month is one-based here, unlike java.util.Calendar.
     */
    private static HebDateTime civil(int y, int m, int d) {
        return HebDateTime.fromGregorian(y, m, d);
    }

    private static List<Holiday> abroad(int y, int m, int d) {
        return HebHolidays.on(civil(y, m, d), false);
    }

    @Test
    public void fastsOnShabbosMoveToSunday() {
        // 5785: 3 Tishrei and 9 Av were Shabbosos; the fasts were kept the next day.
        assertEquals(Collections.emptyList(), abroad(2024, 10, 5));
        // fast returns the fast kept on a day, or null when there is none.
        assertEquals(Holiday.TZOM_GEDALIA, HebHolidays.fast(civil(2024, 10, 6), false));
        assertNull(HebHolidays.fast(civil(2025, 8, 2), false));
        // Shabbos gives null and the Sunday gives Tisha B'Av. The Sunday is asked with the Israel
        // flag on.
        assertEquals(Holiday.TISHA_BAV, HebHolidays.fast(civil(2025, 8, 3), true));
    }

    @Test
    public void esthersAndTheFirstbornsFastsMoveBackToThursday() {
        // 13 Adar II 5784 was Shabbos 23 Mar 2024: the fast was Thursday 21 Mar.
        assertEquals(Collections.singletonList(Holiday.TAANIS_ESTHER), abroad(2024, 3, 21));
        // On the Shabbos date, fast gives null.
        assertNull(HebHolidays.fast(civil(2024, 3, 23), false));
        // 14 Nisan 5781 was Shabbos 27 Mar 2021: the firstborn fasted on Thursday 25 Mar.
        assertEquals(Collections.singletonList(Holiday.TAANIS_BECHOROS), abroad(2021, 3, 25));
        // The Shabbos itself lists only Erev Pesach.
        assertEquals(Collections.singletonList(Holiday.EREV_PESACH), abroad(2021, 3, 27));
    }

    @Test
    public void israelKeepsOneDayOfYomTov() {
        // 16 Tishrei is the second Yom Tov day abroad but Chol Hamoed in Israel.
        HebDateTime sukkos2 = HebDateTime.of(5785, HebMonth.Tishrei, 16);
        assertEquals(Collections.singletonList(Holiday.SUKKOS), HebHolidays.on(sukkos2, false));
        assertEquals(Collections.singletonList(Holiday.CHOL_HAMOED_SUKKOS), HebHolidays.on(sukkos2, true));
        HebDateTime atzeres = HebDateTime.of(5785, HebMonth.Tishrei, 22);
        // In Israel the 22nd is one combined Holiday value and the next day is plain. Abroad that
        // next day is Simchas Torah.
        assertEquals(Collections.singletonList(Holiday.SHEMINI_ATZERES_SIMCHAS_TORAH),
                HebHolidays.on(atzeres, true));
        assertEquals(Collections.singletonList(Holiday.SIMCHAS_TORAH), HebHolidays.on(atzeres.addDays(1), false));
        assertEquals(Collections.emptyList(), HebHolidays.on(atzeres.addDays(1), true));
        // 22 Nisan and 7 Sivan are Yom Tov only abroad.
        assertFalse(HebHolidays.isYomTov(HebDateTime.of(5785, HebMonth.Nisan, 22), true));
        assertTrue(HebHolidays.isYomTov(HebDateTime.of(5785, HebMonth.Sivan, 7), false));
        assertFalse(HebHolidays.isYomTov(HebDateTime.of(5785, HebMonth.Sivan, 7), true));
    }

    @Test
    public void leapYearKeepsPurimInAdarII() {
        // In a leap year AdarI's 14th is Purim Katan and its 13th lists nothing, while Purim
        // itself comes in AdarII.
        assertEquals(Collections.singletonList(Holiday.PURIM_KATAN),
                HebHolidays.on(HebDateTime.of(5784, HebMonth.AdarI, 14), false));
        assertEquals(Collections.emptyList(), HebHolidays.on(HebDateTime.of(5784, HebMonth.AdarI, 13), false));
        assertEquals(Collections.singletonList(Holiday.PURIM), abroad(2024, 3, 24));
    }

    @Test
    public void jerusalemKeepsPurimOnTheFifteenthOrThreeDays() {
        // 15 Adar 5785 was Shabbos 15 Mar 2025: Purim Meshulash, Friday to Sunday.
        for (int day = 14; day <= 16; day++) {
            assertEquals(Collections.singletonList(Holiday.PURIM_MESHULASH),
                    HebHolidays.on(civil(2025, 3, day), true, true));
        }
        // With Israel on but not Jerusalem, the Shabbos is listed as Shushan Purim.
        assertEquals(Collections.singletonList(Holiday.SHUSHAN_PURIM), HebHolidays.on(civil(2025, 3, 15), true));
        // 5784: Shushan Purim on a Monday is Jerusalem's only Purim.
        assertEquals(Collections.emptyList(), HebHolidays.on(civil(2024, 3, 24), true, true));
        // In Jerusalem the next day is listed as PURIM, not SHUSHAN_PURIM.
        assertEquals(Collections.singletonList(Holiday.PURIM), HebHolidays.on(civil(2024, 3, 25), true, true));
    }

    @Test
    public void roshChodeshOnTheThirtiethAndFirstButNotRoshHashanah() {
        // A 30-day Cheshvan makes its 30th a day of Rosh Chodesh.
        assertEquals(Collections.singletonList(Holiday.ROSH_CHODESH),
                HebHolidays.on(HebDateTime.of(5785, HebMonth.Cheshvan, 30), false));
        // When two holidays share a day, Rosh Chodesh comes first in the list, then Chanukah.
        assertEquals(Arrays.asList(Holiday.ROSH_CHODESH, Holiday.CHANUKAH),
                HebHolidays.on(HebDateTime.of(5785, HebMonth.Tevet, 1), false));
        // The first of Tishrei gives only Rosh Hashanah, without Rosh Chodesh.
        assertEquals(Collections.singletonList(Holiday.ROSH_HASHANAH),
                HebHolidays.on(HebDateTime.of(5785, HebMonth.Tishrei, 1), false));
    }

    @Test
    public void chanukahsEighthDayFollowsKislevsLength() {
        // Kislev 5785 had 30 days, Kislev 5784 29.
        assertEquals(8, HebHolidays.chanukahDay(HebDateTime.of(5785, HebMonth.Tevet, 2)));
        assertEquals(0, HebHolidays.chanukahDay(HebDateTime.of(5785, HebMonth.Tevet, 3)));
        assertEquals(8, HebHolidays.chanukahDay(HebDateTime.of(5784, HebMonth.Tevet, 3)));
        assertEquals(1, HebHolidays.chanukahDay(HebDateTime.of(5784, HebMonth.Kislev, 25)));
    }

    @Test
    public void omerRunsFromTheSecondNightOfPesachToShavuos() {
        // Day 1 is 16 Nisan, so the first day of Pesach gives 0. 18 Iyar is 15 Nisan days (16 to
        // 30) plus 18, which is 33. 5 Sivan is day 49, and Shavuos gives 0.
        assertEquals(0, HebHolidays.omerDay(HebDateTime.of(5785, HebMonth.Nisan, 15)));
        assertEquals(1, HebHolidays.omerDay(HebDateTime.of(5785, HebMonth.Nisan, 16)));
        assertEquals(33, HebHolidays.omerDay(HebDateTime.of(5785, HebMonth.Iyar, 18)));
        assertEquals(49, HebHolidays.omerDay(HebDateTime.of(5785, HebMonth.Sivan, 5)));
        assertEquals(0, HebHolidays.omerDay(HebDateTime.of(5785, HebMonth.Sivan, 6)));
    }

    @Test
    public void israeliDaysMoveOffFridayShabbosAndMonday() {
        // 2024: 27 Nisan fell on Sunday and 5 Iyar on Monday; both moved a day later.
        assertEquals(Collections.singletonList(Holiday.YOM_HASHOAH), IsraeliDays.on(civil(2024, 5, 6)));
        // In both years shown, Yom Hazikaron is listed the day before Yom Haatzmaut's moved date.
        assertEquals(Collections.singletonList(Holiday.YOM_HAZIKARON), IsraeliDays.on(civil(2024, 5, 13)));
        assertEquals(Collections.singletonList(Holiday.YOM_HAATZMAUT), IsraeliDays.on(civil(2024, 5, 14)));
        // 2025: 27 Nisan on Friday moved to Thursday, 5 Iyar on Shabbos to Thursday 1 May.
        assertEquals(Collections.singletonList(Holiday.YOM_HASHOAH), IsraeliDays.on(civil(2025, 4, 24)));
        // Yom Haatzmaut moved to Thursday puts Yom Hazikaron on the Wednesday before.
        assertEquals(Collections.singletonList(Holiday.YOM_HAZIKARON), IsraeliDays.on(civil(2025, 4, 30)));
        assertEquals(Collections.singletonList(Holiday.YOM_HAATZMAUT), IsraeliDays.on(civil(2025, 5, 1)));
        // 2015: 5 Iyar on Friday moved to Thursday 23 Apr.
        assertEquals(Collections.singletonList(Holiday.YOM_HAATZMAUT), IsraeliDays.on(civil(2015, 4, 23)));
        // Before 5764 a Monday stayed: 12 May 1997.
        assertEquals(Collections.singletonList(Holiday.YOM_HAATZMAUT), IsraeliDays.on(civil(1997, 5, 12)));
    }

    @Test
    public void hallelOnIndependenceAndJerusalemDaysOnly() {
        // Hallel follows Yom Haatzmaut's moved date: it is true there and false on Yom Hazikaron
        // the day before. 28 Iyar is true as well.
        assertTrue(IsraeliDays.isHallelDay(civil(2025, 5, 1)));
        assertFalse(IsraeliDays.isHallelDay(civil(2025, 4, 30)));
        assertTrue(IsraeliDays.isHallelDay(HebDateTime.of(5785, HebMonth.Iyar, 28)));
        // Jerusalem Day was first kept in 5728, a year after the city was reunited.
        assertEquals(Collections.emptyList(), IsraeliDays.on(HebDateTime.of(5727, HebMonth.Iyar, 28)));
    }
}
