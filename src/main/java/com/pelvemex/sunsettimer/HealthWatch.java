/*
 * Ties a repeating twelve-hour AlarmManager broadcast to check(). Each run first re-arms or
 * cancels the timer, depending on whether the watch is enabled and any alarm is on. It then keeps
 * only the watched entries among AlarmHealth's serious problems. If some remain, it posts one
 * high-priority notification that opens AlarmHealthActivity; otherwise it cancels that
 * notification. Two preferences hold the last posted problem set and its minute, which throttles
 * repeats of an unchanged set.
 */
package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

/**
 * Periodically checks for serious alarm problems while any alarm is on, and
 * posts a notification about them, or retracts it once they are gone.
 */
public final class HealthWatch {

    /**
     * Stored toggle for the whole watch, defaulting to on.
     */
    public static final String PREF = "warn_alarm_problems";
    static final String CHANNEL = "alarm_problems";
    static final String ACTION_CHECK = "com.pelvemex.sunsettimer.HEALTH_CHECK";
    /**
     * A fixed id, so each post replaces the previous notification and clear() can cancel it.
     */
    private static final int NOTIFICATION_ID = 3002;

    /** Minutes before an unchanged set of problems is posted again. */
    private static final int REPEAT_AFTER_MINUTES = 20 * 60;

    /** The problems this watch reports. */
    private static final java.util.Set<AlarmHealth.Check> WATCHED =
            java.util.EnumSet.of(
                    AlarmHealth.Check.EXACT_ALARMS,
                    AlarmHealth.Check.FULL_SCREEN,
                    AlarmHealth.Check.ALARM_CHANNEL);

    /** Key of the set of problems last posted, and the minute it was posted at. */
    private static final String PREF_POSTED = "health_watch_posted";
    /**
     * Stored as whole minutes since the epoch, to match the now value in check().
     */
    private static final String PREF_POSTED_AT = "health_watch_posted_at";

    private HealthWatch() {
    }

    /**
     * Channels only exist from Android O, so older versions skip this. Calling it again with the
     * same id updates the channel's name and description in the current language.
     */
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.channel_alarm_problems),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(
                context.getString(R.string.channel_alarm_problems_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static boolean isEnabled(Context context) {
        return MyPreferenceManager.loadBoolean(context, PREF, true);
    }

    /** Posts while something serious acts up; retracts once nothing does. */
    public static void check(Context context) {
        Context app = context.getApplicationContext();
        // When the watch is off or no alarm is on, the timer is cancelled and the empty list below
        // leads to clear().
        boolean watching = isEnabled(app) && AlarmStore.anyOn(app);
        // This runs on every check, including from the Receiver. Re-setting the same PendingIntent
        // replaces the pending timer, so the next tick lands twelve hours after the latest check.
        schedule(app, watching);

        List<AlarmHealth.Item> problems = watching ? watchedProblems(app) : new java.util.ArrayList<>();
        if (problems.isEmpty()) {
            clear(app);
            return;
        }
        // Returns without recording anything, so the set is posted as soon as notifications become
        // allowed.
        if (!AlarmHealth.notificationsAllowed(app)) return;

        // An unchanged set of problems is posted again only after
        // REPEAT_AFTER_MINUTES.
        String key = key(problems);
        // An int holds minutes since the epoch for thousands of years.
        int now = (int) (System.currentTimeMillis() / 60_000L);
        // Example: "EXACT_ALARMS,FULL_SCREEN" is posted at minute 1000. A check at minute 1600
        // with the same key skips, since 600 < 1200. A check at minute 2300 posts it again. A
        // different key, such as "FULL_SCREEN" alone, posts at once.
        if (key.equals(MyPreferenceManager.loadString(app, PREF_POSTED, ""))
                && now - MyPreferenceManager.loadInt(app, PREF_POSTED_AT, 0) < REPEAT_AFTER_MINUTES) {
            return;
        }
        post(app, problems);
        MyPreferenceManager.save(app, PREF_POSTED, key);
        MyPreferenceManager.save(app, PREF_POSTED_AT, now);
    }

    /** The serious problems that are in {@link #WATCHED}. */
    private static List<AlarmHealth.Item> watchedProblems(Context app) {
        List<AlarmHealth.Item> out = new java.util.ArrayList<>();
        for (AlarmHealth.Item item : AlarmHealth.seriousProblems(app)) {
            if (WATCHED.contains(item.check)) out.add(item);
        }
        return out;
    }

    /**
     * The key joins check names in the order seriousProblems returns them.
     */
    private static String key(List<AlarmHealth.Item> problems) {
        StringBuilder key = new StringBuilder();
        for (AlarmHealth.Item item : problems) {
            if (key.length() > 0) key.append(',');
            key.append(item.check.name());
        }
        return key.toString();
    }

    /**
     * With one problem, the collapsed text is its title plus the tap-to-fix hint. With several, it
     * shows only the hint, and the expanded text lists each title on its own line.
     */
    private static void post(Context app, List<AlarmHealth.Item> problems) {
        StringBuilder text = new StringBuilder();
        for (AlarmHealth.Item item : problems) {
            if (text.length() > 0) text.append('\n');
            text.append(app.getString(item.check.title));
        }
        String fix = app.getString(R.string.watch_tap_to_fix);

        // Opens the alarm health screen.
        PendingIntent open = PendingIntent.getActivity(app, 0,
                new Intent(app, AlarmHealthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(app, CHANNEL)
                        .setSmallIcon(R.drawable.ic_check)
                        .setContentTitle(app.getString(R.string.watch_title))
                        .setContentText(problems.size() == 1
                                ? app.getString(problems.get(0).check.title) + " · " + fix : fix)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text + "\n" + fix))
                        .setContentIntent(open).setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_ERROR)
                        .addAction(R.drawable.ic_check, app.getString(R.string.watch_action_fix), open);
        // A SecurityException here, for example if the notification permission was withdrawn after
        // the earlier check, is logged rather than thrown.
        try {
            NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            Log.w("HealthWatch", "Couldn't post", e);
        }
    }

    private static void clear(Context app) {
        NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID);
        // Blanking the stored key lets a problem set that returns be posted right away instead of
        // waiting out the repeat window.
        MyPreferenceManager.save(app, PREF_POSTED, "");
    }

    /** Every twelve hours. */
    private static final long INTERVAL = 12 * 60 * 60 * 1000L;

    private static void schedule(Context app, boolean on) {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // Request code 0 and the same action yield the same PendingIntent each time, so cancel()
        // matches the timer set earlier.
        PendingIntent timer = PendingIntent.getBroadcast(app, 0,
                new Intent(app, Receiver.class).setAction(ACTION_CHECK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (!on) {
            manager.cancel(timer);
            return;
        }
        // Inexact on purpose: the check needs no precise timing.
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL, INTERVAL, timer);
    }

    /** Runs the check on each tick. */
    public static class Receiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the check action triggers work, and a null intent is ignored.
            if (intent != null && ACTION_CHECK.equals(intent.getAction())) {
                check(context);
            }
        }
    }
}
