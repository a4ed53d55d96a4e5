package com.pelvemex.sunsettimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings the alarm as a foreground service: plays the sound, vibrates, and shows the ongoing
 * alarm notification with its full-screen intent.
 * Ends when the alarm is stopped or snoozed, when an auto-stopping alarm has rung its time,
 * or when nobody answered for ten minutes.
 */
public class AlarmRingService extends Service {
	private static final String TAG = "AlarmRingService";

	static final int NOTIFICATION_ID = 456;
	static final String CHANNEL_ALARMS = "alarms";
	static final String CHANNEL_MISSED = "missed_alarms";
	private static final int MISSED_NOTIFICATION_ID = 457;

	/** Passed to the ringing screen: whether it should start the sound itself. */
	static final String EXTRA_START_SOUND = "StartSound";

	/** Channels from past versions of the app, deleted when the channels are created. */
	private static final String[] OLD_CHANNELS = {"1234", "CHANNEL_ID"};

	/** Whether the service is ringing right now. */
	private static volatile boolean running = false;

	private static final long AUTO_SILENCE_MILLIS = 10 * 60 * 1000L;

	/** Preference key of the sound used for auto-stopping Shabbos alarms. */
	static final String PREF_SHABBOS_SOUND = "shabbos_sound";
	/** The volume opens faint and climbs, instead of blasting the sleeper out of bed. */
	private static final float START_VOLUME = 0.15f;
	private static final long RAMP_MILLIS = 30 * 1000L;
	private static final long RAMP_STEP_MILLIS = 1000L;

	/**
	 * Starts at once, then 800 ms of vibration and 700 ms of pause. Repeating from index 0 loops
	 * this until cancel().
	 */
	private static final long[] VIBRATION = {0, 800, 700};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private AudioFocusRequest focusRequest;
	private Vibrator vibrator;
	private AlarmData alarm;
	private long rampStart;
	private long rampMillis = RAMP_MILLIS;

	/** The sound to start once the phone has vibrated first. */
	private String pendingSound;

	/**
	 * Posted only after pendingSound has been set for it.
	 */
	private final Runnable delayedSound = () -> {
		Log.d(TAG, "Vibrated first; starting the sound");
		startSound(pendingSound, true);
	};

	private final Runnable ramp = new Runnable() {
		@Override
		public void run() {
			if (player == null) {
				return;
			}
			// Example: with 30000 ms of ramp, 15 s in gives a fraction of 0.5 and a volume of 0.15
			// + 0.5 × 0.85 = 0.575. At 1.0 the ramp stops reposting itself.
			float fraction = Math.min(1, (System.currentTimeMillis() - rampStart) / (float) rampMillis);
			float volume = START_VOLUME + fraction * (1 - START_VOLUME);
			player.setVolume(volume, volume);
			if (fraction < 1) {
				handler.postDelayed(this, RAMP_STEP_MILLIS);
			}
		}
	};

	/**
	 * Ends the ringing after its time: an auto-stopping alarm stops by itself, any other one is
	 * silenced and reported as missed.
	 */
	private final Runnable autoSilence = () -> {
		// An auto-stopping alarm that ends by itself is not reported as missed.
		if (alarm != null && alarm.autoStop) {
			Log.d(TAG, "Shabbos alarm rang its time; stopping by itself");
			AlarmHistory.stoppedByItself(this, alarm);
		} else {
			Log.d(TAG, "Nobody answered the alarm; silencing it");
			if (alarm != null) {
				AlarmHistory.unanswered(this, alarm);
			}
			showMissed();
		}
		// onDestroy() then stops the sound and vibration and sends ACTION_ALARM_STOPPED.
		stopSelf();
	};

	/** Starts the ringing. Returns whether the service could be started; if not, the caller
	 * shows the ringing notification itself. */
	static boolean start(Context context, AlarmData alarmData) {
		Intent intent = new Intent(context, AlarmRingService.class)
				.putExtra("AlarmData", new Gson().toJson(alarmData));
		try {
			// True means only that the start was accepted.
			ContextCompat.startForegroundService(context, intent);
			return true;
		} catch (RuntimeException e) {
			// Background-start restrictions can refuse the start.
			Log.e(TAG, "Could not start the ringing service", e);
			return false;
		}
	}

	static void stop(Context context) {
		context.stopService(new Intent(context, AlarmRingService.class));
	}

	static boolean isRinging() {
		return running;
	}

	/**
	 * Creates the alarm and missed-alarm channels and deletes the channels of past versions.
	 */
	static void createChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

