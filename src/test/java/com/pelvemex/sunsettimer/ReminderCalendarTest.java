/*
 * Checks which reminders ReminderCalendar produces on which days, as plain JVM tests with no
 * Android runtime. Each case either calls a single rule (the selichos eve, the start of tal
 * umatar, tashlich, eruv tavshilin, the Purim variant) or runs ReminderCalendar.between over a
 * short window and filters the result by Kind. Instants are built through TimeCalculator at two
 * fixed places, one abroad and one in Israel, so the same date can be checked against both
 * customs. Expected times are compared to the millisecond against TimeCalculator's own zmanim.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.sunsettimer.ReminderCalendar.Kind;
import com.pelvemex.sunsettimer.ReminderCalendar.Options;
import com.pelvemex.sunsettimer.ReminderCalendar.Reminder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Which reminders fall on which days, against the calendar of known years. */
public class ReminderCalendarTest {

    /**
     * Two fixed places, abroad and in Israel; their time zones decide which day a reminder lands
     * on.
     */
    private static final Location NY = new Location("New York", 40.71, -74.01, "America/New_York");
    private static final Location JLM = new Location("Jerusalem", 31.78, 35.22, "Asia/Jerusalem");

    /**
     * Builds the calculator for noon local time of a date. clear() zeroes seconds and
     * milliseconds, month is 1-based here and shifted to Calendar's 0-based month, and noon keeps
     * the instant far from midnight so a zone offset can't move it to another date.
     */
    private static TimeCalculator day(Location loc, int y, int m, int d) {
        Calendar c = Calendar.getInstance(loc.getTimeZoneObject());
        c.clear();
        c.set(y, m - 1, d, 12, 0);
        return new TimeCalculator(loc, c);
    }

    /**
     * Day number that selichosEve is compared against, so both sides use the same fixed-day count.
     */
    private static int fixed(int y, int m, int d) {
        return HebDateTime.gregorianToFixed(y, m, d);
    }

    /** Reminders of one kind from noon of the day before the given date, for the given days. */
    private static List<Reminder> of(Kind kind, Location loc, Options o, int y, int m, int d, int days) {
        // The window starts at noon of the previous day, so a reminder due on the evening before
        // the given date is still caught; days 4 gives an end 4 × 86,400,000 = 345,600,000 ms
        // later.
        long from = day(loc, y, m, d).onDayOffset(-1).localTimeMillis(12 * 60);
        List<Reminder> out = new ArrayList<>();
        for (Reminder r : ReminderCalendar.between(loc, from, from + days * 86_400_000L, o))
            if (r.kind == kind) out.add(r);
        return out;
    }

