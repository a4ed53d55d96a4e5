/*
 * Checks the Shabbos Do Not Disturb switch against Robolectric's NotificationManager. Turning it
 * on without notification-policy access sends the person to the system access screen and leaves
 * the switch off. Coming back with access granted enables it, and the interruption filter and the
 * next sync wakeup then follow the holy period that ShabbosDnd computes for the current location.
 * Turning the switch off restores the full filter only when the app set priority itself, which the
 * shabbos_dnd_by_us preference records.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J17: Do Not Disturb (priority only) from candle lighting to the end of Shabbos / Yom Tov. */
@RunWith(RobolectricTestRunner.class)
public class ShabbosDndTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager dnd = app.getSystemService(NotificationManager.class);
    /**
     * Kept as a controller so the first test can pause and resume the activity, as returning from
     * the system screen would.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void freshPrefs() {
        MyPreferenceManager.mPrefs = null;
    }

    /**
     * Opens the Shabbos page and returns its switch; it also sets the settings field, so it must
     * run before that field is used.
     */
    private SwitchPreferenceCompat openSwitch() {
        settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.intent(app, "page_shabbos", null)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ((SettingsActivity.SettingsFragment) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference(ShabbosDnd.PREF);
    }

    @Test
    public void accessIsAskedForThenTheFilterFollowsTheHolyTime() {
        SwitchPreferenceCompat shabbosDnd = openSwitch();
        shabbosDnd.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent access = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, access.getAction());
        assertEquals(false, shabbosDnd.isChecked());

        shadowOf(dnd).setNotificationPolicyAccessGranted(true); // granted in the system screen
        // Pausing and then resuming replays the return from the system access screen; with access
        // now granted, the switch is enabled on resume.
        settings.pause().resume();
        assertTrue(ShabbosDnd.isEnabled(app));

        long now = System.currentTimeMillis();
        // As this test reads it, index 0 is the start of the current or next holy period and index
        // 1 is its end, both in epoch milliseconds.
        long[] holy = ShabbosDnd.nextPeriod(DeviceLocation.getCurrentLocation(app), now);
        // Inside the period the filter must be priority and the next sync is due at its end;
        // outside it the filter stays all and the sync is due at its start.
        boolean inside = now >= holy[0];
        assertEquals(inside ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                : NotificationManager.INTERRUPTION_FILTER_ALL, dnd.getCurrentInterruptionFilter());
        assertEquals(inside ? holy[1] : holy[0], CheckSetup.wakeup(app, ShabbosDnd.ACTION_SYNC).getTriggerAtMs());
    }

    @Test
    public void turnedOffGivesBackOnlyTheFilterItTook() {
        shadowOf(dnd).setNotificationPolicyAccessGranted(true);
        // Sets up the state in which the app has already turned Do Not Disturb on: the switch on,
        // the by_us marker set and the filter at priority.
        MyPreferenceManager.save(app, ShabbosDnd.PREF, true);
        MyPreferenceManager.save(app, "shabbos_dnd_by_us", true);
        dnd.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);

        // The switch starts on, so the click turns it off; because the app had set the filter, it
        // goes back to all.
        openSwitch().performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, dnd.getCurrentInterruptionFilter());

        // The person's own Do Not Disturb is left alone.
        dnd.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // A sync broadcast sent straight to the receiver must leave alone a priority filter the
        // person set after the switch went off.
        app.sendBroadcast(new Intent(ShabbosDnd.ACTION_SYNC).setClass(app, ShabbosDnd.Receiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, dnd.getCurrentInterruptionFilter());
    }
}
