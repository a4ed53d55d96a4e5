/*
 * Robolectric tests of the luach comparison screen, opened from its Settings row before each test.
 * enter() types a nightfall time through the material time picker by shifting the time it opens
 * at, which is the app's own time, by a number of minutes. One test picks the candidate row of a
 * setting that matches and checks that the setting is saved, announced and broadcast. The other
 * enters a time no setting gives and checks the mailed report.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J34: a printed luach's nightfall time entered on the screen, matched, switched to, or mailed. */
@RunWith(RobolectricTestRunner.class)
public class LuachMatchScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LuachMatchActivity screen;

    @Before
    public void openFromSettings() {
        // Clears the cached preferences before tapping the row, so the screen starts from the
        // default settings.
        MyPreferenceManager.mPrefs = null;
        Steps.tapSetting(null, "luach_match");
        Intent opened = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(LuachMatchActivity.class, opened).setup().get();
    }

    /** Enters the time the picker opens at (the app's own time) moved by this many minutes. */
    private void enter(int minutesLater) {
        screen.findViewById(R.id.luach_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker picker = (MaterialTimePicker) screen.getSupportFragmentManager().findFragmentByTag("time");
        int minute = picker.getHour() * 60 + picker.getMinute() + minutesLater;
        picker.setHour(minute / 60);
        picker.setMinute(minute % 60);
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.luach_result_title)).getText().toString();
    }

    @Test
    public void aMatchingSettingIsUsedInOneTap() {
        // Moving 22 minutes (72 − 50) later should match the setting at index 2 of the tzeis
        // entries. The candidate rows use the health row layout, so its title names the setting
        // and its fix button applies it.
        enter(72 - 50);
        String rabbeinuTam = app.getResources().getStringArray(R.array.shita_tzeis_entries)[2];
        ViewGroup rows = screen.findViewById(R.id.luach_candidates);
        View use = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.health_title)).getText().toString().equals(rabbeinuTam))
                use = rows.getChildAt(i).findViewById(R.id.health_fix);
        use.performClick();
        // Using the candidate saves "min:72", shows a toast naming it, changes the title to say
        // the setting is already in use, and broadcasts a location change.
        assertEquals("min:72", MyPreferenceManager.loadString(app, "shita_tzeis", null));
        assertEquals(app.getString(R.string.luach_switched, rabbeinuTam), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.luach_already), title());
        boolean told = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            told |= LocationPicker.ACTION_LOCATION_CHANGED.equals(sent.getAction());
        assertTrue(told);
    }

    @Test
    public void aTimeNoSettingGivesIsMailed() throws Exception {
        Steps.installMailApp();
        // 45 minutes earlier matches no setting. The send button mails a report whose subject
        // carries "1.3.0" and whose body opens with the comparison header and the zman's name.
        enter(-45);
        assertEquals(app.getString(R.string.luach_no_match), title());
        screen.findViewById(R.id.luach_send).performClick();
        Intent mail = Steps.sent();
        assertEquals(app.getString(R.string.report_subject_luach, "1.3.0"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Luach comparison\nZman: NIGHTFALL\n"));
    }
}
