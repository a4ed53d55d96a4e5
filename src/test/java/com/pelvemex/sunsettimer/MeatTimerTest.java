/*
 * Starts a six-hour meat wait and checks its timing, its alarm and the notification that the
 * alarm's receiver posts. The wait runs from the next whole minute after the tap and ends,
 * exclusively, at until. The wake-up is scheduled at until, and when its intent reaches
 * MeatTimer.Receiver it posts the finished notice on the timer's channel.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MeatTimerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void waitEndsAfterTheChosenHoursAndTheWakeupNotifies() {
        MeatTimer.setWait(context, MeatTimer.Kind.MEAT, 360);
        long tap = System.currentTimeMillis();
        MeatTimer.start(context, MeatTimer.Kind.MEAT);

        // Six hours from the next whole minute.
        long until = MeatTimer.until(context, tap);
        long from = until - 6 * 60 * 60_000L;
        // The start falls on a whole minute, at or after the tap and less than a minute later. For
        // example, a tap at 10:15:20 gives a start of 10:16:00 and an end of 16:16:00.
        assertEquals(0, from % 60_000);
        assertTrue(from >= tap && from < tap + 60_000);
        // The wait counts as running up to the last millisecond before until and is over at until
        // itself.
        assertEquals(MeatTimer.Kind.MEAT, MeatTimer.running(context, until - 1));
        assertNull(MeatTimer.running(context, until));

        ShadowAlarmManager.ScheduledAlarm wakeup =
                shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(until, wakeup.getTriggerAtMs());
        // Hands the alarm's own saved intent to the receiver directly, as the alarm manager would
        // deliver it at until.
        new MeatTimer.Receiver().onReceive(context, shadowOf(wakeup.operation).getSavedIntent());

        Notification done = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(MeatTimer.CHANNEL, done.getChannelId());
        assertEquals(context.getString(R.string.meat_done_dairy),
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
