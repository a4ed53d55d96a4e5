/*
 * Checks ClockCheck's arithmetic with fixed numbers, so no real clock or GPS is involved:
 * offsetFromFix, and Result's tolerance, rounding and describe text.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How far off the phone clock is, from a GPS fix and its age, and how that is told. */
public class ClockCheckTest {

    @Test
    public void aFixIsMovedOnByItsAgeAndRefusedWhenStale() {
        // Fixed at epoch 1 000 000 (elapsed 5 000); a minute later the phone reads 1 070 000.
        assertEquals(Long.valueOf(10_000), ClockCheck.offsetFromFix(1_000_000, 5_000, 1_070_000, 65_000));
        long threeDays = ClockCheck.MAX_FIX_AGE_MILLIS;
        assertEquals(Long.valueOf(0), ClockCheck.offsetFromFix(1_000_000, 5_000, 1_000_000 + threeDays, 5_000 + threeDays));
        // One millisecond past MAX_FIX_AGE_MILLIS gives null, while exactly that age is still
        // used.
        assertNull(ClockCheck.offsetFromFix(1_000_000, 5_000, 1_070_000, 5_001 + threeDays));
        assertNull(ClockCheck.offsetFromFix(1_000_000, 65_000, 1_070_000, 5_000)); // rebooted since
    }

    @Test
    public void aMinuteOffIsWithinToleranceAndReportedRounded() {
        assertFalse(new ClockCheck.Result(-60_000, ClockCheck.Source.SATELLITES).isOff());
        assertTrue(new ClockCheck.Result(60_001, ClockCheck.Source.SATELLITES).isOff());
        // 90 000 ms is 1.5 minutes and rounds up to 2 whatever the sign; 89 999 rounds to 1.
        assertEquals(2, new ClockCheck.Result(-90_000, ClockCheck.Source.NETWORK).minutes());
        assertEquals(1, new ClockCheck.Result(89_999, ClockCheck.Source.NETWORK).minutes());
        assertEquals("-1 s vs network", ClockCheck.describe(new ClockCheck.Result(-1_500, ClockCheck.Source.NETWORK)));
        assertEquals("+0 s vs gps_fix", ClockCheck.describe(new ClockCheck.Result(500, ClockCheck.Source.GPS_FIX)));
        assertEquals("no outside time", ClockCheck.describe(null));
    }
}
