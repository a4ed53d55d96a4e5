package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.util.List;

/** The stored alarms and what they keep: bad rows set aside, skipped Shabbos, snoozes, the history log. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset(context);
    }

    /** Leaves no stored alarm behind in AlarmStore for the test classes after this one. */
    @After
    public void tearDown() throws Exception {
        prefs.edit().clear().commit();
        AlarmTestSupport.reset(context);
    }

    @Test
    public void storedRowsThatBreakTheRulesAreSetAsideAndTheRestLoad() {
        AlarmData good = AlarmTestSupport.daily("Good");
        good.AlarmNum = 4;
        AlarmData negative = AlarmTestSupport.daily("Negative");
        negative.AlarmNum = 5;
        negative.hourOffset = -1;
        String json = "[" + new Gson().toJson(good) + "," + new Gson().toJson(negative) + ",\"x\"]";
        prefs.edit().putInt("numOfAlarms", 3).putString("alarmXML", json).commit();

        AlarmStore.refresh(context, false);

        List<AlarmData> alarms = AlarmStore.all(context);
        assertEquals(1, alarms.size());
        assertEquals("Good", alarms.get(0).alarmName);
        List<StoredData.Item> aside = StoredData.unseen(context);
        assertEquals(2, aside.size());
        assertEquals("alarm", aside.get(0).what);
        assertTrue(aside.get(0).raw.contains("Negative"));
        // A new alarm gets the number after the highest stored one.
        assertEquals(5, AlarmStore.save(context, AlarmTestSupport.daily("New")).AlarmNum);
    }

    @Test
    public void aSettingOfTheWrongTypeIsSetAsideAndReadsAsItsDefault() {
        prefs.edit().putInt("location", 5).commit();
        assertEquals("new_york", MyPreferenceManager.loadString(context, "location", "new_york"));
        assertFalse(prefs.contains("location"));
        assertEquals("location = 5 (Integer)", StoredData.unseen(context).get(0).raw);
        StoredData.markSeen(context);
        assertTrue(StoredData.unseen(context).isEmpty());
    }

    @Test
    public void aSkippedShabbosIsRememberedUnlessTheAlarmRingsOnHolyDays() {
        // Default place New York; from Friday 14 June 2024 at noon a daily sunrise alarm.
        long friday = Instant.parse("2024-06-14T16:00:00Z").toEpochMilli();
        AlarmData alarm = new AlarmData(1, 0, true, 0, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE, 0,
                AlarmRepeatTypeEnum.DAILY.getValue(), "Neitz");
        alarm.snoozedFromMillis = 1;
        AlarmData next = AlarmScheduler.calculateNextAlarmTime(context, alarm, friday);
        assertEquals(Instant.parse("2024-06-16T09:25:00Z").toEpochMilli(), next.alarmTimeMiliseconds, 180_000L);
        assertEquals(next.alarmTimeMiliseconds - 86_400_000L, next.skippedHolyMillis, 120_000L);
        assertEquals(0, next.snoozedFromMillis);

        alarm.ringOnHolyDays = true;
        AlarmData onShabbos = AlarmScheduler.calculateNextAlarmTime(context, alarm, friday);
        assertEquals(next.skippedHolyMillis, onShabbos.alarmTimeMiliseconds);
        assertEquals(0, onShabbos.skippedHolyMillis);
    }

    @Test
    public void aSecondSnoozeKeepsTheFirstDueTimeAndSwitchingOffCancelsIt() {
        MyPreferenceManager.save(context, HolyTime.PREF_SKIP, false);
        AlarmData saved = AlarmStore.save(context, AlarmTestSupport.daily("Mincha"));
        long first = AlarmScheduler.snooze(context, saved, 5);
        AlarmData snoozed = scheduledSnooze();
        assertEquals(first, snoozed.alarmTimeMiliseconds);
        assertEquals(saved.alarmTimeMiliseconds, snoozed.snoozedFromMillis);
        assertEquals(-saved.AlarmNum, snoozed.AlarmNum);

        AlarmScheduler.snooze(context, snoozed, 5);
        assertEquals(saved.alarmTimeMiliseconds, scheduledSnooze().snoozedFromMillis);

        AlarmStore.setEnabled(context, saved, false);
        assertTrue(AlarmTestSupport.rings(context).isEmpty());
        assertNull(AlarmStore.next(context));
    }

    @Test
    public void aRungSingleAlarmIsSwitchedOff() {
        AlarmData single = AlarmTestSupport.daily("Once");
        single.alarmRepeatType = AlarmRepeatTypeEnum.SINGLE.getValue();
        AlarmData saved = AlarmStore.save(context, single);
        assertEquals(saved.AlarmNum, AlarmStore.next(context).AlarmNum);
        AlarmStore.onRang(context, saved);
        assertFalse(AlarmStore.all(context).get(0).toggled);
        assertFalse(AlarmStore.anyOn(context));
    }

    @Test
    public void theHistoryKeepsTheNewestHundredAndDropsUnknownKinds() {
        prefs.edit().putString(AlarmHistory.PREF, "[{\"kind\":\"GONE\",\"at\":1},{\"kind\":\"RANG\",\"at\":2}]").commit();
        assertEquals(1, AlarmHistory.load(context).size());
        prefs.edit().putString(AlarmHistory.PREF, "not json").commit();
        assertTrue(AlarmHistory.load(context).isEmpty());

        AlarmData alarm = AlarmTestSupport.daily("Maariv");
        alarm.alarmTimeMiliseconds = System.currentTimeMillis() - 3 * 60_000L - 1_000L;
        for (int i = 0; i < AlarmHistory.MAX + 1; i++) {
            alarm.AlarmNum = i;
            AlarmHistory.rang(context, alarm, System.currentTimeMillis());
        }
        List<AlarmHistory.Entry> entries = AlarmHistory.load(context);
        assertEquals(AlarmHistory.MAX, entries.size());
        assertEquals(1, entries.get(0).alarmNum);
        assertEquals(AlarmHistory.Kind.LATE, entries.get(0).kind);
        assertEquals(3, entries.get(0).minutes);
    }

    @Test
    public void aMissedRepeatingAlarmIsReportedAndMovedAndAnUnregisteredOneRegisteredAgain() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long now = System.currentTimeMillis();
        AlarmData daily = AlarmTestSupport.daily("Daily");
        daily.AlarmNum = 1;
        daily.alarmTimeMiliseconds = now - 2 * 3_600_000L;
        AlarmData single = AlarmTestSupport.daily("Single");
        single.AlarmNum = 2;
        single.alarmRepeatType = AlarmRepeatTypeEnum.SINGLE.getValue();
        single.alarmTimeMiliseconds = now + 3_600_000L;
        prefs.edit().putInt("numOfAlarms", 2).putString("alarmXML", new Gson().toJson(List.of(daily, single))).commit();

        AlarmStore.refresh(context, true);

        List<AlarmHistory.Entry> history = AlarmHistory.load(context);
        assertEquals(2, history.size());
        assertEquals(AlarmHistory.Kind.REGISTERED_AGAIN, history.get(0).kind);
        assertEquals(2, history.get(0).alarmNum);
        assertEquals(AlarmHistory.Kind.NOT_RUNG, history.get(1).kind);
        assertEquals(daily.alarmTimeMiliseconds, history.get(1).due);
        for (AlarmData alarm : AlarmStore.all(context)) assertTrue(alarm.alarmTimeMiliseconds > now);
        assertEquals(2, AlarmTestSupport.rings(context).size());
    }

    private AlarmData scheduledSnooze() {
        AlarmData found = null;
        for (var ring : AlarmTestSupport.rings(context)) {
            var intent = AlarmTestSupport.intentOf(ring);
            if (AlarmScheduler.ACTION_SNOOZED_RING.equals(intent.getAction()))
                found = new Gson().fromJson(intent.getStringExtra("AlarmData"), AlarmData.class);
        }
        return found;
    }
}