		NotificationChannel channel = new NotificationChannel(CHANNEL_ALARMS,
				context.getString(R.string.channel_alarms),
				NotificationManager.IMPORTANCE_HIGH);
		channel.setDescription(context.getString(R.string.channel_alarms_description));
		// The service plays the sound itself; the channel's sound would cut in on top of it.
		channel.setSound(null, null);
		channel.enableVibration(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(channel);

		NotificationChannel missed = new NotificationChannel(CHANNEL_MISSED,
				context.getString(R.string.channel_missed),
				NotificationManager.IMPORTANCE_DEFAULT);
		missed.setDescription(context.getString(R.string.channel_missed_description));
		notificationManager.createNotificationChannel(missed);

		for (String id : OLD_CHANNELS) {
			notificationManager.deleteNotificationChannel(id);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String json = intent == null ? null : intent.getStringExtra("AlarmData");
		AlarmData next = json == null ? null : new Gson().fromJson(json, AlarmData.class);

		// A service started with startForegroundService() must go to the foreground first.
		ServiceCompat.startForeground(this, NOTIFICATION_ID,
				buildNotification(this, next, false), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
						? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);

		// The service goes to the foreground even on an empty start, and only then stops.
		if (next == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		running = true;
		alarm = next;
		// A new start while ringing replaces the previous sound. Its delayed sound and timer are
		// removed below.
		stopSound();

		// An auto-stopping alarm rings for its Shabbos ring time, any other until it is silenced.
		long millis;
		if (next.autoStop) {
			// The ring time is in seconds and is converted to milliseconds here.
			millis = next.shabbosRingSeconds() * 1000L;
		} else {
			millis = AUTO_SILENCE_MILLIS;
		}
		// The ramp lasts a third of the ring time, between 1 s and 30 s. Example: a 90 s ring
		// ramps for 30 s and a 12 s ring for 4 s.
		rampMillis = Math.min(RAMP_MILLIS, Math.max(RAMP_STEP_MILLIS, millis / 3));

		// Auto-stopping alarms use the Shabbos sound.
		String sound = next.autoStop
				? shabbosSound(this, next) : next.ringtoneURIString;

		// The ring mode decides whether, and for how long, the phone vibrates before the sound.
		RingMode mode = RingMode.forAlarm(this, next);
		long delay = RingMode.soundDelayMillis(mode, RingMode.vibrateFirstMillis(this), millis);
		Log.d(TAG, "Ringing: " + mode + ", sound after " + delay + " ms");

		// Otherwise a sound delayed from an earlier start could start on top of this one.
		handler.removeCallbacks(delayedSound);
		// With a delay of 0 the sound starts now. A negative delay starts no sound at all, so the
		// alarm only vibrates.
		if (delay == 0) {
			startSound(sound, false);
		} else if (delay > 0) {
			pendingSound = sound;
			handler.postDelayed(delayedSound, delay);
		}
		startVibration();

		handler.removeCallbacks(autoSilence);
		// The timer counts from this start, not from the first.
		handler.postDelayed(autoSilence, millis);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		// Removes the ramp, the delayed sound and autoSilence together.
		handler.removeCallbacksAndMessages(null);
		stopSound();
		if (vibrator != null) {
			vibrator.cancel();
		}
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		// The ringing has stopped, for any reason; whoever still shows the alarm hears about it.
		Intent stopped = new Intent(AlarmReceiver.ACTION_ALARM_STOPPED).setPackage(getPackageName());
		sendBroadcast(stopped);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// region Sound

	/** Falls back through the phone's default alarm, ringtone and notification sounds. */
	private void startSound(String preferred, boolean rampedUp) {
		requestAudioFocus();
		for (Uri uri : soundCandidates(preferred)) {
			if (play(uri, rampedUp)) {
				return;
			}
		}
		Log.e(TAG, "No playable alarm sound; vibrating only");
	}

	/**
	 * The house sound for Shabbos; the alarm's own tone while none is chosen.
	 */
	static String shabbosSound(Context context, AlarmData alarmData) {
		String houseSound = MyPreferenceManager.loadString(context, PREF_SHABBOS_SOUND, "");
		return TextUtils.isEmpty(houseSound) ? alarmData.ringtoneURIString : houseSound;
	}

	private List<Uri> soundCandidates(String preferred) {
		List<Uri> candidates = new ArrayList<>();
		// "None" skips only the chosen tone. The defaults below still play.
		if (!TextUtils.isEmpty(preferred) && !"None".equals(preferred)) {
			candidates.add(Uri.parse(preferred));
		}
		for (int type : new int[]{RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE,
				RingtoneManager.TYPE_NOTIFICATION}) {
			// Null when no default of that type is set, and then it is skipped.
			Uri fallback = RingtoneManager.getActualDefaultRingtoneUri(this, type);
			if (fallback != null) {
				candidates.add(fallback);
			}
		}
		return candidates;
	}

	private boolean play(Uri uri, boolean rampedUp) {
		MediaPlayer candidate = new MediaPlayer();
		try {
			candidate.setAudioAttributes(alarmAudio());
			candidate.setDataSource(this, uri);
			candidate.setLooping(true);
			// Keeps playing while the device sleeps — that is when the alarm matters most.
			candidate.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			candidate.prepare();
			// Opens gently and climbs, unless the owner asked for full volume from the start.
			// A sound that follows the vibration always climbs.
			boolean rising = rampedUp || MyPreferenceManager.loadBoolean(this, "rising_volume", true);
			float volume = rising ? START_VOLUME : 1.0f;
			candidate.setVolume(volume, volume);
			candidate.start();
			// Set only after start() succeeded. A failed candidate is released, and the next one
			// is tried.
			player = candidate;
			if (rising) {
				rampStart = System.currentTimeMillis();
				handler.postDelayed(ramp, RAMP_STEP_MILLIS);
			}
			return true;
		} catch (Exception e) {
			//file missing, permission, unsupported codec.
			Log.w(TAG, "Cannot play " + uri, e);
			candidate.release();
			return false;
		}
	}

	private void stopSound() {
		handler.removeCallbacks(ramp);
		if (player != null) {
			// stop() can throw in some player states; release() still runs.
			try {
				player.stop();
			} catch (IllegalStateException ignored) {
				//never started.
			}
			player.release();
			player = null;
		}
		abandonAudioFocus();
	}

	private void startVibration() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0), alarmAudio());
		} else {
			//deprecated since SDK 26.
			vibrator.vibrate(VIBRATION, 0, alarmAudio());
		}
	}

	private static AudioAttributes alarmAudio() {
		//Plays as an alarm, not as media.
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
	}

	private void requestAudioFocus() {
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager == null) {
			return;
		}
		// Focus changes are ignored: a competing app must not be able to stop the alarm from ringing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setAudioAttributes(alarmAudio())
					.build();
			audioManager.requestAudioFocus(focusRequest);
		} else {
			focusListener = focusChange -> {
			};
			audioManager.requestAudioFocus(focusListener,
					AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	private void abandonAudioFocus() {
		if (audioManager == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusRequest != null) {
				audioManager.abandonAudioFocusRequest(focusRequest);
			}
		} else if (focusListener != null) {
			audioManager.abandonAudioFocus(focusListener);
		}
		// Cleared so that a second call does nothing.
		focusRequest = null;
		focusListener = null;
	}

	// endregion

	// region Notifications

	/** Tells the user that an alarm rang without being answered. */
	private void showMissed() {
		if (alarm == null) {
			return;
		}
		// Needed because the activity is started from a service, not from an activity.
		Intent openApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_MISSED)
				.setSmallIcon(R.drawable.ic_alarm)
				.setContentTitle(getString(R.string.missed_alarm_title,
						AlarmText.notificationTitle(this, alarm)))
				.setContentText(getString(R.string.missed_alarm_text,
						AlarmText.timeWithAmPm(this, alarm.alarmTimeMiliseconds)))
				.setContentIntent(PendingIntent.getActivity(this, 0, openApp,
						PendingIntent.FLAG_IMMUTABLE))
				.setCategory(NotificationCompat.CATEGORY_REMINDER)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(MISSED_NOTIFICATION_ID, notification);
	}

	/** The ongoing notification that keeps the service alive in the background. */
	static Notification buildNotification(Context context, AlarmData alarmData, boolean startSound) {
		String json = alarmData == null ? null : new Gson().toJson(alarmData);
		String title = alarmData == null ? context.getString(R.string.alarm_untitled)
				: AlarmText.notificationTitle(context, alarmData);
		String time = alarmData == null ? ""
				: AlarmText.notificationText(context, alarmData,
				MyPreferenceManager.loadBoolean(context, "snooze_show_actual", true));

		Intent openAlarm = new Intent(context, RingingActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_USER_ACTION)
				.putExtra(EXTRA_START_SOUND, startSound);
		if (json != null) {
			openAlarm.putExtra("AlarmData", json);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT: every new build overwrites the extras, so the
		// screen opens with the latest alarm.
		PendingIntent fullScreen = PendingIntent.getActivity(context, 0, openAlarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALARMS)
				.setSmallIcon(R.drawable.ic_alarm)
				.setContentTitle(title)
				.setContentText(time)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(time))
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOngoing(true)
				// What the tap on the notification opens …
				.setContentIntent(fullScreen)
				// … and what a locked screen takes over the screen with, the way an alarm clock does.
				// Where that permission is refused, the system shows it as a plain notification.
				.setFullScreenIntent(fullScreen, true);

		// Auto-stopping alarms, and alarms without data, get no snooze action. Dismiss is always
		// offered.
		if (json != null && !alarmData.autoStop) {
			builder.addAction(R.drawable.ic_snooze, context.getString(R.string.ring_snooze_action),
					receiverIntent(context, AlarmReceiver.ACTION_SNOOZE, json));
		}
		builder.addAction(R.drawable.ic_close, context.getString(R.string.ring_dismiss),
				receiverIntent(context, AlarmReceiver.ACTION_DISMISS, json));
		return builder.build();
	}

	private static PendingIntent receiverIntent(Context context, String action, String json) {
		Intent intent = new Intent(context, AlarmReceiver.class).setAction(action);
		if (json != null) {
			intent.putExtra("AlarmData", json);
		}
		// The actions differ in their intent action, so each gets its own PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// endregion
}
