/*
 * Checks that Anniversary maps a Hebrew date to the day it is kept in a later year, comparing
 * fixed day numbers. Yahrzeits go through the static yahrzeitIn and birthdays through an
 * Anniversary's fixedIn.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The day a birthday or yahrzeit is kept in a later year. */
public class AnniversaryDatesTest {

    /**
     * Turns a Hebrew date into its fixed day number, the single integer every assertion here
     * compares, so two dates match only when they are the same day.
     */
    private static int fixed(int year, HebMonth month, int day) {
        return HebDateTime.of(year, month, day).getFixedDay();
    }

    @Test
    public void thirtiethOfCheshvanYahrzeitFollowsTheFirstAnniversary() {
        // 5784 had no 30 Cheshvan, so a death on 30 Cheshvan 5783 is kept on the last day of
        // Cheshvan: the 29th in 5786, not 1 Kislev.
        assertEquals(fixed(5786, HebMonth.Cheshvan, 29),
                Anniversary.yahrzeitIn(5783, HebMonth.Cheshvan, 30, 5786, false));
    }

    @Test
    public void birthdaysKeepTheirMonthAcrossLeapYears() {
        // Born in Adar of plain 5785: in leap 5787 the birthday is in Adar II.
        Anniversary adar = new Anniversary(1, "a", false, HebDateTime.of(5785, HebMonth.Adar, 10));
        assertEquals(fixed(5787, HebMonth.AdarII, 10), adar.fixedIn(5787));
        // Born in Adar I of leap 5784: in plain 5785, in Adar.
        Anniversary adarI = new Anniversary(2, "b", false, HebDateTime.of(5784, HebMonth.AdarI, 10));
        assertEquals(fixed(5785, HebMonth.Adar, 10), adarI.fixedIn(5785));
        // Born on 30 Cheshvan 5785: 5786 has no 30th, so it is 1 Kislev.
        Anniversary cheshvan = new Anniversary(3, "c", false, HebDateTime.of(5785, HebMonth.Cheshvan, 30));
        // Unlike the yahrzeit case above, a birthday on a missing 30 Cheshvan moves forward into
        // Kislev instead of back to the 29th.
        assertEquals(fixed(5786, HebMonth.Kislev, 1), cheshvan.fixedIn(5786));
    }
}
