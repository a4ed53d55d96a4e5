package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartUpBootReceiverTest {

    @Test
    public void bootSchedulesTheNextEnabledAlarm() {
        Context context = ApplicationProvider.getApplicationContext();
        MyPreferenceManager.mPrefs = null;
        // A stored daily alarm whose last ring was yesterday, and nothing registered: a reboot.
        long now = System.currentTimeMillis();
        AlarmData stored = new AlarmData(1, 0, true, 10, AlarmBeforeAfter.BEFORE,
                AlarmBaseTime.SUNRISE, now - 86_400_000L, AlarmRepeatTypeEnum.DAILY.getValue(), null);
        MyPreferenceManager.save(context, context.getString(R.string.currAlarmNum), 1);
        MyPreferenceManager.save(context, context.getString(R.string.numOfAlarms), 1);
        MyPreferenceManager.saveAlarmDataArrayList(context, context.getString(R.string.alarmXML),
                new ArrayList<>(Collections.singletonList(stored)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        new StartUpBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmData next = AlarmStore.next(context);
        assertNotNull(next);
        assertTrue(next.alarmTimeMiliseconds > now);
        boolean registered = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            registered |= alarm.getTriggerAtMs() == next.alarmTimeMiliseconds;
        assertTrue(registered);
    }
}
