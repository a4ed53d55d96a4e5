package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Calendar;

/**
 * The Shabbos notification mute: from candle lighting to the end of Shabbos or Yom Tov, on or
 * off. Rides the interruption filter (priority-only while "on"), so alarms and the user's own
 * priority contacts don't get silenced — and only what we turned off is turned back on.
 */
public final class ShabbosDnd {
  public static final String PREF = "shabbos_dnd";
  private static final String PREF_BY_US = "shabbos_dnd_by_us";
  private static final String TAG = "ShabbosDnd";
  static final String ACTION_SYNC = "com.pelvemex.sunsettimer.SHABBOS_DND";

  private ShabbosDnd() {}

  public static boolean isEnabled(Context c) {
    return MyPreferenceManager.loadBoolean(c, PREF, false);
  }

  /** Whether the app holds the Do Not Disturb access. */
  public static boolean hasAccess(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
    return c.getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted();
  }

  /** In sync with the clock: one exact alarm per period edge, and the filter held right now. */
  public static void sync(Context c) {
    var app = c.getApplicationContext();
    var am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // The same request code, action and target every time, so this PendingIntent matches the
    // earlier one and cancel() finds it.
    var pending = PendingIntent.getBroadcast(app, 0,
        new Intent(app, Receiver.class).setAction(ACTION_SYNC),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    am.cancel(pending); // drop the alarm of the last sync
    // Nothing is scheduled here; the filter stays handed back until sync() runs again.
    if (!isEnabled(app) || !hasAccess(app)) {
      restore(app);
      return;
    }
    long now = System.currentTimeMillis();
    var period = nextPeriod(DeviceLocation.getCurrentLocation(app), now);
    // No alarm is set either, so nothing changes until the next sync().
    if (period == null) { // no holy day within reach
      restore(app);
      return;
    }
    long next;
    // nextPeriod only returns spans that end after now, so this means inside the span.
    if (now >= period[0]) {
      turnOn(app);
      next = period[1]; // out at the holy day's end
    } else {
      restore(app);
      next = period[0]; // in at candle lighting
    }
    ExactWakeup.set(app, next, pending);
    Log.d(TAG, "Shabbos / Yom Tov " + period[0] + ".." + period[1] + ", next change at " + next);
  }

  private static void turnOn(Context app) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    var nm = app.getSystemService(NotificationManager.class);
    // Takes the filter only from "all". If the user already had Do Not Disturb on, it is left
    // alone and not marked ours.
    if (nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
      nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
      MyPreferenceManager.save(app, PREF_BY_US, true);
    }
  }

  /** Away from holy time: hand the filter back if — and only if — we are the ones who took it. */
  private static void restore(Context app) {
    // The flag is cleared before the access check, so losing access can't leave it set forever.
    if (!MyPreferenceManager.loadBoolean(app, PREF_BY_US, false)) return;
    MyPreferenceManager.save(app, PREF_BY_US, false);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !hasAccess(app)) return;
    var nm = app.getSystemService(NotificationManager.class);
    // Only give it back if nothing else changed the deal since: still "priority" is still ours.
    if (nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
      nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
  }

  /**
   * The span to cover, as {candle lighting, end}: the current Shabbos or Yom Tov stretch, or the
   * next one. A stretch is a run of holy days, up to eight long, lit the evening before its first
   * day. Null when no stretch ending after {@code now} starts between three days back and sixty
   * ahead; the caller clears the filter then.
   */
  @Nullable
  static long[] nextPeriod(Location loc, long now) {
    Calendar at = MyCalendar.getInstance();
    at.setTimeInMillis(now);
    var today = new TimeCalculator(loc, at);
    // Starting three days back finds a stretch already under way, as long as it began no more than
    // three days ago.
    for (int offset = -3; offset <= 60; offset++) {
      var day = today.onDayOffset(offset);
      // only the first day of a stretch
      if (!HolyTime.isHolyDay(day) || HolyTime.isHolyDay(day.onDayOffset(-1))) continue;
      int last = 0;
      while (last < 7 && HolyTime.isHolyDay(day.onDayOffset(last + 1))) last++;
      long end = day.onDayOffset(last).holyEndMillis();
      // The first stretch ending after now wins, so a current one beats the next.
      if (end > now) return new long[] {day.onDayOffset(-1).candleLightingMillis(), end};
    }
    return null;
  }

  /** Receives the sync alarms. */
  public static class Receiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      sync(context);
    }
  }
}
