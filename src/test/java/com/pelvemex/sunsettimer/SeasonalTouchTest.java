/*
 * Checks that the seasonal touch for the first Chanukah light appears only from sunset. A Hebrew
 * date built one millisecond before the given sunset yields nothing, and one built at sunset
 * yields a menorah with a count of one. SeasonalArt then shows that touch with the matching plural
 * content description and hides itself when given null.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SeasonalTouchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // Drops the static preferences handle so the next read starts from this test's
        // application.
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void firstChanukahLightFromSunsetOnly() {
        // 25 Dec 2024 is 24 Kislev 5785; Chanukah begins that evening.
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.DECEMBER, 25, 12, 0);
        // Sunset is four hours after noon of the test day. The two calls below differ only in the
        // current time, sunset minus 1 ms against sunset itself, which is the boundary under test.
        long sunset = day.getTimeInMillis() + 4 * 60 * 60_000L;

        assertNull(SeasonalTouch.shown(context,
                HebDateTime.forCivilDate(day, true, sunset - 1, sunset)));
        SeasonalTouch night = SeasonalTouch.shown(context,
                HebDateTime.forCivilDate(day, true, sunset, sunset));
        assertEquals(SeasonalTouch.Kind.MENORAH, night.kind);
        assertEquals(1, night.count);

        SeasonalArt art = new SeasonalArt(new ContextThemeWrapper(context, R.style.Theme_HalachicAlarms));
        // Showing a touch makes the view visible with a description from the menorah plurals for
        // the touch's count; null hides it as GONE, not INVISIBLE.
        art.show(night);
        assertEquals(View.VISIBLE, art.getVisibility());
        assertEquals(context.getResources().getQuantityString(R.plurals.seasonal_menorah_cd, 1, 1),
                art.getContentDescription());
        art.show(null);
        assertEquals(View.GONE, art.getVisibility());
    }
}
