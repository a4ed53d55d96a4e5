/*
 * Checks the English text HebHolidays.describe gives for Gregorian dates and how the minhag,
 * transliteration, omer_middah and IsraeliDays preferences change it, plus
 * AnniversaryText.ordinal's suffixes. Preferences are written with MyPreferenceManager after its
 * cached object is dropped before each test.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The labels of a calendar cell (HebHolidays.describe) and AnniversaryText's ordinals. */
@RunWith(RobolectricTestRunner.class)
public class CalendarLabelsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MyPreferenceManager.mPrefs = null;
    }

    private String describe(int y, int m, int d, boolean jerusalem) {
        // The same flag fills both boolean parameters of describe, so every case here has both
        // true or both false.
        return HebHolidays.describe(context, HebDateTime.fromGregorian(y, m, d), jerusalem, jerusalem);
    }

    @Test
    public void roshChodeshOnTheThirtiethNamesTheComingMonth() {
        // 30 Cheshvan 5785 was 1 Dec 2024.
        assertEquals("Rosh Chodesh Kislev", describe(2024, 12, 1, false));
        // Both 30 Cheshvan and 1 Kislev give this label, so the two Rosh Chodesh days of a
        // thirty-day month name the same coming month.
        assertEquals("Rosh Chodesh Kislev", describe(2024, 12, 2, false));
    }

    @Test
    public void purimMeshulashNamesEachDaysPart() {
        // With the flag set, Friday 14 to Sunday 16 March 2025 each name their own part.
        assertEquals("Purim Meshulash: Megillah", describe(2025, 3, 14, true));
        assertEquals("Purim Meshulash: Al HaNissim", describe(2025, 3, 15, true));
        assertEquals("Purim Meshulash: Seudah", describe(2025, 3, 16, true));
    }

    @Test
    public void omerMiddahFollowsTheCommunitysPronunciation() {
        // 9 Iyar 5785 is the 24th day, tiferes shebenetzach.
        MyPreferenceManager.save(context, "minhag", "edot_hamizrach");
        assertEquals("Omer, day 24: Tiferet sheb'Netzach", describe(2025, 5, 7, false));
        MyPreferenceManager.save(context, Transliteration.PREF, Transliteration.ASHKENAZI);
        assertEquals("Omer, day 24: Tiferes sheb'Netzach", describe(2025, 5, 7, false));
    }

    @Test
    public void israeliDaysCanBeHidden() {
        // Turning off omer_middah leaves just the day count after the Israeli day.
        MyPreferenceManager.save(context, "omer_middah", false);
        assertEquals("Yom HaAtzmaut · Omer, day 18", describe(2025, 5, 1, false));
        MyPreferenceManager.save(context, IsraeliDays.PREF, IsraeliDays.HIDDEN);
        assertEquals("Omer, day 18", describe(2025, 5, 1, false));
    }

    @Test
    public void ordinalsTakeThForTheTeens() {
        // The teens rule shows at 12 and 111, while 121 ends in 21 and takes "st" again.
        assertEquals("1st", AnniversaryText.ordinal(context, 1));
        assertEquals("12th", AnniversaryText.ordinal(context, 12));
        assertEquals("22nd", AnniversaryText.ordinal(context, 22));
        assertEquals("23rd", AnniversaryText.ordinal(context, 23));
        assertEquals("111th", AnniversaryText.ordinal(context, 111));
        assertEquals("121st", AnniversaryText.ordinal(context, 121));
    }
}
