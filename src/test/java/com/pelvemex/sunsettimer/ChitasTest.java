/*
 * Checks that Chitas.chumash gives one aliyah a day, the first on Sunday through the seventh on
 * Shabbos, and that a week of joined parshiyos uses the pair's own row.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ChitasTest {

    @Test
    public void eachWeekdayLearnsItsAliyahOfTheComingParsha() {
        // Sunday 11 Shevat 5785 to Shabbos 17 Shevat, parsha Yisro.
        int sunday = HebDateTime.of(5785, HebMonth.Shevat, 11).getFixedDay();
        // d counts days from Sunday, so day d expects aliyah d + 1 alone, from row 16, Yisro's.
        for (int d = 0; d < 7; d++) {
            List<Chitas.Portion> portions = Chitas.chumash(sunday + d, false);
            assertEquals(1, portions.size());
            assertEquals(16, portions.get(0).row);
            assertEquals(d + 1, portions.get(0).first);
            assertEquals(d + 1, portions.get(0).last);
        }
    }

    @Test
    public void joinedParshiyosUseTheirPairRow() {
        // Monday 20 Adar 5786, in the week of Vayakhel-Pekudei.
        int monday = HebDateTime.of(5786, HebMonth.Adar, 20).getFixedDay();
        // Row 54 is the joined pair's row, not either parsha's own.
        assertEquals(54, Chitas.chumash(monday, false).get(0).row);
        assertEquals("Vayakhel-Pekudei, 2nd aliyah: Exodus 35:30-37:16",
                Chitas.describeChumash(monday, false, false));
    }
}
