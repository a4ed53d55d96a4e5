/*
 * Seeds the default SharedPreferences with device-bound keys and a shita choice, then runs
 * AppBackupAgent.onRestoreFinished on an agent tied to the application. It checks that only the
 * device keys are removed, the shita survives and a flag is set, and that with notifications
 * denied the next MainActivity start opens AlarmHealthActivity.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J44: after Android restores the settings, device-bound state goes and the alarm check opens. */
@RunWith(RobolectricTestRunner.class)
public class AppBackupAgentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restoreDropsDeviceStateAndAsksForTheAlarmCheck() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("alarm_history", "[{\"at\":1}]").putBoolean("maker_steps_done", true)
                .putBoolean("shabbos_dnd_by_us", true).putBoolean("onboarded", true)
                .putString("shita_tzeis", "min:72").commit();
        // Cleared after the direct commit so MyPreferenceManager holds no cached preferences
        // object from before these writes.
        MyPreferenceManager.mPrefs = null;

        // An anonymous subclass calls the protected attachBaseContext in its initializer, giving
        // the agent a context without Android creating it.
        new AppBackupAgent() {
            { attachBaseContext(app); }
        }.onRestoreFinished();

        assertFalse(prefs.contains("alarm_history") || prefs.contains("maker_steps_done") || prefs.contains("shabbos_dnd_by_us"));
        assertEquals("min:72", prefs.getString("shita_tzeis", null));
        assertTrue(prefs.getBoolean("health_check_after_restore", false));

        // Notifications are not yet allowed on the new phone: the alarm check opens on the next start.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AlarmHealthActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
