/*
 * Checks HebParsha's weekly portion names against the calendar. Over a century of years, in Israel
 * and abroad, it checks Nitzavim before Rosh Hashana and Devarim and Vaeschanan around Tisha B'Av.
 * It also checks known years where Israel splits a pair that the diaspora reads together, and the
 * Shabbosos around Tishrei. read turns a Gregorian date into its English portion name, and
 * shabbosBefore finds the Shabbos strictly before a fixed day.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HebParsha's year shapes, Israel's catch-up pairs and the Shabbosos around Tishrei. */
public class ParshaTest {

    private static String read(int y, int m, int d, boolean israel) {
        return HebParsha.getParshaString(HebDateTime.fromGregorian(y, m, d), false, israel);
    }

    private static String shabbosBefore(int fixed, boolean israel) {
        int f = fixed - 1;
        while (Math.floorMod(f, 7) != 6) f--;
        return HebParsha.getParshaString(HebDateTime.fromFixed(f), false, israel);
    }

    @Test
    public void everyYearShapeEndsWithNitzavimAndReadsDevarimBeforeTishaBav() {
        // A century holds all fourteen year shapes; each must fit its parshiyos exactly.
        for (int y = 5760; y < 5860; y++) {
            for (boolean israel : new boolean[]{false, true}) {
                String at = y + (israel ? " Israel" : " abroad");
                // The Shabbos before Rosh Hashana must start with Nitzavim, whether it is read
                // alone or joined to Vayeilech.
                assertTrue(at, shabbosBefore(HebDateTime.newYear(y + 1), israel).startsWith("Nitzavim"));
                int av10 = HebDateTime.of(y, HebMonth.Av, 10).getFixedDay();
                // Searching back from 10 Av finds the Shabbos on or before 9 Av, so when 9 Av is
                // Shabbos Devarim falls on 9 Av itself.
                assertEquals(at, "Devarim", shabbosBefore(av10, israel));
                assertEquals(at, "Vaeschanan", shabbosBefore(av10 + 7, israel));
            }
        }
    }

    @Test
    public void israelReadsApartThePairTheDiasporaCatchesUpWith() {
        // 5778: the eighth day of Pesach was Shabbos; Israel read Behar and Bechukosai apart.
        assertEquals("Behar - Bechukosai", read(2018, 5, 12, false));
        assertEquals("Bechukosai", read(2018, 5, 12, true));
        // 5780: the second day of Shavuos was Shabbos; Israel read Chukas and Balak apart.
        assertEquals("Chukas - Balak", read(2020, 7, 4, false));
        assertEquals("Balak", read(2020, 7, 4, true));
    }

    @Test
    public void vayeilechOrHaazinuBeforeShabbosBereshis() {
        // 5786 began on a Tuesday: Vayeilech on Shabbos Shuva, Haazinu after Yom Kippur.
        assertEquals("Vayeilech", read(2025, 9, 27, false));
        assertEquals("Haazinu", read(2025, 10, 4, false));
        assertEquals("Sukkos", read(2025, 10, 11, false));
        assertEquals("Bereshis", read(2025, 10, 18, false));
        // 5785 began on a Thursday, so Shabbos Shuva read Haazinu.
        assertEquals("Haazinu", read(2024, 10, 5, false));
    }

    @Test
    public void hebrewNamesFollowTheSameIndex() {
        // Hebrew names come from the same index as the English ones: the joined pair keeps its
        // hyphen, and a Sukkos Shabbos is named alike in both.
        HebDateTime nitzavimVayeilech = HebDateTime.fromGregorian(2024, 9, 28);
        assertEquals("\u05e0\u05e6\u05d1\u05d9\u05dd-\u05d5\u05d9\u05dc\u05da",
                HebParsha.getParshaString(nitzavimVayeilech, true, false));
        assertEquals("\u05d1\u05e8\u05d0\u05e9\u05d9\u05ea",
                HebParsha.getParshaString(HebDateTime.fromGregorian(2025, 10, 18), true, true));
        assertEquals("\u05e1\u05d5\u05db\u05d5\u05ea",
                HebParsha.getParshaString(HebDateTime.fromGregorian(2024, 10, 19), true, false));
    }
}
