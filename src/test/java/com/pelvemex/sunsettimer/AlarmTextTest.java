package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTextTest {

    private final Context context = ApplicationProvider.getApplicationContext();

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
}
