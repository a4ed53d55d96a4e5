/*
 * Checks, under Robolectric, how stored reminder settings are read back. ReminderTypes.isOn uses
 * each type's default until a "reminder_types_seen" list exists; Reminders.options turns stored
 * strings into ReminderCalendar.Options and falls back on unusable values. markCounted and
 * isCounted keep the omer days counted for each Hebrew year.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How stored reminder settings become the calendar's options, and the omer count record. */
@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void typesStartAsTheyAreMeantToAndUnseenOnesStayOff() {
        assertTrue(ReminderTypes.isOn(context, Reminders.PREF_OMER));
        assertFalse(ReminderTypes.isOn(context, Reminders.PREF_BECHOROS));
        // Once a seen list exists, a type missing from it reads as off even if it is on by
        // default, and a listed type reads as on.
        MyPreferenceManager.save(context, "reminder_types_seen", Reminders.PREF_FASTS);
        assertFalse(ReminderTypes.isOn(context, Reminders.PREF_OMER));
        assertTrue(ReminderTypes.isOn(context, Reminders.PREF_FASTS));
    }

    @Test
    public void badStoredValuesFallBackToTheDefaults() {
        // 1440 is one past the last minute of a day, so the learning time falls back to 20 × 60 =
        // 1200; the non-numeric "soon" falls back to 60.
        MyPreferenceManager.save(context, Reminders.PREF_LEARNING_TIME, "1440");
        MyPreferenceManager.save(context, Reminders.PREF_FAST_BEFORE, "soon");
        MyPreferenceManager.save(context, Reminders.PREF_FAST_MINOR, "dawn");
        MyPreferenceManager.save(context, Reminders.PREF_CHANUKAH_TIME, "sunset");
        ReminderCalendar.Options o = Reminders.options(context);
        assertEquals(20 * 60, o.learningMinute);
        assertEquals(60, o.fastBeforeMinutes);
        assertEquals(ReminderCalendar.MinorFast.DAWN, o.minorFast);
        assertFalse(o.chanukahAtNightfall);
        assertEquals(9 * 60, o.morningMinute);
    }

    @Test
    public void omerDaysAreMarkedCountedOnlyWithinTheFortyNine() {
        Reminders.markCounted(context, 5785, 3);
        // Day 50 lies beyond the 49 days and is not recorded.
        Reminders.markCounted(context, 5785, 50);
        assertTrue(Reminders.isCounted(context, 5785, 3));
        assertFalse(Reminders.isCounted(context, 5785, 4));
        assertFalse(Reminders.isCounted(context, 5785, 50));
        assertFalse(Reminders.isTracking(context, 5786));
    }
}
