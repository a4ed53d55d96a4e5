/*
 * Robolectric tests of the alarm check screen. Each test starts from one alarm switched on and
 * builds the activity. It finds a row by its title text and taps the row's fix button. It then
 * checks the started intent, a stored preference or the changed row. Dialogs appear only after the
 * main looper is idled, so the tests idle it before reading them.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** J12: the alarm check screen lists what can stop an alarm and fixes it in one tap. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHealthActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void oneAlarmOn() {
        CheckSetup.oneAlarmOn(app);
    }

    private AlarmHealthActivity open() {
        // setup runs the activity through create, start and resume, so the rows exist.
        return Robolectric.buildActivity(AlarmHealthActivity.class, AlarmHealthActivity.intent(app)).setup().get();
    }

    /** The row whose title reads {@code title}. */
    private static View row(AlarmHealthActivity activity, String title) {
        // Walks every child of the list. A missing title fails the test, so calling row alone
        // asserts that the row is there.
        ViewGroup list = activity.findViewById(R.id.health_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.health_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void refusedExactAlarmsAreSeriousAndFixOpensTheirSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Set so the test can see the fix clear it.
        MyPreferenceManager.save(app, "health_check_after_restore", true);
        AlarmHealthActivity activity = open();

        // with the full-screen intent Robolectric never allows
        assertEquals(app.getResources().getQuantityString(R.plurals.health_summary_serious, 2, 2),
                ((TextView) activity.findViewById(R.id.health_summary_title)).getText().toString());
        // The exact-alarm fix must open that permission's settings page for this package.
        row(activity, app.getString(R.string.perm_exact_title)).findViewById(R.id.health_fix).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The default is true, so false here means the fix wrote it.
        assertFalse(MyPreferenceManager.loadBoolean(app, "health_check_after_restore", true));

        // The history button opens the alarm history screen.
        activity.findViewById(R.id.health_history).performClick();
        assertEquals(AlarmHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mutedAlarmIsTurnedUpToTwoThirds() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The alarm stream is set to zero so the volume row offers to turn it up.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        AlarmHealthActivity activity = open();

        View fix = row(activity, app.getString(R.string.health_volume_title)).findViewById(R.id.health_fix);
        assertEquals(app.getString(R.string.health_turn_up), ((TextView) fix).getText().toString());
        fix.performClick();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Two thirds of the maximum, rounded; for a maximum of 7 that is 4.67, rounded to 5.
        assertEquals(Math.round(max * 2f / 3), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // After the fix, the row's title changes to the fine text.
        row(activity, app.getString(R.string.health_volume_ok));
    }

    @Test
    public void makerStepsMarkedDone() {
        // The manufacturer is lower case, while the row title is formatted with "Samsung".
        ShadowBuild.setManufacturer("samsung");
        AlarmHealthActivity activity = open();
        View maker = row(activity, app.getString(R.string.health_maker_title, "Samsung"));

        maker.findViewById(R.id.health_fix).performClick();
        // The steps dialog exists only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog steps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) steps.findViewById(android.R.id.message)).getText().toString()
                .contains(app.getString(R.string.maker_test_hint)));
        // The negative button is the one that marks the steps done, as the preference and the new
        // row title below show.
        steps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MyPreferenceManager.loadBoolean(app, "maker_steps_done", false));
        row(activity, app.getString(R.string.health_maker_done_title, "Samsung"));
    }
}
