/*
 * Drives BeforeShabbos through its receiver: each test turns on preferences, sends the sync
 * broadcast and idles the main looper, then reads posted notifications, scheduled wakeups and
 * started activities from Robolectric shadows. The summary test checks that notification 470 lists
 * the alarm, opens the alarms tab and is not posted again on a second wakeup. The last-call test
 * checks that notification 471 on a phone in use starts LastCallActivity with the candle time,
 * which is taken from BeforeShabbos's stored "done" values.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * J16: the summary of the alarms in the coming Shabbos / Yom Tov, and the last call. The clock
 * can't be moved here, so the notices are set far enough ahead to be due on any day of the week.
 */
@RunWith(RobolectricTestRunner.class)
public class BeforeShabbosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private AlarmData alarm;

    @Before
    public void oneAlarmOn() {
        // Every test starts from fresh preferences, the needed permissions and exactly one daily
        // Shacharis alarm.
        alarm = CheckSetup.oneAlarmOn(app);
    }

    private void wakeUp() {
        // setClass makes the broadcast explicit so it reaches BeforeShabbos.Receiver; idling the
        // looper lets it run before the results are read.
        app.sendBroadcast(new Intent(BeforeShabbos.ACTION_SYNC).setClass(app, BeforeShabbos.Receiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long done(String pref) {
        // Reads a millisecond time stored as a string; if it was never written the empty default
        // makes parseLong throw, failing the test.
        return Long.parseLong(MyPreferenceManager.loadString(app, pref, ""));
    }

    @Test
    public void summaryListsTheAlarmOnceThenLastCallIsWokenFor() {
        MyPreferenceManager.save(app, BeforeShabbos.PREF_SUMMARY, true);
        // 300 hours is 12.5 days, more than a week ahead, so the summary is due on any weekday.
        MyPreferenceManager.save(app, BeforeShabbos.PREF_SUMMARY_HOURS, "300");
        MyPreferenceManager.save(app, BeforeShabbos.PREF_LAST_CALL, true);
        wakeUp();

        Notification summary = notifications.getNotification(470);
        assertEquals(BeforeShabbos.CHANNEL, summary.getChannelId());
        assertTrue(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString()
                .contains(AlarmText.notificationTitle(app, alarm)));
        Intent open = shadowOf(summary.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alarms", open.getStringExtra("open_tab"));
        // the last call's wakeup, at the default 5 minutes before candle lighting
        assertEquals(done("holy_summary_done") - 5 * 60_000L,
                CheckSetup.wakeup(app, BeforeShabbos.ACTION_SYNC).getTriggerAtMs());

        // Clearing the posted notification first shows that the second wakeup posts nothing new,
        // rather than the old one still showing.
        app.getSystemService(NotificationManager.class).cancelAll();
        wakeUp();
        assertNull(notifications.getNotification(470));
    }

    @Test
    public void lastCallOpensTheCountdownOnAPhoneInUse() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        MyPreferenceManager.save(app, BeforeShabbos.PREF_LAST_CALL, true);
        // 20000 minutes is nearly 14 days, so the last call is due now whatever the day.
        MyPreferenceManager.save(app, BeforeShabbos.PREF_LAST_CALL_MINUTES, "20000");
        wakeUp();

        Notification lastCall = notifications.getNotification(471);
        assertEquals(BeforeShabbos.CHANNEL_LAST_CALL, lastCall.getChannelId());
        assertNotNull(lastCall.fullScreenIntent);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(LastCallActivity.class.getName(), screen.getComponent().getClassName());
        long candles = done("last_call_done");
        assertEquals(candles, screen.getLongExtra("candles", 0));

        LastCallActivity activity = Robolectric.buildActivity(LastCallActivity.class, screen).setup().get();
        assertEquals(app.getString(R.string.last_call_text, AlarmText.timeWithAmPm(app, candles)),
                ((TextView) activity.findViewById(R.id.last_call_candles)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.last_call_title)).getText().length() > 0);
        // Opening the countdown screen has removed the last-call notification.
        assertNull(notifications.getNotification(471));
    }
}
