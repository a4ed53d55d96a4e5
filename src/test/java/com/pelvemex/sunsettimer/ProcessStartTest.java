/*
 * Runs the application's start and configuration-change hooks by hand under Robolectric and
 * inspects what they leave behind. The first test seeds settings in an older shape and a stale
 * notification channel, then calls onCreate. It checks that the settings are migrated, the night
 * mode is applied and the channel set is replaced. The second test deletes channels and expects
 * onConfigurationChanged to create them again, with names taken from the current string resources.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: what the process start and a configuration change leave behind. */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {
    /**
     * The fields share the single Robolectric application, so its notification manager and default
     * preferences are the ones the hooks write to.
     */
    private final HalachicAlarmsApp app = (HalachicAlarmsApp) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void freshPreferences() {
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void startMigratesOldSettingsAndMakesTheChannels() {
        // An older version left the Boolean dark-mode switch, a setting stored as text and its
        // first notification channel.
        prefs.edit().putBoolean("theme", true).putString("dynamic_color", "false").commit();
        notifications.createNotificationChannel(
                new NotificationChannel("1234", "old", NotificationManager.IMPORTANCE_LOW));

        // Robolectric has already created the application once, so this second call runs the start
        // logic over the older data seeded above.
        app.onCreate();

        assertEquals("dark", prefs.getString("theme_mode", null));
        assertFalse(prefs.contains("theme"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Compared through getAll so the check fails unless the text "false" was rewritten as a
        // Boolean.
        assertEquals(false, prefs.getAll().get("dynamic_color"));
        for (String id : new String[]{"alarms", "missed_alarms", "travel", "reminders",
                "alarm_problems", "meat_timer", "before_shabbos", "last_call"}) {
            assertNotNull(id, notifications.getNotificationChannel(id));
        }
        // The stale channel must be gone, not merely joined by the new ones.
        assertNull(notifications.getNotificationChannel("1234"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("alarms").getImportance());
    }

    @Test
    public void configurationChangeMakesTheChannelsAgain() {
        notifications.deleteNotificationChannel("alarms");
        notifications.deleteNotificationChannel("reminders");

        // A copy of the current configuration is enough to trigger the rebuild; nothing in it
        // changes.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));

        assertEquals(app.getString(R.string.channel_alarms),
                notifications.getNotificationChannel("alarms").getName().toString());
        assertNotNull(notifications.getNotificationChannel("reminders"));
    }
}
