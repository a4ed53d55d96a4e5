/*
 * Posts two notices ahead of the next Shabbos or Yom Tov: a summary listing the enabled alarms'
 * occurrences inside the coming holy time, and a last call a few minutes before candle lighting,
 * with an optional chime and a full-screen prompt when the phone is in use. sync is the single
 * entry point. It cancels the pending wakeup, reads the preferences, finds the coming span with
 * nextSpan, posts whatever is already due, and sets an exact wakeup for the earliest notice still
 * ahead. That wakeup reaches Receiver, which calls sync again. Candle lighting millis saved under
 * the two "done" preferences keep each notice to one posting per candle lighting across repeated
 * syncs.
 */
package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Reminders about the upcoming candle lighting: a summary of the alarms in the coming Shabbos or
 * Yom Tov, and a last call shortly before it starts.
 */
public final class BeforeShabbos {

    private static final String TAG = "BeforeShabbos";

    /** The broadcast that wakes us up for the next notice. */
    static final String ACTION_SYNC = "com.pelvemex.sunsettimer.BEFORE_SHABBOS";

    /**
     * Used by the summary, and also by the last call when the phone is not in use.
     */
    static final String CHANNEL = "before_shabbos";

    /**
     * Boolean preference; when both this and PREF_LAST_CALL are false, sync returns before
     * scheduling anything.
     */
    public static final String PREF_SUMMARY = "holy_summary";

    /**
     * Stored as a string and parsed by intPref.
     */
    public static final String PREF_SUMMARY_HOURS = "holy_summary_hours";

    public static final String PREF_LAST_CALL = "last_call";

    public static final String PREF_LAST_CALL_MINUTES = "last_call_minutes";

    /**
     * Left out of isPref because it only decides whether lastCall plays a sound, not when any
     * notice is due.
     */
    public static final String PREF_LAST_CALL_CHIME = "last_call_chime";

    /**
     * Both ids serve as notification ids and as request codes of the content PendingIntents, so
     * the two notices never replace each other.
     */
    static final int SUMMARY_NOTIFICATION_ID = 470;

    static final int LAST_CALL_NOTIFICATION_ID = 471;

    /**
     * High-importance channel, used only while the phone is on and unlocked.
     */
    static final String CHANNEL_LAST_CALL = "last_call";

    /** The candle lighting this summary was already posted for. */
    private static final String PREF_SUMMARY_DONE = "holy_summary_done";

    /**
     * Holds the candle lighting millis as a string, like PREF_SUMMARY_DONE.
     */
    private static final String PREF_LAST_CALL_DONE = "last_call_done";

    private static final int DEFAULT_SUMMARY_HOURS = 2;

    private static final int DEFAULT_LAST_CALL_MINUTES = 5;

    /**
     * Holds only static members and is never instantiated.
     */
    private BeforeShabbos() {
    }

    /** Whether a changed preference should resync these notices. */
    public static boolean isPref(String key) {
        return PREF_SUMMARY.equals(key) || PREF_SUMMARY_HOURS.equals(key)
                || PREF_LAST_CALL.equals(key) || PREF_LAST_CALL_MINUTES.equals(key);
    }

    static void createChannels(Context context) {
        // Channels exist only from Android O; before that NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        NotificationChannel summary = new NotificationChannel(
                CHANNEL, context.getString(R.string.channel_before_shabbos), NotificationManager.IMPORTANCE_DEFAULT);
        summary.setDescription(context.getString(R.string.channel_before_shabbos_description));
        notificationManager.createNotificationChannel(summary);