    /**
     * Day of the month in the place's own zone, so an evening reminder is not counted on the next
     * UTC day.
     */
    private static int dayOf(Location loc, long millis) {
        Calendar c = Calendar.getInstance(loc.getTimeZoneObject());
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void selichosStartOnTheRightMotzeiShabbos() {
        // Rosh Hashanah 5785 was Thursday 3 Oct 2024: selichos from Motzei Shabbos 28 Sep.
        assertEquals(fixed(2024, 9, 28), ReminderCalendar.selichosEve(5784, false));
        // Rosh Hashanah 5786 was Tuesday 23 Sep 2025: a week earlier, 13 Sep.
        assertEquals(fixed(2025, 9, 13), ReminderCalendar.selichosEve(5785, false));
        // Sephardim: the eve of 2 Elul (1 Elul 5785 was Monday 25 Aug 2025) ...
        assertEquals(fixed(2025, 8, 25), ReminderCalendar.selichosEve(5785, true));
        // ... or Motzei Shabbos when 2 Elul is Shabbos (Shabbos 19 Aug 2023).
        assertEquals(fixed(2023, 8, 19), ReminderCalendar.selichosEve(5783, true));
    }

    @Test
    public void talUmatarStartsOnTheSeventhOfCheshvanOrInDecember() {
        // Abroad: the evening of 4 December, or 5 December before a Gregorian leap year.
        assertTrue(ReminderCalendar.startsTalUmatar(day(NY, 2023, 12, 5), null, false));
        // In the year before a Gregorian leap year the start moves to the later evening, so the
        // earlier evening is false.
        assertFalse(ReminderCalendar.startsTalUmatar(day(NY, 2023, 12, 4), null, false));
        assertTrue(ReminderCalendar.startsTalUmatar(day(NY, 2024, 12, 4), null, false));
        // In Israel from the night of 7 Cheshvan.
        assertTrue(ReminderCalendar.startsTalUmatar(day(JLM, 2024, 11, 7), HebDateTime.of(5785, HebMonth.Cheshvan, 7), true));
    }

    @Test
    public void tashlichIlanosAndEruvTavshilinFollowTheWeekday() {
        // Rosh Hashanah 5784 began on Shabbos: tashlich on Sunday, 2 Tishrei.
        assertFalse(ReminderCalendar.isTashlichDay(HebDateTime.of(5784, HebMonth.Tishrei, 1)));
        assertTrue(ReminderCalendar.isTashlichDay(HebDateTime.of(5784, HebMonth.Tishrei, 2)));
        // Sukkos 5785 was Thursday and Friday abroad, Thursday only in Israel.
        assertTrue(ReminderCalendar.needsEruvTavshilin(day(NY, 2024, 10, 16)));
        assertFalse(ReminderCalendar.needsEruvTavshilin(day(JLM, 2024, 10, 16)));
        // Rosh Hashanah 5785, Thursday and Friday everywhere.
        assertTrue(ReminderCalendar.needsEruvTavshilin(day(JLM, 2024, 10, 2)));
        // 1 Nisan 5779 was Shabbos, so birkas ha'ilanos is reminded on Sunday 7 April 2019.
        Options o = new Options();
        o.ilanos = true;
        // The window runs from noon two days before the expected reminder over four days, so it
        // covers both the Shabbos of 1 Nisan and the Sunday after it.
        List<Reminder> ilanos = of(Kind.ILANOS, NY, o, 2019, 4, 5, 4);
        assertEquals(1, ilanos.size());
        assertEquals(7, dayOf(NY, ilanos.get(0).millis));
    }

    @Test
    public void erevPesachOnShabbosMovesBedikahBiurAndTheFirstbornsFast() {
        // 14 Nisan 5785 was Shabbos 12 April 2025.
        Options o = new Options();
        o.chametz = true;
        o.bechoros = true;
        List<Reminder> bedikah = of(Kind.BEDIKAS_CHAMETZ, NY, o, 2025, 4, 8, 6);
        assertEquals(1, bedikah.size());
        assertEquals(10, dayOf(NY, bedikah.get(0).millis));
        List<Reminder> biur = of(Kind.BIUR_CHAMETZ, NY, o, 2025, 4, 8, 6);
        assertEquals(1, biur.size());
        assertEquals(11, dayOf(NY, biur.get(0).millis));
        // number 1 marks the first of the reminders for burning the chametz.
        assertEquals(1, biur.get(0).number);
        // The fast of the firstborn moves to Thursday; its reminder is Wednesday evening.
        List<Reminder> bechoros = of(Kind.TAANIS_BECHOROS, NY, o, 2025, 4, 8, 6);
        assertEquals(1, bechoros.size());
        assertEquals(9, dayOf(NY, bechoros.get(0).millis));
    }

    @Test
    public void tishaBavOnShabbosIsFastedOnSundayAndRemindedBeforeShabbos() {
        // 9 Av 5782 was Shabbos 6 August 2022; the fast began Motzei Shabbos.
        Options o = new Options();
        o.fasts = true;
        List<Reminder> fast = of(Kind.FAST_BEGINS, NY, o, 2022, 8, 4, 4);
        assertEquals(1, fast.size());
        Reminder r = fast.get(0);
        assertEquals(Holiday.TISHA_BAV, r.fast);
        assertTrue(r.early);
        // An early reminder is two hours (2 × 3,600,000 = 7,200,000 ms) before Friday's sunset,
        // and until holds the fast's end at Sunday's tzeis.
        assertEquals(day(NY, 2022, 8, 5).getSunset().getTimeInMillis() - 2 * 3_600_000L, r.millis);
        assertEquals(day(NY, 2022, 8, 7).tzeisMillis(), r.until);
        // Kiddush levana of Av waits for the fast to end.
        assertEquals(day(NY, 2022, 8, 7).tzeisMillis(),
                ReminderCalendar.kiddushLevanaWindow(day(NY, 2022, 8, 1), 5782, HebMonth.Av, 3)[0]);
    }

    @Test
    public void chanukahNightsFallOnFridayBeforeCandlesAndOnShabbosAfterIt() {
        // The first light of Chanukah 5785 was Wednesday 25 December 2024.
        Options o = new Options();
        o.chanukah = true;
        List<Reminder> nights = of(Kind.CHANUKAH, NY, o, 2024, 12, 24, 10);
        assertEquals(8, nights.size());
        assertEquals(25, dayOf(NY, nights.get(0).millis));
        assertEquals(1, nights.get(0).number);
        TimeCalculator friday = day(NY, 2024, 12, 27);
        // The third night falls on Friday, so its reminder is 20 × 60,000 = 1,200,000 ms before
        // candle lighting.
        assertEquals(friday.candleLightingMillis() - 20 * 60_000L, nights.get(2).millis);
        // The fourth night, on Shabbos, is reminded at the moment Shabbos ends rather than at the
        // usual time.
        assertEquals(day(NY, 2024, 12, 28).holyEndMillis(), nights.get(3).millis);
    }

    @Test
    public void omerCountIsRemindedTheEveningBeforeAndFollowedUpInTheMorning() {
        // Lag BaOmer 5785 was Friday 16 May 2025: the 33rd night began Thursday evening.
        Options o = new Options();
        o.omer = true;
        // A one-day window from noon of the previous day holds that evening's tzeis reminder and,
        // in this test, the next morning's follow-up.
        List<Reminder> eve = of(Kind.OMER, JLM, o, 2025, 5, 16, 1);
        assertEquals(1, eve.size());
        assertEquals(33, eve.get(0).number);
        assertEquals(day(JLM, 2025, 5, 15).tzeisMillis(), eve.get(0).millis);
        List<Reminder> morning = of(Kind.OMER_FOLLOW_UP, JLM, o, 2025, 5, 16, 1);
        assertEquals(1, morning.size());
        assertEquals(33, morning.get(0).number);
    }

    @Test
    public void purimMeshulashInJerusalemAndAFridayPurimElsewhere() {
        // 14 Adar 5781 was Friday 26 February 2021.
        HebDateTime friday = HebDateTime.of(5781, HebMonth.Adar, 14);
        assertEquals(ReminderCalendar.PURIM_MESHULASH_FRIDAY, ReminderCalendar.purimVariant(friday, true));
        // Shabbos between the two gets no variant, which purimVariant returns as -1.
        assertEquals(-1, ReminderCalendar.purimVariant(friday.addDays(1), true));
        assertEquals(ReminderCalendar.PURIM_MESHULASH_SUNDAY, ReminderCalendar.purimVariant(friday.addDays(2), true));
        assertEquals(ReminderCalendar.PURIM_FRIDAY, ReminderCalendar.purimVariant(friday, false));
        // In Jerusalem the seudah is on Sunday, and Sunday has no megillah night.
        Options o = new Options();
        o.purim = true;
        List<Reminder> seudah = of(Kind.PURIM_SEUDAH, JLM, o, 2021, 2, 25, 5);
        assertEquals(1, seudah.size());
        assertEquals(28, dayOf(JLM, seudah.get(0).millis));
        // Across the five days only one megillah night appears in Jerusalem.
        assertEquals(1, of(Kind.PURIM_NIGHT, JLM, o, 2021, 2, 25, 5).size());
    }

    @Test
    public void shmitaBeginsAndPruzbulIsWrittenAtItsEnd() {
        Options o = new Options();
        o.shmita = true;
        // Erev Rosh Hashanah 5782, a shmita year, was 6 September 2021.
        assertEquals(1, of(Kind.SHMITA_BEGINS, JLM, o, 2021, 9, 6, 1).size());
        // The same day abroad produces none, so shmita's start is reminded only in Israel.
        assertEquals(0, of(Kind.SHMITA_BEGINS, NY, o, 2021, 9, 6, 1).size());
        // Pruzbul a week before and on Erev Rosh Hashanah 5783 (25 September 2022), abroad too.
        List<Reminder> pruzbul = of(Kind.PRUZBUL, NY, o, 2022, 9, 17, 10);
        assertEquals(2, pruzbul.size());
        assertEquals(18, dayOf(NY, pruzbul.get(0).millis));
        assertEquals(25, dayOf(NY, pruzbul.get(1).millis));
    }

    @Test
    public void lulavIsNotRemindedOnShabbos() {
        // Sukkos 5785 began Thursday 17 October 2024; Shabbos was the third day.
        Options o = new Options();
        o.lulav = true;
        // The general skip of holy days is off, so the missing Shabbos reminder can come only from
        // the lulav rule itself.
        o.skipHoly = false;
        List<Reminder> lulav = of(Kind.LULAV, JLM, o, 2024, 10, 17, 7);
        assertEquals(6, lulav.size());
        // Seven days give six reminders, and none of them carries number 3, the day that fell on
        // Shabbos.
        for (Reminder r : lulav) assertTrue(r.number != 3);
    }
}
