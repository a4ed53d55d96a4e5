/*
 * Holds static helpers for the Robolectric tests: one puts the phone and AlarmStore into a known
 * state with a single alarm on, the other finds a scheduled wakeup by its intent action.
 */
package com.pelvemex.sunsettimer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.media.AudioManager;

import org.robolectric.shadows.ShadowAlarmManager;

/** Set-up shared by the alarm-check and Shabbos-helper tests. */
final class CheckSetup {
    private CheckSetup() {
    }

    /**
     * Fresh preferences, a phone that lets alarms ring (notifications, exact alarms, the alarm
     * volume up; Robolectric starts with these off) and one daily alarm on. Robolectric's phone never
     * allows full-screen intents, so FULL_SCREEN stays a serious problem.
     */
    static AlarmData oneAlarmOn(Application app) {
        // Dropped before anything reads preferences, so MyPreferenceManager keeps no object from
        // an earlier test.
        MyPreferenceManager.mPrefs = null;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        AlarmStore.refresh(app, false); // forgets the alarms an earlier test left in AlarmStore
        // Returns the alarm as AlarmStore saved it, so callers compare against the stored copy.
        return AlarmStore.save(app, new AlarmData(-1, 0, true, 10, AlarmBeforeAfter.BEFORE,
                AlarmBaseTime.SUNRISE, 0, AlarmRepeatTypeEnum.DAILY.getValue(), "Shacharis"));
    }

    /** The app's own wakeup with this action, or null. */
    static ShadowAlarmManager.ScheduledAlarm wakeup(Application app, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches the action of the intent saved in each alarm's PendingIntent; the first
            // match wins.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }
}