        // No sound of its own - the last call plays its own chime when asked to.
        NotificationChannel lastCall = new NotificationChannel(
                CHANNEL_LAST_CALL, context.getString(R.string.channel_last_call),
                NotificationManager.IMPORTANCE_HIGH);
        lastCall.setDescription(context.getString(R.string.channel_last_call_description));
        // The channel stays silent so the chime setting alone decides whether the last call makes
        // a sound.
        lastCall.setSound(null, null);
        notificationManager.createNotificationChannel(lastCall);
    }

    static int summaryHours(Context context) {
        return intPref(context, PREF_SUMMARY_HOURS, DEFAULT_SUMMARY_HOURS);
    }

    static int lastCallMinutes(Context context) {
        return intPref(context, PREF_LAST_CALL_MINUTES, DEFAULT_LAST_CALL_MINUTES);
    }

    private static int intPref(Context context, String pref, int fallback) {
        try {
            // Values below one are raised to one, and unparsable text gives the fallback. For
            // example "0" gives 1, "-3" gives 1, and "abc" for the summary hours gives 2.
            return Math.max(1, Integer.parseInt(MyPreferenceManager.loadString(context, pref, String.valueOf(fallback))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Posts the notices that are due for the coming candle lighting and schedules a wakeup for the
     * next one.
     */
    public static void sync(Context context) {
        // The application context keeps the PendingIntent and alarm independent of a short-lived
        // receiver context.
        Context appContext = context.getApplicationContext();

        // Request code 0 with the same component and action yields the same PendingIntent on every
        // call, so the cancel below removes whatever wakeup an earlier sync set.
        PendingIntent operation = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, Receiver.class).setAction(ACTION_SYNC),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelled first so a disabled notice or a changed offset leaves no stale wakeup; every
        // path below sets a new one or none.
        alarmManager.cancel(operation);

        boolean summary = MyPreferenceManager.loadBoolean(appContext, PREF_SUMMARY, false);
        boolean lastCall = MyPreferenceManager.loadBoolean(appContext, PREF_LAST_CALL, false);
        if (!summary && !lastCall) {
            return;
        }

        Location location = DeviceLocation.getCurrentLocation(appContext);
        long now = System.currentTimeMillis();
        long[] span = nextSpan(location, now);
        // A null span means there is no coming holy time, so nothing is posted or scheduled.
        if (span == null) {
            return;
        }
        long candlesMillis = span[0];
        // MAX_VALUE marks "no wakeup needed" until a later notice lowers it.
        long nextWakeup = Long.MAX_VALUE;

        if (summary) {
            // With candle lighting at 18:30 and 2 hours, the summary is due at 16:30. The long
            // multiplier keeps large hour values from overflowing int.
            long summaryAt = candlesMillis - summaryHours(appContext) * 3600000L;
            // Once the due time has passed, every later sync for the same candle lighting lands
            // here. It posts only the first time, and after that only refreshes a summary that is
            // still on screen.
            if (now >= summaryAt) {
                // remembered before posting, so each candle lighting gets one summary
                if (!String.valueOf(candlesMillis).equals(MyPreferenceManager.loadString(appContext, PREF_SUMMARY_DONE, ""))) {
                    MyPreferenceManager.save(appContext, PREF_SUMMARY_DONE, String.valueOf(candlesMillis));
                    postSummary(appContext, location, span, false);
                } else if (isShowing(appContext, SUMMARY_NOTIFICATION_ID)) {
                    // already shown: update it quietly
                    postSummary(appContext, location, span, true);
                }
            } else {
                nextWakeup = Math.min(nextWakeup, summaryAt);
            }
        }

        // Once the last call is marked done for this candle lighting, it gets neither a post nor a
        // wakeup.
        if (lastCall && !String.valueOf(candlesMillis).equals(MyPreferenceManager.loadString(appContext, PREF_LAST_CALL_DONE, ""))) {
            // With candle lighting at 18:30 and 5 minutes, the last call is due at 18:25.
            long lastCallAt = candlesMillis - lastCallMinutes(appContext) * 60000L;
            if (now >= lastCallAt) {
                // Marked done before lastCall runs, so a call that returns early, because candle
                // lighting has passed or permission is missing, is not retried.
                MyPreferenceManager.save(appContext, PREF_LAST_CALL_DONE, String.valueOf(candlesMillis));
                lastCall(appContext, location, candlesMillis);
            } else {
                nextWakeup = Math.min(nextWakeup, lastCallAt);
            }
        }

        // When both notices are done or due, no wakeup is set, and only a later call to sync
        // schedules again.
        if (nextWakeup != Long.MAX_VALUE) {
            ExactWakeup.set(appContext, nextWakeup, operation);
            Log.d(TAG, "Next notice before Shabbos / Yom Tov at " + nextWakeup);
        }
    }

    /**
     * The holy time these notices are about: the next one that has not started yet.
     */
    static long[] nextSpan(Location location, long now) {
        long[] span = ShabbosDnd.nextPeriod(location, now);
        // span[0] is candle lighting and span[1] the end. If now is already inside the span, it
        // has started, so the search restarts from its end to reach the following one.
        if (span != null && now >= span[0]) {
            // already started - look at the one after
            span = ShabbosDnd.nextPeriod(location, span[1]);
        }
        return span;
    }

    /**
     * The occurrences of the enabled alarms from {@code from} until {@code to}, sorted by time.
     */
    static List<Ring> rings(Location location, List<AlarmData> alarms, long from, long to, boolean skip) {
        List<Ring> rings = new ArrayList<>();
        for (AlarmData alarm : alarms) {
            if (!alarm.toggled) {
                continue;
            }
            // Skipping applies only to alarms not marked to ring on holy days.
            boolean skipThis = skip && !alarm.ringOnHolyDays;

            if (alarm.alarmRepeatType == AlarmRepeatTypeEnum.SINGLE.getValue()) {
                // The window is half-open: an alarm exactly at from is listed, one exactly at to
                // is not.
                if (alarm.alarmTimeMiliseconds >= from && alarm.alarmTimeMiliseconds < to) {
                    rings.add(new Ring(alarm, alarm.alarmTimeMiliseconds, true,
                            stopsByItself(location, alarm, alarm.alarmTimeMiliseconds)));
                }
                // a single alarm skipped over the holy time is listed as skipped
                if (alarm.skippedHolyMillis >= from && alarm.skippedHolyMillis < to) {
                    // Listed with rings false so the summary shows it as skipped.
                    rings.add(new Ring(alarm, alarm.skippedHolyMillis, false, false));
                }
                continue;
            }

            // at most 20 occurrences of a repeating alarm
            long occurrence = from - 1;
            // Caps the listing at 20 occurrences per repeating alarm, even when more fall inside
            // the window.
            for (int i = 0; i < 20; i++) {
                // The skip argument is false so skipped occurrences still come back and are marked
                // as skipped below instead of being left out.
                occurrence = AlarmScheduler.nextOccurrenceMillis(location, occurrence, alarm.baseTime,
                        alarm.before_after == AlarmBeforeAfter.BEFORE,
                        alarm.hourOffset * 60 + alarm.minuteOffset, alarm.alarmRepeatType, false,
                        alarm.ringsOnErevYomTov());
                if (occurrence >= to) {
                    break;
                }
                boolean skipped = skipThis && HolyTime.contains(location, occurrence);
                rings.add(new Ring(alarm, occurrence, !skipped, !skipped
                        && stopsByItself(location, alarm, occurrence)));
            }
        }
        // Occurrences are added alarm by alarm, so sorting interleaves them into time order across
        // alarms.
        Collections.sort(rings, (a, b) -> Long.compare(a.millis, b.millis));
        return rings;
    }

    /** A Shabbos alarm ringing within the holy time stops by itself. */
    private static boolean stopsByItself(Location location, AlarmData alarm, long millis) {
        return alarm.shabbosAlarm && HolyTime.contains(location, millis);
    }

    /** Whether the holy days starting at this candle lighting include a Yom Tov. */
    static boolean includesYomTov(Location location, long[] span) {
        Calendar candles = MyCalendar.getInstance();
        candles.setTimeInMillis(span[0]);
        // Day offsets below count from the evening of candle lighting.
        TimeCalculator evening = new TimeCalculator(location, candles);

        // walk forward over the run of holy days, at most four
        for (int day = 1; day <= 4; day++) {
            // The first day that is not holy ends the run and gives false; any Yom Tov in the run
            // gives true. A run of four holy days with no Yom Tov also gives false.
            TimeCalculator date = evening.onDayOffset(day);
            if (!HolyTime.isHolyDay(date)) {
                return false;
            }
            if (HebHolidays.isYomTov(HebDateTime.fromCalendar(date.getDateTime()), location.keepsOneDayYomTov())) {
                return true;
            }
        }
        return false;
    }

    private static void postSummary(Context context, Location location, long[] span, boolean update) {
        if (!canNotify(context)) {
            return;
        }
        List<AlarmData> alarms = AlarmStore.all(context);
        // Lists occurrences from candle lighting until the end of the holy time.
        List<Ring> rings = rings(location, alarms, span[0], span[1], HolyTime.skipEnabled(context));

        // nothing to list: remove a summary being updated, post none otherwise
        if (rings.isEmpty()) {
            // An update that finds nothing left to list removes the old summary instead of leaving
            // it stale.
            if (update) {
                cancel(context, SUMMARY_NOTIFICATION_ID);
            }
            return;
        }

        long now = System.currentTimeMillis();
        int willRing = 0;
        int skipped = 0;
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        StringBuilder text = new StringBuilder();
        for (Ring ring : rings) {
            if (ring.rings) {
                willRing++;
            } else {
                skipped++;
            }
            String when = AlarmText.day(context, ring.millis, now) + " "
                    + AlarmText.timeWithAmPm(context, ring.millis);
            // Three kinds of row: rings and stops by itself, rings normally, or skipped.
            int line = ring.rings
                    ? (ring.stopsByItself ? R.string.summary_line_stops : R.string.summary_line_rings)
                    : R.string.summary_line_skipped;
            String row = context.getString(line, when, AlarmText.notificationTitle(context, ring.alarm));
            inbox.addLine(row);
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(row);
        }

        boolean yomTov = includesYomTov(location, span);
        String title = context.getString(yomTov ? R.string.summary_title_yom_tov : R.string.summary_title_shabbos);
        String summary;
        // For example 3 ringing and 1 skipped use summary_counts, joining the two plural phrases.
        // All ringing or all skipped each get a single plural phrase.
        if (skipped == 0) {
            summary = context.getResources().getQuantityString(R.plurals.summary_all_ring, willRing, willRing);
        } else if (willRing == 0) {
            summary = context.getResources().getQuantityString(R.plurals.summary_none_ring, skipped, skipped);
        } else {
            summary = context.getString(R.string.summary_counts,
                    context.getResources().getQuantityString(R.plurals.summary_ring, willRing, willRing),
                    context.getResources().getQuantityString(R.plurals.summary_skip, skipped, skipped));
        }
        inbox.setBigContentTitle(title).setSummaryText(summary);

        Intent open = new Intent(context, MainActivity.class)
                .putExtra("open_tab", "alarms")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(title)
                .setContentText(summary)
                .setStyle(rings.size() <= 6 ? inbox
                        : new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
                .setContentIntent(PendingIntent.getActivity(context, SUMMARY_NOTIFICATION_ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setOnlyAlertOnce(true)
                .setSilent(update)
                .setTimeoutAfter(Math.max(60000, span[1] - now))
                .setAutoCancel(true)
                .build();
        notifications(context).notify(SUMMARY_NOTIFICATION_ID, notification);
    }

    /** Whether the screen is on and unlocked right now. */
    static boolean inUse(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing power manager counts as not in use; a missing keyguard manager counts as
        // unlocked.
        return powerManager != null && powerManager.isInteractive()
                && (keyguardManager == null || !keyguardManager.isKeyguardLocked());
    }

    private static void lastCall(Context context, Location location, long candlesMillis) {
        long now = System.currentTimeMillis();
        if (now >= candlesMillis) {
            return;
        }
        // includesYomTov reads only span[0], so both ends are set to candle lighting.
        boolean yomTov = includesYomTov(location, new long[]{candlesMillis, candlesMillis});
        // Minutes left are rounded, with a floor of one. For example, 4 min 40 s gives 5, and 20 s
        // rounds to 0 and is raised to 1.
        int minutes = (int) Math.max(1, Math.round((candlesMillis - now) / 60000.0));

        String title = context.getResources().getQuantityString(
                yomTov ? R.plurals.last_call_title_yom_tov : R.plurals.last_call_title_shabbos, minutes, minutes);
        String text = context.getString(R.string.last_call_text, AlarmText.timeWithAmPm(context, candlesMillis));

        // the chime, when asked for, plays even without notification permission
        boolean held = inUse(context);
        if (MyPreferenceManager.loadBoolean(context, PREF_LAST_CALL_CHIME, false)) {
            chime(context);
        }

        // Stops only the notification; the chime above has already played.
        if (!canNotify(context)) {
            return;
        }
        Intent screen = LastCallActivity.intent(context, candlesMillis, yomTov);
        PendingIntent contentIntent = PendingIntent.getActivity(context, LAST_CALL_NOTIFICATION_ID, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // In use, the silent high-importance channel with a full-screen intent is chosen.
        // Otherwise the default channel is used and the notice is marked silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, held ? CHANNEL_LAST_CALL : CHANNEL)
                .setSmallIcon(R.drawable.ic_do_not_disturb)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setTimeoutAfter(candlesMillis - now)
                .setAutoCancel(true);
        if (held) {
            // on a phone in use it should cut across whatever is on screen.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setFullScreenIntent(contentIntent, true);
        } else {
            builder.setSilent(true);
        }
        notifications(context).notify(LAST_CALL_NOTIFICATION_ID, builder.build());

        // on a phone in use, also try to open the screen; starting it from the background may be refused.
        if (held) {
            try {
                // The same intent as the notification's content, so tapping the notification opens
                // the same screen.
                context.startActivity(screen);
            } catch (RuntimeException e) {
                Log.d(TAG, "Last call screen not opened from the background", e);
            }
        }
    }

    /** Plays the default notification sound once. */
    private static void chime(Context context) {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Null when the device has no default notification sound.
            if (ringtone == null) {
                return;
            }
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // Played once and not stopped here.
            ringtone.play();
        } catch (RuntimeException e) {
            Log.w(TAG, "No chime", e);
        }
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void cancel(Context context, int id) {
        notifications(context).cancel(id);
    }

    private static boolean canNotify(Context context) {
        // The runtime notification permission exists only from Android 13; earlier versions always
        // allow posting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether a notification with this id is showing. */
    private static boolean isShowing(Context context, int id) {
        // getActiveNotifications needs Android M. Before it, this returns false, so a summary
        // already shown is never refreshed quietly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (StatusBarNotification shown : notifications(context).getActiveNotifications()) {
            if (shown.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /** One occurrence of an alarm, whether it rings and whether it stops by itself. */
    static final class Ring {

        final AlarmData alarm;

        final long millis;

        /**
         * False for an occurrence skipped over the holy time.
         */
        final boolean rings;

        /**
         * Only ever true when rings is true.
         */
        final boolean stopsByItself;

        Ring(AlarmData alarm, long millis, boolean rings, boolean stopsByItself) {
            this.alarm = alarm;
            this.millis = millis;
            this.rings = rings;
            this.stopsByItself = stopsByItself;
        }
    }

    /** Wakes up for the next notice. */
    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each wakeup reruns the full sync, which posts what is due and schedules the
            // following notice.
            sync(context);
        }
    }
}
