/*
 * Checks SpecialShabbos.on against Shabbosos of known Hebrew years, where one Shabbos can carry
 * several names in a set order. It also checks the year arithmetic of ShmitaCycle. Each case turns
 * a Gregorian date into a HebDateTime through the on helper and compares the whole list, so an
 * extra name fails as surely as a missing one.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The special Shabbosos of known years, and the shmita cycle. */
public class SpecialShabbosTest {

    /**
     * The month m is read as 1-based, as the dated comments beside the cases show, unlike
     * java.util.Calendar's constants.
     */
    private static java.util.List<SpecialShabbos> on(int y, int m, int d) {
        return SpecialShabbos.on(HebDateTime.fromGregorian(y, m, d));
    }

    @Test
    public void fourParshiyosAndHagadolOf5785() {
        // 1 Adar 5785 was Shabbos 1 Mar 2025, which was Shekalim;
        // Mevarchim fell the week before.
        assertEquals(Collections.singletonList(SpecialShabbos.MEVARCHIM), on(2025, 2, 22));
        assertEquals(Collections.singletonList(SpecialShabbos.SHEKALIM), on(2025, 3, 1));
        assertEquals(Collections.singletonList(SpecialShabbos.ZACHOR), on(2025, 3, 8));
        // The Shabbos between Zachor and Parah has no special name, so the list is empty.
        assertEquals(Collections.emptyList(), on(2025, 3, 15));
        assertEquals(Collections.singletonList(SpecialShabbos.PARAH), on(2025, 3, 22));
        // Order matters in the list: Hachodesh comes before Mevarchim when both fall on one
        // Shabbos.
        assertEquals(Arrays.asList(SpecialShabbos.HACHODESH, SpecialShabbos.MEVARCHIM), on(2025, 3, 29));
        assertEquals(Collections.singletonList(SpecialShabbos.HAGADOL), on(2025, 4, 12));
    }

    @Test
    public void leapYearsShekalimComesBeforeAdarII() {
        assertEquals(Collections.singletonList(SpecialShabbos.MEVARCHIM), on(2024, 2, 3));
        assertEquals(Collections.emptyList(), on(2024, 2, 10));
        // In a leap year the extra month pushes Shekalim a month later, here onto the same Shabbos
        // as Mevarchim, and the Shabbos a week after Mevarchim has nothing.
        assertEquals(Arrays.asList(SpecialShabbos.SHEKALIM, SpecialShabbos.MEVARCHIM), on(2024, 3, 9));
    }

    @Test
    public void chazonOnTishaBavItselfAndNachamuAfter() {
        // 9 Av 5785 was Shabbos 2 Aug 2025.
        assertEquals(Collections.singletonList(SpecialShabbos.CHAZON), on(2025, 8, 2));
        assertEquals(Collections.singletonList(SpecialShabbos.NACHAMU), on(2025, 8, 9));
        assertEquals(Collections.emptyList(), on(2025, 7, 26));
    }

    @Test
    public void shuvaAndNoMevarchimBeforeRoshHashanah() {
        // The Shabbos before Rosh Hashanah gets no Mevarchim. The day before Shuva is a weekday,
        // and a weekday gives an empty list.
        assertEquals(Collections.emptyList(), on(2024, 9, 28));
        assertEquals(Collections.singletonList(SpecialShabbos.SHUVA), on(2024, 10, 5));
        assertEquals(Collections.emptyList(), on(2024, 10, 4));
    }

    @Test
    public void shmitaAndBiurYears() {
        // 5782 was a shmita year; ma'aser was cleared on Erev Pesach of 5779 and 5782.
        assertTrue(ShmitaCycle.isShmita(5782));
        assertFalse(ShmitaCycle.isShmita(5783));
        // With 5782 as the shmita year, 5779 is year 4 of the cycle, and the biur checks are true
        // for years 4 and 7 but false for 5780.
        assertEquals(4, ShmitaCycle.yearOfCycle(5779));
        assertTrue(ShmitaCycle.isBiurYear(5779));
        assertTrue(ShmitaCycle.isBiurYear(5782));
        assertFalse(ShmitaCycle.isBiurYear(5780));
    }
}
