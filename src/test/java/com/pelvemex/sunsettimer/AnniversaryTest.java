/*
 * Runs Anniversary.nextFixed under Robolectric, once on an object built directly and once on one
 * read back through AnniversaryStore after storing it as Gson JSON under "anniversaries". In the
 * second test the same stored anniversary gives a different day in a leap year depending on the
 * "minhag" preference in force when nextFixed runs.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AnniversaryTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Drops the preferences object cached in MyPreferenceManager so this test does not reuse
        // one from an earlier test.
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void thirtiethOfAdarIIsKeptOnThirtiethOfShevatInAPlainYear() {
        // 5784 is a leap year, 5785 a plain one.
        Anniversary a = new Anniversary(0L, "", true, HebDateTime.of(5784, HebMonth.AdarI, 30));
        assertEquals(HebDateTime.of(5785, HebMonth.Shevat, 30).getFixedDay(),
                a.nextFixed(HebDateTime.newYear(5785)));
    }

    @Test
    public void plainAdarYahrzeitGoesToTheCommunitysAdarInALeapYear() {
        // A death on 10 Adar 5783, a plain year; its first yahrzeit falls in leap 5784.
        Anniversary death = new Anniversary(1L, "x", true, HebDateTime.of(5783, HebMonth.Adar, 10));
        MyPreferenceManager.save(context, "anniversaries",
                new Gson().toJson(Collections.singletonList(death)));
        // Rosh Hashanah 5784 as a fixed day, so nextFixed looks for the first yahrzeit from the
        // start of that leap year.
        int from = HebDateTime.newYear(5784);

        MyPreferenceManager.save(context, "minhag", "ashkenaz");
        assertEquals(HebDateTime.of(5784, HebMonth.AdarI, 10).getFixedDay(),
                AnniversaryStore.all(context).get(0).nextFixed(from));

        MyPreferenceManager.save(context, "minhag", "edot_hamizrach");
        assertEquals(HebDateTime.of(5784, HebMonth.AdarII, 10).getFixedDay(),
                AnniversaryStore.all(context).get(0).nextFixed(from));
    }
}
