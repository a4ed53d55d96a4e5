/*
 * Guards the string-array resources behind the settings lists: each entries array must be as long
 * as its values array, and each values array must still hold the strings the code compares against
 * or parses. It runs with the plain Application class, so no app start-up code runs and only
 * resources are read. The helpers read arrays through the shared Resources and name a failing
 * array by its resource entry name.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArraysTest {

    /**
     * Read from the application under test, so the arrays are the app's own resources as
     * Robolectric loads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    /**
     * Rereads the array on every call; Arrays.asList wraps it in a fixed-size list.
     */
    private List<String> list(int id) {
        return Arrays.asList(res.getStringArray(id));
    }

    /**
     * Checks each wanted value on its own so the message names the array and the first missing
     * value; extra values in the array are allowed.
     */
    private void assertHas(int id, String... values) {
        for (String value : values) {
            assertTrue(res.getResourceEntryName(id) + " lacks " + value, list(id).contains(value));
        }
    }

    @Test
    public void entriesAndValuesHaveEqualLengths() {
        // Each row is an entries/values pair; infos_entries_heb shares infos_values, so both label
        // arrays must match it in length.
        int[][] pairs = {
                {R.array.app_language_entries, R.array.app_language_values},
                {R.array.theme_mode_entries, R.array.theme_mode_values},
                {R.array.minhag_entries, R.array.minhag_values},
                {R.array.yom_tov_days_entries, R.array.yom_tov_days_values},
                {R.array.israeli_days_entries, R.array.israeli_days_values},
                {R.array.transliteration_entries, R.array.transliteration_values},
                {R.array.language_entries, R.array.language_values},
                {R.array.shita_alos_entries, R.array.shita_alos_values},
                {R.array.shita_tzeis_entries, R.array.shita_tzeis_values},
                {R.array.shita_candles_entries, R.array.shita_candles_values},
                {R.array.shita_holy_end_entries, R.array.shita_holy_end_values},
                {R.array.shita_day_entries, R.array.shita_day_values},
                {R.array.daily_learning_entries, R.array.daily_learning_values},
                {R.array.infos_entries, R.array.infos_values},
                {R.array.infos_entries_heb, R.array.infos_values},
                {R.array.ring_mode_entries, R.array.ring_mode_values},
                {R.array.vibrate_first_entries, R.array.vibrate_first_values},
                {R.array.snooze_entries, R.array.snooze_values},
                {R.array.holy_summary_entries, R.array.holy_summary_values},
                {R.array.last_call_entries, R.array.last_call_values},
                {R.array.fast_minor_entries, R.array.fast_minor_values},
                {R.array.fast_before_entries, R.array.fast_before_values},
                {R.array.shnayim_mikra_day_entries, R.array.shnayim_mikra_day_values},
                {R.array.chametz_sale_entries, R.array.chametz_sale_values},
                {R.array.chanukah_time_entries, R.array.chanukah_time_values},
                {R.array.kiddush_levana_from_entries, R.array.kiddush_levana_from_values},
                {R.array.reminder_morning_entries, R.array.reminder_morning_values},
                {R.array.tefillah_card_entries, R.array.tefillah_card_values},
                {R.array.zman_seconds_entries, R.array.zman_seconds_values},
        };
        for (int[] pair : pairs) {
            // Uses the entries array's name as the message, so a failure points at the pair's
            // first half.
            assertEquals(res.getResourceEntryName(pair[0]),
                    list(pair[0]).size(), list(pair[1]).size());
        }
        // zman_names needs one label per AlarmBaseTime constant, so adding a constant without a
        // label fails here.
        assertEquals(AlarmBaseTime.values().length, list(R.array.zman_names).size());
    }

    @Test
    public void valuesHoldWhatTheCodeCompares() {
        assertHas(R.array.app_language_values, "system", "en", "iw");
        assertHas(R.array.theme_mode_values, "system", "light", "dark");
        assertHas(R.array.minhag_values, "ashkenaz", "sefard", "sephardi", "edot_hamizrach", "chabad");
        assertHas(R.array.yom_tov_days_values, "auto", "israel", "abroad");
        assertHas(R.array.israeli_days_values, "usual", "bracha", "no_bracha", "no_tachanun", "hidden");
        assertHas(R.array.transliteration_values, "off", "auto", "ashkenazi", "sephardi");
        assertHas(R.array.language_values, "english");
        // Defaults, then what onboarding's presets and the packs write.
        assertHas(R.array.shita_alos_values, "min:72", "min:90", "deg:16.1", "zmn:72", "deg:16.9");
        assertHas(R.array.shita_tzeis_values, "min:50", "min:72", "deg:8.5", "zmn:13.5", "deg:6.45", "deg:6");
        assertHas(R.array.shita_holy_end_values, "same", "min:72", "zmn:72");
        assertHas(R.array.shita_candles_values, "auto");
        assertHas(R.array.shita_day_values, "sunrise", "amiti");
        // Cycle.valueOf reads every value; the Chabad pack turns on five of them.
        assertEquals(Arrays.asList("MISHNAH_YOMIS", "RAMBAM_3", "RAMBAM_1", "NACH_YOMI",
                "YERUSHALMI_VILNA", "YERUSHALMI_SCHOTTENSTEIN", "TEHILLIM", "KITZUR", "ARUKH_HASHULCHAN",
                "CHOFETZ_CHAIM", "SHEMIRAS_HALASHON", "CHUMASH_CHITAS", "TANYA", "HAYOM_YOM",
                "SEFER_HAMITZVOS"), list(R.array.daily_learning_values));
        // Only Daf_Yomi is required in infos_values; the other values are not checked.
        assertHas(R.array.infos_values, "Daf_Yomi");
        assertHas(R.array.ring_mode_values, "sound", "vibrate", "vibrate_first");
        assertHas(R.array.fast_minor_values, "evening", "dawn", "both", "none");
        assertHas(R.array.tefillah_card_values, "changes", "all", "off");
        assertHas(R.array.chanukah_time_values, "tzeis", "sunset");
        // Stored defaults of the lists the code parses as numbers.
        assertHas(R.array.vibrate_first_values, "30");
        assertHas(R.array.snooze_values, "5");
        assertHas(R.array.holy_summary_values, "2");
        assertHas(R.array.last_call_values, "5");
        assertHas(R.array.fast_before_values, "60");
        assertHas(R.array.shnayim_mikra_day_values, "5");
        assertHas(R.array.chametz_sale_values, "7");
        assertHas(R.array.kiddush_levana_from_values, "3");
        assertHas(R.array.reminder_morning_values, "540");
        for (int id : new int[]{R.array.vibrate_first_values, R.array.snooze_values,
                R.array.holy_summary_values, R.array.last_call_values, R.array.fast_before_values,
                R.array.shnayim_mikra_day_values, R.array.chametz_sale_values,
                R.array.kiddush_levana_from_values, R.array.reminder_morning_values}) {
            // Integer.parseInt throws NumberFormatException on any value that is not a whole
            // number, which fails the test.
            for (String value : list(id)) Integer.parseInt(value);
        }
        // Every maker's steps are format strings that take the app name.
        for (MakerGuide guide : MakerGuide.values()) {
            // Checked for every constant, so a new MakerGuide value needs step text that includes
            // the app name.
            assertTrue(guide.stepsText(app).contains(app.getString(R.string.app_name)));
        }
    }
}
