package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/** The rules an alarm carries: its zman after a snooze, erev Yom Tov, ring length and mode, lateness. */
public class AlarmRulesTest {
    private static final long MINUTE = 60_000L;

    private static AlarmData alarm(int repeat) {
        return new AlarmData(3, 0, true, 10, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE,
                1_000 * MINUTE, repeat, "Shacharis");
    }

    @Test
    public void aSnoozeKeepsTheZmanAndShowsItsDelay() {
        // Due 06:20 for a 06:30 sunrise, snoozed to 06:29: the zman stays 06:30, the ring is 1 min before it.
        AlarmData alarm = alarm(AlarmRepeatTypeEnum.DAILY.getValue());
        alarm.snoozedFromMillis = alarm.alarmTimeMiliseconds;
        alarm.alarmTimeMiliseconds += 9 * MINUTE;
        assertEquals(alarm.snoozedFromMillis + 10 * MINUTE, alarm.zmanMillis());
        assertEquals(-1, alarm.actualOffsetMinutes());
    }

    @Test
    public void erevYomTovNeedsFridayAndDefaultsOnOnlyForFridayAlone() {
        int friday = AlarmRepeatTypeEnum.FRIDAY.getValue();
        assertTrue(alarm(friday).ringsOnErevYomTov());
        assertFalse(alarm(friday | AlarmRepeatTypeEnum.SUNDAY.getValue()).ringsOnErevYomTov());
        AlarmData chosen = alarm(friday | AlarmRepeatTypeEnum.SUNDAY.getValue());
        chosen.erevYomTov = true;
        assertTrue(chosen.ringsOnErevYomTov());
        AlarmData noFriday = alarm(AlarmRepeatTypeEnum.THURSDAY.getValue());
        noFriday.erevYomTov = true;
        assertFalse(noFriday.ringsOnErevYomTov());
    }

    @Test
    public void shabbosRingLengthIsClamped() {
        AlarmData alarm = alarm(AlarmRepeatTypeEnum.SINGLE.getValue());
        assertEquals(30, alarm.shabbosRingSeconds());
        alarm.shabbosSeconds = 5;
        assertEquals(15, alarm.shabbosRingSeconds());
        alarm.shabbosSeconds = 200;
        assertEquals(120, alarm.shabbosRingSeconds());
    }

    @Test
    public void aCloneCarriesEveryField() throws IllegalAccessException {
        AlarmData alarm = alarm(AlarmRepeatTypeEnum.FRIDAY.getValue());
        alarm.erevYomTov = false;
        alarm.ringMode = RingMode.VIBRATE.value;
        alarm.autoStop = alarm.ringOnHolyDays = alarm.secondRing = alarm.shabbosAlarm = true;
        alarm.shabbosAgainMinutes = 7;
        alarm.shabbosSeconds = 45;
        alarm.skippedHolyMillis = 11;
        alarm.snoozeMinutes = 12;
        alarm.snoozedFromMillis = 13;
        AlarmData copy = alarm.clone();
        for (Field field : AlarmData.class.getDeclaredFields()) {
            // alarmText is never set nor read.
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("alarmText")) continue;
            field.setAccessible(true);
            assertNotNull(field.getName(), field.get(alarm));
            assertEquals(field.getName(), field.get(alarm), field.get(copy));
        }
    }

    @Test
    public void ringModeFallsBackFromAlarmToSettingToSound() {
        assertEquals(RingMode.VIBRATE, RingMode.resolve("vibrate", "vibrate_first"));
        assertEquals(RingMode.VIBRATE_FIRST, RingMode.resolve("bogus", "vibrate_first"));
        assertEquals(RingMode.SOUND, RingMode.resolve(null, "bogus"));
        assertEquals(30, RingMode.vibrateFirstSeconds("x"));
        assertEquals(5, RingMode.vibrateFirstSeconds("2"));
        assertEquals(300, RingMode.vibrateFirstSeconds(" 900 "));
        assertEquals(-1, RingMode.soundDelayMillis(RingMode.VIBRATE, 30_000, 60_000));
        assertEquals(30_000, RingMode.soundDelayMillis(RingMode.VIBRATE_FIRST, 30_000, 60_000));
        assertEquals(0, RingMode.soundDelayMillis(RingMode.VIBRATE_FIRST, 30_000, 20_000));
    }

    @Test
    public void lateIsOverAMinuteAndOnlyUnseenRealProblemsCount() {
        assertFalse(AlarmHistory.lateness(7 * 60 * MINUTE + MINUTE, 7 * 60 * MINUTE));
        assertTrue(AlarmHistory.lateness(7 * 60 * MINUTE + MINUTE + 1, 7 * 60 * MINUTE));
        assertFalse(AlarmHistory.lateness(MINUTE * 5, 0));
        assertEquals(AlarmHistory.Reason.PHONE_OFF, AlarmHistory.reason(100, 200));
        assertEquals(AlarmHistory.Reason.NOT_WOKEN, AlarmHistory.reason(200, 100));

        AlarmHistory.Entry late = new AlarmHistory.Entry(AlarmHistory.Kind.LATE, 500);
        late.due = 500 - 5 * MINUTE - 59_000;
        assertEquals(5, late.minutesLate());
        AlarmHistory.Entry seen = new AlarmHistory.Entry(AlarmHistory.Kind.NOT_RUNG, 100);
        AlarmHistory.Entry test = new AlarmHistory.Entry(AlarmHistory.Kind.NOT_RUNG, 600);
        test.test = true;
        AlarmHistory.Entry crash = new AlarmHistory.Entry(AlarmHistory.Kind.CRASH, 700);
        assertEquals(Arrays.asList(late), AlarmHistory.problemsAfter(Arrays.asList(seen, late, test, crash), 100));
    }
}
