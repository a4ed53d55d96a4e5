/*
 * Runs every DailyLearning cycle over each day of four Hebrew years, one of each possible length,
 * in both languages. It fails if any text is empty or contains "null".
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DailyLearningTest {

    /** {Hebrew year, its length}: one year of 353, 355, 383 and 385 days. */
    private static final int[][] YEARS = {{5781, 353}, {5785, 355}, {5784, 383}, {5787, 385}};

    @Test
    public void everyCycleDescribesEveryDayOfEachYearLength() {
        for (int[] year : YEARS) {
            // Confirms each year's stated length first, so the loop below really covers a year of
            // that length.
            assertEquals(year[1], HebDateTime.daysInYear(year[0]));
            int first = HebDateTime.newYear(year[0]);
            // Days are counted from HebDateTime.newYear, so a 353-day year runs from first to
            // first + 352.
            for (int day = first; day < first + year[1]; day++) {
                for (DailyLearning.Cycle cycle : DailyLearning.Cycle.values()) {
                    for (boolean hebrew : new boolean[]{false, true}) {
                        // The last argument follows the year's parity: 5784 passes true and 5781
                        // passes false.
                        String text = DailyLearning.describe(cycle, day, hebrew, year[0] % 2 == 0);
                        assertFalse(cycle + " " + day, text.isEmpty() || text.contains("null"));
                    }
                }
            }
        }
    }
}
