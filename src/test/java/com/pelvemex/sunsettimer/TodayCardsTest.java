/*
 * Opens MainActivity under Robolectric with saved settings and checks the learning tiles, the
 * davening card and the moon card on the Today tab. Each test resets the cached preferences, saves
 * the settings it needs, then builds the activity. comeBack() pauses and resumes the activity, so
 * changed settings repaint the same views. The main looper is idled after each step, so work
 * posted during setup has run before any view is read.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/** J20 to J22: the learning tiles, the "Davening today" card and the moon card on the Today tab. */
@RunWith(RobolectricTestRunner.class)
public class TodayCardsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // Reset so each test starts without a cached preferences object from an earlier test.
        MyPreferenceManager.mPrefs = null;
        MyPreferenceManager.save(context, "onboarded", true);
    }

    private static ActivityController<MainActivity> openToday() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Leaving the app and coming back paints the Today tab again with the changed settings. */
    private static void comeBack(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void learningTilesShowTheDafAndTheChosenCycles() {
        // Saved straight into the default preferences. The set has no order, yet the rows below
        // come out with Mishnah Yomis first, so row order is the card's own.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(LearningCard.PREF,
                new HashSet<>(Arrays.asList("KITZUR", "MISHNAH_YOMIS", "ARUKH_HASHULCHAN"))).commit();
        MainActivity activity = openToday().get();

        // Expected values are computed from today's date in the current location's zone.
        Calendar today = MyCalendar.today(DeviceLocation.getCurrentLocation(context).getTimeZoneObject());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.daf_tile).getVisibility());
        assertEquals(DafYomi.describe(today, false), text(activity.findViewById(R.id.daf_text)));
        ViewGroup rows = activity.findViewById(R.id.more_learning_rows);
        // One row for each of the three chosen cycles.
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("Mishnah Yomis", text(first.findViewById(R.id.learning_cycle)));
        assertEquals(DailyLearning.describe(DailyLearning.Cycle.MISHNAH_YOMIS, Anniversary.fixedOf(today), false, false),
                text(first.findViewById(R.id.learning_portion)));

        // The card of a browsed day, 27 Kislev 5786 (17 December 2025), names the published portions.
        LearningCard.bind(activity.findViewById(R.id.learning), new GregorianCalendar(2025, Calendar.DECEMBER, 17));
        assertEquals("Kitzur Shulchan Aruch", text(rows.getChildAt(1).findViewById(R.id.learning_cycle)));
        assertEquals("139:12-19", text(rows.getChildAt(1).findViewById(R.id.learning_portion)));
        assertEquals("Orach Chaim 215:4-216:7", text(rows.getChildAt(2).findViewById(R.id.learning_portion)));
    }

    @Test
    public void daveningCardShowsEveryPartOrNone() {
        MyPreferenceManager.save(context, TefillahCard.PREF, TefillahCard.ALL);
        ActivityController<MainActivity> controller = openToday();
        View card = controller.get().findViewById(R.id.tefillah_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        ViewGroup rows = card.findViewById(R.id.tefillah_rows);
        // ALL gives one row per Tefillah.Part, with the tachanun row first.
        assertEquals(Tefillah.Part.values().length, rows.getChildCount());
        assertEquals(context.getString(R.string.tefillah_tachanun), text(rows.getChildAt(0).findViewById(R.id.tefillah_part)));

        MyPreferenceManager.save(context, TefillahCard.PREF, TefillahCard.OFF);
        // The card view fetched earlier is reused, so its visibility shows the repaint rather than
        // a new layout.
        comeBack(controller);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void moonCardFollowsItsSetting() {
        ActivityController<MainActivity> controller = openToday();
        View card = controller.get().findViewById(R.id.moon_card);
        ViewGroup rows = card.findViewById(R.id.moon_rows);
        // The card shows only when it has rows, which depend on the day the test runs; the
        // assertion holds either way.
        assertEquals(rows.getChildCount() > 0 ? View.VISIBLE : View.GONE, card.getVisibility());

        MyPreferenceManager.save(context, MoonCard.PREF, false);
        comeBack(controller);
        assertEquals(View.GONE, card.getVisibility());
    }

    private static String text(View view) {
        // Every view passed here is a TextView; the cast would fail otherwise.
        return ((TextView) view).getText().toString();
    }
}
