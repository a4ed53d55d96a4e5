/*
 * Binds MoonCard into a bare layout for noon in Jerusalem and reads back its row values. It checks
 * the kiddush levana window after a molad and the molad announcement in the week of Shabbos
 * Mevarchim. Expected strings are built with the same AlarmText formatters and resources the card
 * uses, so only the chosen days and times are under test.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MoonCardTest {
    /**
     * The app theme is wrapped around the application so the card's views can be built with its
     * styles.
     */
    private final Context context = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.Theme_HalachicAlarms);
    private final Location jerusalem = new Location("Jerusalem", 31.778, 35.235, "Asia/Jerusalem");

    @Before
    public void freshPreferences() {
        MyPreferenceManager.mPrefs = null;
    }

    /** The card's row values for noon of the given day in Jerusalem; empty when it is hidden. */
    private List<String> rowsOn(int year, int month, int day) {
        Calendar noon = noon(year, month, day);
        FrameLayout card = new FrameLayout(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setId(R.id.moon_rows);
        card.addView(rows);
        // bind fills moon_rows and sets the card's visibility; the same noon serves both as the
        // day and as now.
        MoonCard.bind(card, DayZmanim.forDay(context, jerusalem, noon, noon.getTimeInMillis()),
                noon.getTimeInMillis());
        List<String> values = new ArrayList<>();
        if (card.getVisibility() != View.VISIBLE) return values;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a tefillah_value text are skipped, so only value texts are collected.
            TextView value = rows.getChildAt(i).findViewById(R.id.tefillah_value);
            if (value != null) values.add(value.getText().toString());
        }
        return values;
    }

    private String dayAndTime(int text, String instant, long now) {
        long millis = Instant.parse(instant).toEpochMilli();
        return context.getString(text, AlarmText.day(context, millis, now),
                AlarmText.timeWithAmPm(context, millis));
    }

    @Test
    public void kiddushLevanaOfNisan5784() {
        // Molad Nisan 5784: Monday 8 Apr 2024, 22:57 and 7 chalakim Jerusalem mean time, 20:36:27
        // UTC. Three days on, and halfway to the next molad.
        List<String> rows = rowsOn(2024, Calendar.APRIL, 14);
        long now = noon(2024, Calendar.APRIL, 14).getTimeInMillis();
        assertEquals(2, rows.size());
        assertEquals(dayAndTime(R.string.moon_night, "2024-04-11T20:36:27Z", now), rows.get(0));
        // Adding the halfway span of 14 days, 18 hours and about 22 minutes to the molad at 8 Apr
        // 20:36:27 UTC gives 23 Apr 14:58:28.
        assertEquals(dayAndTime(R.string.moon_date_time, "2024-04-23T14:58:28Z", now), rows.get(1));
        // Once the window has closed, and with no Shabbos Mevarchim ahead, the card is hidden.
        assertTrue(rowsOn(2024, Calendar.APRIL, 24).isEmpty());
    }

    @Test
    public void moladAnnouncedInTheWeekOfShabbosMevarchim() {
        // Shabbos 6 Apr 2024 blesses Nisan; Rosh Chodesh is Tuesday alone, as Adar II has 29 days.
        List<String> rows = rowsOn(2024, Calendar.APRIL, 3);
        assertEquals(2, rows.size());
        // The molad is announced in Jerusalem mean time, so 22:57 is formatted as a clock time by
        // treating it as milliseconds past midnight UTC, free of any zone shift.
        String time = AlarmText.timeWithAmPm(context, (22 * 60 + 57) * 60_000L, TimeZone.getTimeZone("UTC"));
        String chalakim = context.getResources().getQuantityString(R.plurals.moon_chalakim, 7, 7);
        assertTrue(rows.get(0), rows.get(0).contains("Monday") && rows.get(0).contains(time)
                && rows.get(0).contains(chalakim));
        // The second row gives the Rosh Chodesh weekday alone.
        assertEquals("Tuesday", rows.get(1));
    }

    private static Calendar noon(int year, int month, int day) {
        // clear() drops the millisecond field left by getInstance, so each call's noon is an
        // exact, repeatable instant.
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        noon.clear();
        noon.set(year, month, day, 12, 0);
        return noon;
    }
}
