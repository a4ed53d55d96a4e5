/*
 * Robolectric tests that follow an alarm from its stored schedule to the end of its ring. Each
 * test starts from AlarmTestSupport.reset and saves or builds AlarmData. It then drives the code
 * the way the system would: by launching MainActivity, firing an alarm held by the shadow
 * AlarmManager, starting AlarmRingService from the intent that AlarmRingService.start queues, or
 * tapping the ring screen and notification actions. Results are read back from AlarmStore, the
 * shadow's registered alarms, the started and stopped services, and the last matching AlarmHistory
 * entry. The main looper is idled after each trigger so posted work has run before the checks.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Alarms as they ring: the schedule kept at start-up and after a ring (J8), the ringing service,
 * its notification and ring screen with snooze and dismiss (J9), the Shabbos ring that stops by
 * itself (J10) and the test alarm of the alarm check (J11).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by ring; tearDown destroys it so a ringing service does not carry into the next test.
     */
    private ServiceController<AlarmRingService> service;

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset(context);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    @Test
    public void startUpRingsAJustMissedAlarmAndSwitchesOffAnOldOne() {
        long now = System.currentTimeMillis();
        int single = AlarmRepeatTypeEnum.SINGLE.getValue();
        // Two single alarms, one due two minutes ago and one three hours ago.
        AlarmData justMissed = new AlarmData(1, 0, true, 0, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE, now - 120_000L, single, "A");
        AlarmData longMissed = new AlarmData(2, 0, true, 0, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE, now - 3 * 3_600_000L, single, "B");
        MyPreferenceManager.save(context, context.getString(R.string.currAlarmNum), 2);
        MyPreferenceManager.save(context, context.getString(R.string.numOfAlarms), 2);
        MyPreferenceManager.saveAlarmDataArrayList(context, context.getString(R.string.alarmXML),
                new ArrayList<>(Arrays.asList(justMissed, longMissed)));

        // Launching the main screen runs the start-up check of the schedule.
        Robolectric.buildActivity(MainActivity.class).setup();

        List<AlarmData> alarms = AlarmStore.all(context);
        // The order of AlarmStore.all is not assumed; each alarm is picked out by its number.
        AlarmData a = alarms.get(0).AlarmNum == 1 ? alarms.get(0) : alarms.get(1);
        AlarmData b = alarms.get(0).AlarmNum == 2 ? alarms.get(0) : alarms.get(1);
        // The just-missed alarm stays on and is moved to ring within ten seconds.
        assertTrue(a.toggled && a.alarmTimeMiliseconds > now && a.alarmTimeMiliseconds < now + 10_000L);
        assertFalse(b.toggled);
        List<ShadowAlarmManager.ScheduledAlarm> rings = AlarmTestSupport.rings(context);
        // Only that alarm is registered with the AlarmManager; the old one is switched off
        // instead.
        assertEquals(1, rings.size());
        assertEquals(a.alarmTimeMiliseconds, rings.get(0).getTriggerAtMs());
        List<AlarmHistory.Entry> history = AlarmHistory.load(context);
        assertEquals(AlarmHistory.Kind.LATE, entryFor(history, 1).kind);
        assertEquals(AlarmHistory.Kind.NOT_RUNG, entryFor(history, 2).kind);
    }

    @Test
    public void aFiredDailyAlarmRingsAndMovesToItsNextDay() {
        AlarmData saved = AlarmStore.save(context, AlarmTestSupport.daily("Mincha"));

        // Fires the only registered ring, as the system would at its time.
        AlarmTestSupport.alarmManager(context).fireAlarm(AlarmTestSupport.rings(context).get(0));
        idle();

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AlarmRingService.class.getName(), started.getComponent().getClassName());
        // The ring service receives the alarm as JSON under "AlarmData".
        assertEquals("Mincha", new Gson().fromJson(started.getStringExtra("AlarmData"), AlarmData.class).alarmName);
        long next = AlarmStore.all(context).get(0).alarmTimeMiliseconds;
        // More than 20 hours after the fired time, so the alarm moved to its next day instead of
        // ringing again today.
        assertTrue(next > saved.alarmTimeMiliseconds + 20 * 3_600_000L);
        // That next time is also the one registered.
        assertEquals(next, AlarmTestSupport.rings(context).get(0).getTriggerAtMs());
        assertEquals(AlarmHistory.Kind.RANG, entryFor(AlarmHistory.load(context), saved.AlarmNum).kind);
    }

    @Test
    public void theRingScreenSnoozesForTheMinutesChosenOnIt() {
        // Without Shabbos skipping, a snooze is never shortened by a Shabbos about to begin.
        MyPreferenceManager.save(context, HolyTime.PREF_SKIP, false);
        AlarmData saved = AlarmStore.save(context, AlarmTestSupport.daily("Mincha"));
        Notification notification = ring(saved);
        assertEquals("Mincha", notification.extras.getString(Notification.EXTRA_TITLE));
        // Two actions, snooze and dismiss; the dismiss test below uses index 1.
        assertEquals(2, notification.actions.length);

        // The full-screen intent opens the ring screen for the same alarm.
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        RingingActivity activity = Robolectric.buildActivity(RingingActivity.class, screen).setup().get();
        assertEquals("Mincha", ((TextView) activity.findViewById(R.id.ring_title)).getText().toString());
        // One tap on snooze_more sets the snooze to the 10 minutes checked below.
        activity.findViewById(R.id.snooze_more).performClick();
        // Taken just before snoozing; the snooze time is compared with it within five seconds.
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.snooze).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // Snoozing finishes the screen and stops the ring service.
        assertEquals(AlarmRingService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm snooze = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : AlarmTestSupport.rings(context))
            if ("SNOOZED_RING".equals(AlarmTestSupport.intentOf(alarm).getAction())) snooze = alarm;
        assertNotNull(snooze);
        assertEquals(now + 10 * 60_000L, snooze.getTriggerAtMs(), 5_000L);
        AlarmHistory.Entry last = entryFor(AlarmHistory.load(context), saved.AlarmNum);
        assertEquals(AlarmHistory.Kind.SNOOZED, last.kind);
        // The history keeps the chosen minutes.
        assertEquals(10, last.minutes);
        assertEquals(context.getResources().getQuantityString(R.plurals.snoozed_toast, 10, 10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dismissOnTheNotificationStopsTheRing() throws Exception {
        AlarmData saved = AlarmStore.save(context, AlarmTestSupport.daily("Mincha"));
        Notification notification = ring(saved);

        // actions[1] is the dismiss action; sending its PendingIntent stands for a tap.
        notification.actions[1].actionIntent.send();
        idle();

        assertEquals(AlarmRingService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(AlarmHistory.Kind.DISMISSED, entryFor(AlarmHistory.load(context), saved.AlarmNum).kind);
    }

    @Test
    public void aShabbosRingHasNoSnoozeAndStopsByItself() {
        AlarmData alarm = AlarmStore.save(context, AlarmTestSupport.daily("Mincha"));
        // These fields are changed on the saved copy and passed straight to ring, without saving
        // again.
        alarm.shabbosAlarm = true;
        alarm.autoStop = true;
        alarm.shabbosSeconds = 20;
        Notification notification = ring(alarm);
        // Only one action, because a Shabbos ring offers no snooze.
        assertEquals(1, notification.actions.length);

        // Advancing the looper by the 20 shabbosSeconds lets the ring's own timer stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AlarmHistory.Entry last = entryFor(AlarmHistory.load(context), alarm.AlarmNum);
        assertEquals(AlarmHistory.Kind.STOPPED_BY_ITSELF, last.kind);
        // The history records how long the alarm rang.
        assertEquals(20, last.seconds);
    }

    @Test
    public void theAlarmCheckRingsATestAlarmInTenSeconds() {
        AlarmHealthActivity activity = Robolectric.buildActivity(AlarmHealthActivity.class).setup().get();
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.health_test_ring).performClick();
        // The toast names the ten-second delay.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));

        ShadowAlarmManager.ScheduledAlarm test = AlarmTestSupport.rings(context).get(0);
        // Scheduled about ten seconds after the tap, within two seconds.
        assertEquals(now + 10_000L, test.getTriggerAtMs(), 2_000L);
        AlarmTestSupport.alarmManager(context).fireAlarm(test);
        idle();

        assertEquals(AlarmRingService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // The test alarm is logged under alarm number Integer.MAX_VALUE, marked as a test and
        // given its own name.
        AlarmHistory.Entry last = entryFor(AlarmHistory.load(context), Integer.MAX_VALUE);
        assertTrue(last.test);
        assertEquals(context.getString(R.string.test_alarm_name), last.title);
    }

    /** Starts the ringing service for the alarm, as AlarmReceiver does, and returns its notification. */
    private Notification ring(AlarmData alarm) {
        // Queues the service start; the shadow application holds the intent instead of starting
        // the service.
        AlarmRingService.start(context, alarm);
        // Builds the service from the queued intent and runs onCreate and onStartCommand with
        // start id 1.
        service = Robolectric.buildService(AlarmRingService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // The ring runs in the foreground under notification id 456.
        assertEquals(456, shadowOf(service.get()).getLastForegroundNotificationId());
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static AlarmHistory.Entry entryFor(List<AlarmHistory.Entry> history, int alarmNum) {
        // The last entry for the alarm in the loaded list is returned; if there is none, the test
        // fails.
        AlarmHistory.Entry last = null;
        for (AlarmHistory.Entry entry : history)
            if (entry.alarmNum == alarmNum) last = entry;
        assertNotNull(last);
        return last;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
