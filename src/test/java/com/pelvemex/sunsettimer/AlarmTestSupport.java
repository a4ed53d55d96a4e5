package com.pelvemex.sunsettimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Set-up shared by the alarm tests: fresh stored alarms, and the alarms AlarmReceiver will get. */
final class AlarmTestSupport {
    private AlarmTestSupport() {
    }

    /** Forgets the cached preferences and alarms of earlier tests. */
    static void reset(Context context) {
        MyPreferenceManager.mPrefs = null;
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
