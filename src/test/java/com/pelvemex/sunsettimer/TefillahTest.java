/*
 * Builds Tefillah.of for chosen Hebrew dates and checks which Hallel, Torah reading, Tachanun and
 * inserts it reports. abroad() sets both boolean flags to false and uses the Ashkenaz minhag.
 * Other tests set the flags, pick another minhag, or pass a fifth option string for the Israeli
 * days. isChange(Part) is checked where the same value counts as a change on one day and not on
 * another.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.sunsettimer.Tefillah.Hallel;
import com.pelvemex.sunsettimer.Tefillah.Part;
import com.pelvemex.sunsettimer.Tefillah.Tachanun;
import com.pelvemex.sunsettimer.Tefillah.Torah;

import org.junit.Test;

/** What changes in davening on known days. */
public class TefillahTest {

    private static Tefillah abroad(int year, HebMonth month, int day) {
        return Tefillah.of(HebDateTime.of(year, month, day), false, false, Minhag.ASHKENAZ);
    }

    @Test
    public void roshChodeshTevesInChanukah() {
        Tefillah t = abroad(5785, HebMonth.Tevet, 1);
        assertEquals(Hallel.FULL, t.hallel);
        assertEquals(Torah.CHANUKAH_ROSH_CHODESH, t.torah);
        assertTrue(t.yaalehVyavo && t.alHanissim && t.mussaf);
        assertEquals(Tachanun.NOT_SAID, t.tachanun);
    }

    @Test
    public void pesachHallelInAndOutOfIsrael() {
        HebDateTime isruChag = HebDateTime.of(5785, HebMonth.Nisan, 22);
        assertEquals(Hallel.HALF, Tefillah.of(isruChag, false, false, Minhag.ASHKENAZ).hallel);
        // Setting the first flag turns the half Hallel of 22 Nisan into none.
        assertEquals(Hallel.NONE, Tefillah.of(isruChag, true, false, Minhag.ASHKENAZ).hallel);
        // Sephardim: half Hallel without a bracha, full Hallel at Arvit of a seder night.
        HebDateTime second = HebDateTime.of(5785, HebMonth.Nisan, 16);
        // Sephardi with both flags cleared gets full Hallel plus Arvit.
        assertEquals(Hallel.FULL_AND_ARVIT, Tefillah.of(second, false, false, Minhag.SEPHARDI).hallel);
        // With the first flag set, only SEPHARDI gets the no-bracha form; SEFARD keeps plain HALF.
        assertEquals(Hallel.HALF_NO_BRACHA, Tefillah.of(second, true, false, Minhag.SEPHARDI).hallel);
        assertEquals(Hallel.HALF, Tefillah.of(second, true, false, Minhag.SEFARD).hallel);
    }

    @Test
    public void fastsReadTheFastPortion() {
        // 9 Av 5782 was Shabbos; the fast was Sunday the 10th, without tachanun.
        Tefillah shabbos = abroad(5782, HebMonth.Av, 9);
        // On the Shabbos itself the Shabbos reading stands, and the deferred fast takes the fast
        // portion the next day.
        assertEquals(Torah.SHABBOS, shabbos.torah);
        Tefillah sunday = abroad(5782, HebMonth.Av, 10);
        assertEquals(Torah.FAST, sunday.torah);
        assertEquals(Tachanun.NOT_SAID, sunday.tachanun);
        // 13 Adar II 5774 was Shabbos, so Taanis Esther was Thursday the 11th.
        Tefillah esther = abroad(5774, HebMonth.AdarII, 11);
        assertEquals(Torah.FAST, esther.torah);
        // A fast moved to Thursday still reports a change to the Torah reading.
        assertTrue(esther.isChange(Part.TORAH));
    }

    @Test
    public void purimMeshulashInJerusalem() {
        // 15 Adar 5781 was Shabbos.
        Tefillah shabbos = Tefillah.of(HebDateTime.of(5781, HebMonth.Adar, 15), true, true, Minhag.ASHKENAZ);
        assertEquals(Torah.PURIM, shabbos.torah);
        assertTrue(shabbos.alHanissim);
        HebDateTime sunday = HebDateTime.of(5781, HebMonth.Adar, 16);
        // On 16 Adar only the second flag differs: set, it gives no tachanun and no Al Hanissim;
        // cleared, tachanun is said.
        assertEquals(Tachanun.NOT_SAID, Tefillah.of(sunday, true, true, Minhag.ASHKENAZ).tachanun);
        assertEquals(Tachanun.SAID, Tefillah.of(sunday, true, false, Minhag.ASHKENAZ).tachanun);
        assertFalse(Tefillah.of(sunday, true, true, Minhag.ASHKENAZ).alHanissim);
    }

    @Test
    public void tachanunIsLeftOutAtMinchaBeforeADayWithout() {
        // 17 Iyar 5785 was Thursday, the day before Lag BaOmer.
        Tefillah erevLag = abroad(5785, HebMonth.Iyar, 17);
        assertEquals(Tachanun.NOT_AT_MINCHA, erevLag.tachanun);
        // Before a day without tachanun, NOT_AT_MINCHA counts as a change.
        assertTrue(erevLag.isChange(Part.TACHANUN));
        // A plain Friday: no tachanun at Mincha is no change.
        Tefillah friday = abroad(5785, HebMonth.Iyar, 11);
        assertEquals(Tachanun.NOT_AT_MINCHA, friday.tachanun);
        // On an ordinary Friday the same value is not a change.
        assertFalse(friday.isChange(Part.TACHANUN));
        // From Erev Yom Kippur on, none in Tishrei; Erev Rosh Hashanah has none either.
        assertEquals(Tachanun.NOT_SAID, abroad(5785, HebMonth.Tishrei, 9).tachanun);
        assertEquals(Tachanun.NOT_SAID, abroad(5785, HebMonth.Elul, 29).tachanun);
    }

    @Test
    public void israeliDaysFollowTheChosenCustom() {
        // Yom Yerushalayim 5785, 28 Iyar, was a Monday.
        HebDateTime day = HebDateTime.of(5785, HebMonth.Iyar, 28);
        // The fifth argument picks the custom for the day: "usual" and "no_tachanun" leave Hallel
        // out, while "bracha" and "no_bracha" give full Hallel with or without a bracha.
        Tefillah usual = Tefillah.of(day, true, false, Minhag.ASHKENAZ, "usual");
        assertEquals(Tachanun.SAID, usual.tachanun);
        assertEquals(Hallel.NONE, usual.hallel);
        Tefillah noTachanun = Tefillah.of(day, true, false, Minhag.ASHKENAZ, "no_tachanun");
        assertEquals(Tachanun.NOT_SAID, noTachanun.tachanun);
        assertEquals(Hallel.NONE, noTachanun.hallel);
        assertEquals(Hallel.FULL, Tefillah.of(day, true, false, Minhag.ASHKENAZ, "bracha").hallel);
        assertEquals(Hallel.FULL_NO_BRACHA, Tefillah.of(day, true, false, Minhag.ASHKENAZ, "no_bracha").hallel);
        // With "bracha" chosen, the day before loses tachanun at Mincha.
        assertEquals(Tachanun.NOT_AT_MINCHA,
                Tefillah.of(day.addDays(-1), true, false, Minhag.ASHKENAZ, "bracha").tachanun);
    }
}
