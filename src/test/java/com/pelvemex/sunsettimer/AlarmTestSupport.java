package com.pelvemex.sunsettimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Set-up shared by the alarm tests: fresh stored alarms, and the alarms AlarmReceiver will get. */
final class AlarmTestSupport {
    private AlarmTestSupport() {
    }

    /**
     * Forgets the cached preferences and alarms of earlier tests, and the change an earlier test
     * posted but never delivered: while one is pending, LiveData drops every later post.
     */
    static void reset(Context context) throws ReflectiveOperationException {
        MyPreferenceManager.mPrefs = null;
        Field pending = LiveData.class.getDeclaredField("mPendingData");
        Field notSet = LiveData.class.getDeclaredField("NOT_SET");
        pending.setAccessible(true);
        notSet.setAccessible(true);
        pending.set(AlarmStore.changes(), notSet.get(null));
        AlarmStore.refresh(context, false);
    }

    /** A daily alarm 10 minutes before sunrise, not yet stored. */
    static AlarmData daily(String name) {
        return new AlarmData(-1, 0, true, 10, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE, 0,
                AlarmRepeatTypeEnum.DAILY.getValue(), name);
    }

    static ShadowAlarmManager alarmManager(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled system alarms that ring through AlarmReceiver. */
    static List<ShadowAlarmManager.ScheduledAlarm> rings(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> rings = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager(context).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(AlarmReceiver.class.getName()))
                rings.add(alarm);
        }
        return rings;
    }

    static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }
}
