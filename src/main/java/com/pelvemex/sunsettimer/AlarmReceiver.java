package com.pelvemex.sunsettimer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";

	public static final String ACTION_SNOOZE = "ACTION_SNOOZE";
	public static final String ACTION_DISMISS = "ACTION_DISMISS";
	/** Lets a notification snooze a specific number of minutes; missing means the default. */
	public static final String EXTRA_SNOOZE_MINUTES = "SnoozeMinutes";
	/** Sent by the ringing service when the ringing stops for any reason. */
	public static final String ACTION_ALARM_STOPPED = "com.pelvemex.sunsettimer.ALARM_STOPPED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast without an action does nothing.
		if (action == null) {
			return;
		}

		Context appContext = context.getApplicationContext();

		String alarmDataStr = intent.getStringExtra("AlarmData");
		// The alarm data may be absent; then dismissing and snoozing only stop the ringing and
		// cancel the notification.
		AlarmData alarmData = alarmDataStr == null ? null : new Gson().fromJson(alarmDataStr, AlarmData.class);

		Log.d(TAG, "onReceive " + action + (alarmData == null ? "" : ": " + alarmData.getDescriptionText()));

		switch (action) {
			case ACTION_DISMISS:
				AlarmRingService.stop(appContext);
				cancelNotification(appContext);
				if (alarmData != null) {
					AlarmHistory.dismissed(appContext, alarmData);
				}
				// Dismissing the first ring of an auto-stopping alarm also cancels its pending snooze.
				if (alarmData != null && alarmData.autoStop && !alarmData.secondRing) {
					AlarmScheduler.cancelSnooze(appContext, alarmData);
				}
				break;

			case ACTION_SNOOZE: {
				// A minute count sent with the intent wins over the preference.
				int minutes = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, snoozeMinutes(appContext));
				//Stop ringing and cancel this notification
				AlarmRingService.stop(appContext);
				cancelNotification(appContext);

				//Plan a snooze only when the alarm data came along
				if (alarmData != null) {
					long now = System.currentTimeMillis();
					// The scheduler returns when the snooze will ring, or 0 when none was scheduled.
					long when = AlarmScheduler.snooze(appContext, alarmData, minutes);
					// Rounded to whole minutes, at least 1, because 0 means "none scheduled".
					// Example: a snooze due in 270000 ms is 4.5 minutes, which rounds to 5.
					int effective = when == 0 ? 0 : (int) Math.max(1, Math.round((when - now) / 60000.0));
					AlarmHistory.snoozed(appContext, alarmData, effective);

					String message;
					if (when == 0) {
						// No snooze was scheduled.
						message = appContext.getString(R.string.snooze_not_holy);
					} else if (when < now + minutes * 60000L - 30000) {
						// The snooze rings noticeably earlier than the minutes asked for.
						message = appContext.getString(R.string.snooze_shortened_holy,
								AlarmText.timeWithAmPm(appContext, when));
					} else {
						message = appContext.getResources().getQuantityString(R.plurals.snoozed_toast, minutes, minutes);
					}
					Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// A snoozed ring rings, but it is not reported to AlarmStore as the alarm having rung.
			case "SNOOZED_RING":
				ring(appContext, alarmData);
				break;

			default:
				// Any other action is a ring only when it parses as a positive integer and alarm
				// data came along.
				if (alarmData != null && isRingAction(action)) {
					ring(appContext, alarmData);
					AlarmStore.onRang(appContext, alarmData);
				}
				break;
		}
	}

	/**
	 * "0", negative numbers and non-numeric actions are not rings.
	 */
	private static boolean isRingAction(String action) {
		try {
			return Integer.parseInt(action) > 0;
		} catch (NumberFormatException noAlarmId) {
			return false;
		}
	}

	/**
	 * The ringing itself, used by the main and the snoozed ring.
	 */
	private static void ring(Context context, AlarmData alarmData) {
		if (alarmData == null) {
			return;
		}

		// A Shabbos alarm (not a test) ringing within the holy time stops by itself.
		AlarmData ringing = alarmData.clone();
		// Set on a clone, so the caller's alarm data stays unchanged.
		ringing.autoStop = ringing.shabbosAlarm && !ringing.isTest()
				&& HolyTime.contains(DeviceLocation.getCurrentLocation(context),
				System.currentTimeMillis());

		// The first ring of an auto-stopping alarm schedules the second one.
		if (ringing.autoStop && !ringing.secondRing && ringing.shabbosAgainMinutes > 0) {
			AlarmScheduler.scheduleSecondRing(context, ringing);
		}

		AlarmHistory.rang(context, ringing, System.currentTimeMillis());
		// When the service cannot be started, the ringing notification is posted directly
		if (!AlarmRingService.start(context, ringing)) {
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 456 is the service's NOTIFICATION_ID, so cancelNotification() removes this one too.
			notificationManager.notify(AlarmRingService.NOTIFICATION_ID,
					AlarmRingService.buildNotification(context, ringing, true));
		}
	}

	private static void cancelNotification(Context context) {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(AlarmRingService.NOTIFICATION_ID);
	}

	static int snoozeMinutes(Context context) {
		// The value is stored as a string: text that is not a number falls back to 5, and zero or
		// negative values are raised to 1.
		String value = MyPreferenceManager.loadString(context, "snooze_minutes", "5");
		try {
			return Math.max(1, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return 5;
		}
	}
}
