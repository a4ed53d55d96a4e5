/*
 * Drives the reminder flow under Robolectric end to end. Turning a type on schedules one
 * AlarmManager wakeup; firing its PendingIntent posts the notification. The notification's first
 * action turns the type off and posts a notice whose own first action undoes that. A second test
 * starts MainActivity with one reminder type missing from the seen list and answers the dialog
 * that offers it.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Collections;

/** J18: the reminders' wakeup, the notification it posts, its "stop these" and undo actions, and
 *  the one-time question about new reminder types. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        MyPreferenceManager.mPrefs = null;
        // Granted so that posting notifications is not refused during the test.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void learningReminderFiresAndCanBeStoppedAndUndone() {
        // All types are switched off first so the only scheduled wakeup belongs to the learning
        // reminder.
        for (ReminderTypes.Type type : ReminderTypes.ALL) MyPreferenceManager.save(context, type.key, false);
        // Holy days are not skipped, so the result does not depend on the weekday the test runs.
        MyPreferenceManager.save(context, HolyTime.PREF_SKIP, false);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(LearningCard.PREF, Collections.singleton("TEHILLIM")).commit();
        // The learning time was half an hour ago where the zmanim are for (New York).
        Calendar now = Calendar.getInstance(DeviceLocation.getCurrentLocation(context).getTimeZoneObject());
        // Minute of the day thirty minutes ago, wrapped past midnight: at 00:10 it is (0 + 10 +
        // 1440 − 30) % 1440 = 1420, that is 23:40.
        int minute = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 24 * 60 - 30) % (24 * 60);
        MyPreferenceManager.save(context, Reminders.PREF_LEARNING_TIME, String.valueOf(minute));

        ReminderTypes.set(context, Reminders.PREF_LEARNING, true);

        // One wakeup, for tomorrow's learning time.
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm wakeup = alarms.getNextScheduledAlarm();
        long untilWakeup = wakeup.getTriggerAtMs() - now.getTimeInMillis();
        // Today's time has already passed, so the next wakeup is about 23.5 hours ahead; the range
        // leaves room for the time the test itself takes.
        assertTrue(untilWakeup > 23 * 3_600_000L && untilWakeup <= 24 * 3_600_000L);

        // Fired late, as after a doze, it posts the learning of half an hour ago.
        Calendar learned = (Calendar) now.clone();
        learned.add(Calendar.MINUTE, -30);
        send(wakeup.operation);
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        // Notifications are tagged with the type's name and identified by the Kind's ordinal.
        Notification posted = notifications.getNotification("LEARNING", ReminderCalendar.Kind.LEARNING.ordinal());
        assertEquals(Reminders.CHANNEL, posted.getChannelId());
        assertEquals(context.getString(R.string.reminder_learning_title),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(
                DailyLearning.describe(DailyLearning.Cycle.TEHILLIM, Anniversary.fixedOf(learned), false, false)));

        // "Stop these" turns learning reminders off and says so, with an undo.
        send(posted.actions[0].actionIntent);
        assertFalse(ReminderTypes.isOn(context, Reminders.PREF_LEARNING));
        assertNull(notifications.getNotification("LEARNING", ReminderCalendar.Kind.LEARNING.ordinal()));
        Notification turnedOff = notifications.getNotification("reminders_turned_off", 0);
        assertEquals(context.getString(R.string.reminders_turned_off_title, context.getString(R.string.pref_remind_learning_title)),
                turnedOff.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        send(turnedOff.actions[0].actionIntent);
        assertTrue(ReminderTypes.isOn(context, Reminders.PREF_LEARNING));
        assertNull(notifications.getNotification("reminders_turned_off", 0));
    }

    @Test
    public void newReminderTypeIsOfferedOnceAtStart() {
        MyPreferenceManager.save(context, "onboarded", true);
        StringBuilder seen = new StringBuilder();
        // Every type but ilanos is marked seen, so ilanos is the only one left to ask about.
        for (ReminderTypes.Type type : ReminderTypes.ALL)
            if (!type.key.equals(Reminders.PREF_ILANOS)) seen.append(type.key).append(',');
        MyPreferenceManager.save(context, "reminder_types_seen", seen.toString());

        // With onboarding already marked done, the start of MainActivity shows the question about
        // unseen types.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = ask.getListView();
        assertEquals(1, items.getCount());
        assertTrue(items.getAdapter().getItem(0).toString().startsWith(context.getString(R.string.pref_remind_ilanos_title)));
        // Clicking the row checks it; the positive button then applies the choice, and idling the
        // looper runs the work it posts.
        items.performItemClick(items.getChildAt(0), 0, 0);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ReminderTypes.isOn(context, Reminders.PREF_ILANOS));
        assertTrue(ReminderTypes.unasked(context).isEmpty());
    }

    /**
     * Sends a PendingIntent and then drains the main looper so the broadcast it starts has run
     * before the next assertion; a cancelled intent fails the test.
     */
    private static void send(android.app.PendingIntent intent) {
        try {
            intent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
