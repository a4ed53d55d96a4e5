/*
 * Checks that DafYomi.describe gives the right tractate and page for civil dates, each built at
 * noon by daf, including a cycle's first page and its last.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DafYomiTest {

    /**
     * Takes a one-based month, so daf(2020, 3, 8) sets Calendar month 2. clear() comes first so
     * that no field keeps a value from the current time.
     */
    private static String daf(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, 12, 0, 0);
        return DafYomi.describe(cal, false);
    }

    @Test
    public void knownDates() {
        assertEquals("Berachos 2", daf(2020, 1, 5));
        assertEquals("Shabbos 2", daf(2020, 3, 8));
        // Kinnim starts on its own first page, and the cycle ends with Niddah 73.
        assertEquals("Kinnim 23", daf(2027, 3, 13));
        assertEquals("Niddah 73", daf(2027, 6, 7));
    }
}
