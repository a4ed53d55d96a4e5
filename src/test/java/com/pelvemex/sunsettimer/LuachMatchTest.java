/*
 * Checks that LuachMatch finds which nightfall opinion a printed calendar time came from. A time
 * is computed under one opinion, shifted the way a printed luach would round it, and then ranked
 * against a list of opinions. The same noon, in the place's own zone, feeds both the expected time
 * and the ranked times, so only the opinion differs.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

public class LuachMatchTest {

    /**
     * Candidate opinions, in the order rank reports as each candidate's index; deg:8.5 sits at
     * index 4.
     */
    private static final String[] TZEIS = {"min:50", "min:42", "min:72", "deg:7.083", "deg:8.5"};

    private static Calendar noon(Location place) {
        Calendar day = Calendar.getInstance(place.getTimeZoneObject());
        // clear() zeroes the milliseconds and every other field, so the calendar is exactly noon
        // on that day and every calculation sees the same instant.
        day.clear();
        day.set(2024, Calendar.MARCH, 15, 12, 0, 0);
        return day;
    }

    @Test
    public void luachTimeIsMatchedToTheOpinionThatGivesIt() {
        Location place = new Location("x", 40.0821, -74.2097, "America/New_York");
        Calendar day = noon(place);
        // A second place at the same spot carries only the opinion under test, while place keeps
        // its own settings for the ranking.
        Location printed = new Location("y", 40.0821, -74.2097, "America/New_York");
        printed.setShitos(new Shitos(null, "deg:8.5", null));
        // The luach prints the 8.5° time, rounded down by 20 seconds.
        long luach = new TimeCalculator(printed, day).tzeisMillis() - 20_000L;

        List<LuachMatch.Candidate> ranked =
                LuachMatch.rank(place, day, LuachMatch.Zman.NIGHTFALL, luach, TZEIS);
        assertEquals("deg:8.5", ranked.get(0).value);
        assertEquals(4, ranked.get(0).index);
        assertTrue(ranked.get(0).matches());
        assertFalse(ranked.get(1).matches());
        assertEquals(8.5, LuachMatch.implied(place, day, LuachMatch.Zman.NIGHTFALL, luach).degrees, 0.1);
        assertTrue(Double.isNaN(LuachMatch.implied(place, day, LuachMatch.Zman.CANDLES,
                luach - 3 * 3_600_000L).degrees));
    }

    @Test
    public void shabbosEndsSameFollowsThePlacesOwnNightfall() {
        Location place = new Location("x", 31.7683, 35.2137, "Asia/Jerusalem");
        place.setShitos(new Shitos(null, "min:42", null));
        Calendar day = noon(place);
        // Sunset plus 42 minutes is the place's own min:42 nightfall, which "same" should
        // reproduce; min:50 misses it by eight minutes.
        long luach = new TimeCalculator(place, day).getSunset().getTimeInMillis() + 42 * 60_000L;
        List<LuachMatch.Candidate> ranked = LuachMatch.rank(place, day,
                LuachMatch.Zman.SHABBOS_ENDS, luach, new String[]{"min:50", "same"});
        assertEquals("same", ranked.get(0).value);
        assertTrue(ranked.get(0).matches());
    }
}
