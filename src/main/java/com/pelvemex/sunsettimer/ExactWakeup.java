package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

/**
 * Setting "wake the phone at this instant", even while the phone is idle.
 * <p>
 * When the app may not schedule exact alarms, or the system refuses one, an inexact wakeup is set
 * instead: an approximate answer is preferable to throwing.
 */
final class ExactWakeup {
	private ExactWakeup() {}

	/** Wakes the phone at {@code atMillis}, or as close as the system honours in the moment. */
	static void set(Context context, long atMillis, PendingIntent operation) {
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		try {
			// On Android 12+ without the exact-alarm permission, the inexact call is made directly
			// instead of waiting for a refusal. Both calls allow the alarm while idle; the inexact
			// one may fire late.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
				AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, atMillis, operation);
			else
				AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, atMillis, operation);
		} catch (SecurityException ignored) {
			// Exact alarms were refused; fall back to an inexact one.
			AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, atMillis, operation);
		}
	}
}
