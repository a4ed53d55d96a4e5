/*
 * Tests HealthWatch's periodic check. While an alarm is on, the check posts notification 3002 on
 * HealthWatch.CHANNEL, listing the alarm problems it finds. timer reads the repeating wakeup
 * scheduled for HealthWatch.ACTION_CHECK through CheckSetup, and the tests fire its PendingIntent
 * by hand. The looper is then idled so the check finishes before the notification is read. A
 * warning posts again only when the set of problems changes, and turning the last alarm off must
 * remove both the warning and the wakeup.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** J14: while an alarm is on, a notification warns of broken exact alarms / full screen / channel. */
@RunWith(RobolectricTestRunner.class)
public class HealthWatchTest {
    /**
     * The interval the check must repeat at, in milliseconds.
     */
    private static final long TWELVE_HOURS = 12 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /** The twelve-hourly check, or null. */
    private PendingIntent timer() {
        // Also asserts that the wakeup is a non-waking RTC alarm repeating every twelve hours. A
        // caller gets its PendingIntent only when both hold.
        ShadowAlarmManager.ScheduledAlarm alarm = CheckSetup.wakeup(app, HealthWatch.ACTION_CHECK);
        if (alarm == null) return null;
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(TWELVE_HOURS, alarm.getIntervalMs());
        return alarm.operation;
    }

    private String text() {
        // Reads the expanded big text, where the problems are listed. It throws if notification
        // 3002 is not posted.
        return notifications.getNotification(3002).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void warnsOfRefusedExactAlarmsAndPostsAgainOnlyWhenTheProblemsChange() throws Exception {
        // One enabled alarm is what puts the watch to work.
        CheckSetup.oneAlarmOn(app);
        ShadowAlarmManager.setCanScheduleExactAlarms(false); // revoked later: the next check finds it
        // Sending the PendingIntent runs the check as the timer firing would.
        timer().send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification warning = notifications.getNotification(3002);
        assertEquals(HealthWatch.CHANNEL, warning.getChannelId());
        assertTrue(text().contains(app.getString(R.string.perm_exact_title)));
        // Tapping the warning opens AlarmHealthActivity.
        assertEquals(AlarmHealthActivity.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());

        app.getSystemService(NotificationManager.class).cancel(3002); // swiped away; the same problems wait 20 hours
        timer().send();
        shadowOf(Looper.getMainLooper()).idle();
        // With the problems unchanged, the next check does not repost the cancelled warning.
        assertNull(notifications.getNotification(3002));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        timer().send();
        shadowOf(Looper.getMainLooper()).idle();
        // Allowing exact alarms changes the set of problems, so a new warning is posted. It no
        // longer names exact alarms but still names the full-screen problem, which the test never
        // cleared.
        assertFalse(text().contains(app.getString(R.string.perm_exact_title)));
        assertTrue(text().contains(app.getString(R.string.perm_fullscreen_title)));
    }

    @Test
    public void turningTheLastAlarmOffRetractsTheWarningAndStopsTheTimer() {
        AlarmData alarm = CheckSetup.oneAlarmOn(app);
        // Turning an alarm on is enough to post the warning and schedule the timer.
        assertTrue(notifications.getNotification(3002) != null && timer() != null);

        AlarmStore.setEnabled(app, alarm, false);
        // Both are gone right after the store disables the last alarm, with no looper idle in
        // between.
        assertNull(notifications.getNotification(3002));
        assertNull(timer());
    }
}
