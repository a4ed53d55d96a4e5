package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTextTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dayIsTheStringsTheEditorComparesWith() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long now = noon.getTimeInMillis();
        assertEquals(context.getString(R.string.day_today), AlarmText.day(context, now + 3_600_000L, now));
        assertEquals(context.getString(R.string.day_tomorrow), AlarmText.day(context, now + 86_400_000L, now));
    }

    @Test
    public void durations() {
        assertEquals(context.getString(R.string.duration_less_than_min), AlarmText.duration(context, 0));
        assertEquals(context.getString(R.string.duration_min, 45), AlarmText.duration(context, 45));
        assertEquals(context.getString(R.string.duration_h, 2), AlarmText.duration(context, 120));
        assertEquals(context.getString(R.string.duration_h_min, 1, 30), AlarmText.duration(context, 90));
        assertEquals(context.getString(R.string.duration_d_h, 1, 2), AlarmText.duration(context, 1560));
        // A countdown rounds up: 61 seconds left reads as 2 minutes.
        assertEquals(context.getString(R.string.in_duration, AlarmText.duration(context, 2)),
                AlarmText.countdown(context, 61_000L, 0L));
    }

    @Test
    public void weekdayBitsRoundTripThroughRepeatTypes() {
        // Sunday to Friday, as the Tikkun Chatzos alarm repeats.
        int type = AlarmText.repeatTypeForDays(63);
        assertEquals(63, AlarmText.dayBits(type));
        assertTrue(type >= 1 && type <= 511);
        assertEquals(AlarmRepeatTypeEnum.SINGLE.getValue(), AlarmText.repeatTypeForDays(0));
        assertEquals(0, AlarmText.dayBits(AlarmRepeatTypeEnum.SINGLE.getValue()));
        assertEquals(0x7F, AlarmText.dayBits(AlarmRepeatTypeEnum.DAILY.getValue()));
    }

    @Test
    public void rulesNameTheirZmanAndOffset() {
        AlarmData alarm = new AlarmData(1, 1, true, 30, AlarmBeforeAfter.AFTER, AlarmBaseTime.SHMA1, 0,
                AlarmRepeatTypeEnum.DAILY.getValue(), " ");
        assertEquals("1 h 30 min after Latest Shema (Magen Avraham)", AlarmText.notificationTitle(context, alarm));
        alarm.hourOffset = 0;
        alarm.minuteOffset = 0;
        alarm.baseTime = AlarmBaseTime.TZEIS;
        assertEquals("At Nightfall", AlarmText.rule(context, alarm));
        // Snoozed from 10 min before sunrise to 1 min before it.
        alarm.baseTime = AlarmBaseTime.SUNRISE;
        alarm.before_after = AlarmBeforeAfter.BEFORE;
        alarm.minuteOffset = 10;
        alarm.snoozedFromMillis = 1_000_000L;
        alarm.alarmTimeMiliseconds = 1_000_000L + 9 * 60_000L;
        assertEquals("Snoozed · now 1 min before Sunrise", AlarmText.notificationText(context, alarm, true));
        assertEquals("Snoozed · 10 min before Sunrise", AlarmText.notificationText(context, alarm, false));
    }

    @Test
    public void repeatsNameTheirDaysSundayFirst() {
        assertEquals("Every Sun, Fri", AlarmText.repeat(context,
                AlarmRepeatTypeEnum.FRIDAY.getValue() | AlarmRepeatTypeEnum.SUNDAY.getValue()));
        assertEquals("Every day", AlarmText.repeat(context, AlarmText.repeatTypeForDays(0x7F)));
        assertEquals("Once", AlarmText.repeat(context, AlarmRepeatTypeEnum.SINGLE.getValue()));
        assertEquals("1 min 30 s", AlarmText.seconds(context, 90));
    }
}
