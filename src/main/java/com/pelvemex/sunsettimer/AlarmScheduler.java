/*
 * Turns an alarm's relative setting (a zman plus or minus an offset, on chosen weekdays) into its
 * next absolute ring time, and registers or cancels that time with the system AlarmManager.
 * calculateNextAlarmTime searches days through nextOccurrenceMillis, a second time without
 * skipping when Shabbos / Yom Tov skipping applies, so it can record an occurrence that was
 * skipped, and returns a clone carrying the result. schedule always cancels first, then registers
 * a broadcast to AlarmReceiver that carries the alarm as JSON, identified by alarm number and by
 * an action that reflects the repeat type or snooze state. Snoozes and second rings are
 * single-shot clones under the negated alarm number, so they exist beside the main alarm and are
 * removed through cancelSnooze.
 */
package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Calendar;

/**
 * Translates the wizard's relative alarm settings ("two minutes before sunset") into concrete
 * absolute times, and hands them to the system alarm scheduler.
 */
public final class AlarmScheduler {
    private static final String TAG = "AlarmScheduler";

    /** Intent action of snoozed and second rings */
    static final String ACTION_SNOOZED_RING = "SNOOZED_RING";

    /** Time until the test alarm goes off */
    static final long TEST_DELAY_MILLIS = 10_000L;

    /** How much before a skipped Shabbos / Yom Tov a snoozed alarm rings */
    static final long SNOOZE_BEFORE_HOLY_MILLIS = 60_000L;

    private AlarmScheduler() {
    }

    /** Self-contained alarm object according to current time and location*/
    public static AlarmData calculateNextAlarmTime(Context context, AlarmData alarm) {
        return calculateNextAlarmTime(context, alarm, System.currentTimeMillis());
    }

    public static AlarmData calculateNextAlarmTime(Context context, AlarmData alarm, long from) {
        // Skipping applies only when the global setting is on and this alarm has not opted into
        // ringing on holy days.
        return calculateNextAlarmTime(context, alarm, from, HolyTime.skipEnabled(context) && !alarm.ringOnHolyDays);
    }

    static AlarmData calculateNextAlarmTime(Context context, AlarmData alarm, long from, boolean skipBlocked) {
        // Both searches below use this same location, so their results can be compared.
        Location location = DeviceLocation.getCurrentLocation(context);
        // The offset is passed in minutes, e.g. hourOffset 1 and minuteOffset 20 give 80.
        long nextAlarm = nextOccurrenceMillis(location, from, alarm.baseTime, alarm.before_after == AlarmBeforeAfter.BEFORE, alarm.hourOffset * 60 + alarm.minuteOffset, alarm.alarmRepeatType, skipBlocked, alarm.ringsOnErevYomTov());
        long realNext = nextAlarm;
        // Searching again without skipping yields the time the alarm would have rung; if it is
        // earlier than nextAlarm, that occurrence was skipped.
        if (skipBlocked) {
            realNext = nextOccurrenceMillis(location, from, alarm.baseTime, alarm.before_after == AlarmBeforeAfter.BEFORE, alarm.hourOffset * 60 + alarm.minuteOffset, alarm.alarmRepeatType, false, alarm.ringsOnErevYomTov());
        }

        AlarmData copy = alarm.clone();
        copy.alarmTimeMiliseconds = nextAlarm;
        // E.g. unskipped Saturday 06:00 and skipped result Sunday 06:00 store Saturday 06:00;
        // equal results store 0, meaning nothing was skipped.
        copy.skippedHolyMillis = realNext < nextAlarm ? realNext : 0;
        // The result is a fresh main ring, so snooze fields from the input are cleared and
        // actionFor picks the repeat-type action again.
        copy.snoozedFromMillis = 0;
        copy.snoozeMinutes = 0;
        return copy;
    }

    /** Weekday bits (Sunday == first bit) of an alarm's repeat type */
    static int repeatDayBits(int alarmRepeatType) {
        // Masking with the seven weekday values drops every other bit of the repeat type; a result
        // of 0 means no weekday was chosen, which nextOccurrenceMillis treats as every day.
        return (AlarmRepeatTypeEnum.SUNDAY.getValue() | AlarmRepeatTypeEnum.MONDAY.getValue() |
                AlarmRepeatTypeEnum.TUESDAY.getValue() | AlarmRepeatTypeEnum.WEDNESDAY.getValue() |
                AlarmRepeatTypeEnum.THURSDAY.getValue() | AlarmRepeatTypeEnum.FRIDAY.getValue() |
                AlarmRepeatTypeEnum.SATURDAY.getValue()) & alarmRepeatType;
    }

    /** @return The millis of the next time the alarm would ring after {@code fromMillis},
     * or Long.MAX_VALUE if it is never */
    static long nextOccurrenceMillis(Location location, long fromMillis, AlarmBaseTime baseTime,
                                     boolean before, int minutes, int repeatTypes) {
        // Plain search: no holy-time skipping and no extra erev Yom Tov days.
        return nextOccurrenceMillis(location, fromMillis, baseTime, before, minutes, repeatTypes, false, false);
    }

    /** Looks from the day before {@code fromMillis} onwards for the first matching day, optionally skipping
     * times within Shabbos / Yom Tov and also ringing on erev Yom Tov.
     * @return The millis of the next time the alarm would ring after {@code fromMillis},
     * or Long.MAX_VALUE if it is never */
    static long nextOccurrenceMillis(Location location, long fromMillis, AlarmBaseTime baseTime,
                                     boolean before, int minutes, int repeatTypes, boolean skipHolyDays, boolean ringOnErevYomTov) {
        int repeats = repeatDayBits(repeatTypes);

        Calendar now = MyCalendar.getInstance();
        now.setTimeInMillis(fromMillis);
        TimeCalculator current = new TimeCalculator(location, now);

        long minAlarmTime = Long.MAX_VALUE;
        // A week plus margin is enough when every matching weekday is accepted; skipping or adding
        // erev days can move the answer much further, so the window widens to 60 days.
        int maxDays = !(skipHolyDays || ringOnErevYomTov) ? 8 : 60;
        int alarmDay = maxDays;
        // Starting at -1 lets yesterday's zman with an after offset count when it lands after
        // fromMillis (e.g. sunset plus eight hours past midnight). Once a time is found, at most
        // one more day is checked; if the first hit is on day 0, days 0 and 1 are checked and the
        // loop ends.
        for(int startDay = -1; startDay <= maxDays && startDay <= alarmDay + 1; ++startDay) {
            TimeCalculator timeCalculator = current.onDayOffset(startDay);
            int dow = timeCalculator.getDOW();
            // dow is used as a shift from the Sunday bit, so it must count from 0 on Sunday for
            // the bits to line up with repeatDayBits.
            boolean dayMatches = (repeats == 0) || ((AlarmRepeatTypeEnum.SUNDAY.getValue() << dow) & repeats) != 0;
            // With ringOnErevYomTov, an erev Yom Tov day is a candidate even when its weekday is
            // not selected.
            if(dayMatches || (ringOnErevYomTov && HolyTime.isErevYomTov(timeCalculator))) {

                // E.g. sunset at 19:42 with BEFORE and 2 minutes gives 19:40; the long multiplier
                // keeps large offsets from overflowing int.
                long time = timeCalculator.getZman(baseTime).getTimeInMillis() + (before ? -minutes : minutes) * 60_000L;
                // Strictly after fromMillis, so a time equal to the start is never returned again;
                // times inside Shabbos / Yom Tov are dropped when skipping.
                if (time > fromMillis && time < minAlarmTime && !(skipHolyDays && HolyTime.contains(location, time))) {
                    alarmDay = startDay;
                    minAlarmTime = time;
                }
            }
        }
        // Still Long.MAX_VALUE when no day in the window produced a usable time.
        return minAlarmTime;
    }

    /** Maps the way the alarm repeats onto the intent action the receiver will get */
    static String actionFor(int alarmRepeatType) {
        // The action is part of the PendingIntent's identity, so the same alarm number under "1"
        // and "2" gives two different intents; this is why save cancels the old instance before an
        // edit.
        return alarmRepeatType == AlarmRepeatTypeEnum.SINGLE.getValue() ? "1" : "2";
    }

    /** The action of the alarm exactly as it is scheduled right now: snoozed alarms ring on their
     * own action */
    static String actionFor(AlarmData alarm) {
        return alarm.snoozedFromMillis != 0 ? ACTION_SNOOZED_RING : actionFor(alarm.alarmRepeatType);
    }

    /**
     * PendingIntents are matched by request code (the alarm number) and intent action and
     * component, not extras, so cancel can rebuild the match without the JSON; FLAG_UPDATE_CURRENT
     * replaces the extras of an existing one.
     */
    private static PendingIntent alarmPendingIntent(Context context, AlarmData alarm, boolean withAlarm) {
        Intent intent = new Intent(actionFor(alarm));
        intent.setClass(context.getApplicationContext(), AlarmReceiver.class);
        if (withAlarm) {
            intent.putExtra("AlarmData", new Gson().toJson(alarm));
        }
        return PendingIntent.getBroadcast(context.getApplicationContext(), alarm.AlarmNum, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Cancel the snoozed and second rings of an alarm */
    public static void cancelSnooze(Context context, AlarmData alarm) {
        // The negated number plus any non-zero snoozedFromMillis make actionFor return
        // ACTION_SNOOZED_RING, matching the intent registered by snooze and scheduleSecondRing.
        AlarmData snoozeAlarm = alarm.clone();
        snoozeAlarm.AlarmNum = -Math.abs(alarm.AlarmNum);
        snoozeAlarm.snoozedFromMillis = 1;
        cancel(context, snoozeAlarm);
    }

    /** Cancel a scheduled alarm (as stored in this alarm data) */
    public static void cancel(Context context, AlarmData alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmPendingIntent(context, alarm, false);

        // Removing it from AlarmManager and also cancelling the PendingIntent itself leaves no
        // registered token under this number and action.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /** Cancels an alarm intent whose action is the alarm's repeat type, if one is still registered */
    static void cancelLegacy(Context context, AlarmData alarm) {
        // The action is the raw repeat-type number as text; FLAG_NO_CREATE returns null when no
        // such intent exists, so nothing new is created here.
        Intent legacyIntent = new Intent(String.valueOf(alarm.alarmRepeatType));
        PendingIntent legacyPendingIntent = PendingIntent.getBroadcast(context, alarm.AlarmNum, legacyIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (legacyPendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(legacyPendingIntent);
            legacyPendingIntent.cancel();
            Log.d(TAG, "Cancelled legacy alarm intent for #" + alarm.AlarmNum);
        }
    }

    /** Schedule the exact alarm, replacing any instance of it that may already be active
     * (the alarm data tells what the active instance is) */
    public static void schedule(Context context, AlarmData alarm) {
        context = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first removes an earlier instance with the same number and action even when
        // no new time follows.
        cancel(context, alarm);

        // Long.MAX_VALUE is what nextOccurrenceMillis returns when no day qualifies, so the alarm
        // stays only cancelled.
        if (alarm.alarmTimeMiliseconds == Long.MAX_VALUE) {//no future time to ring
            Log.d(TAG, "Alarm #" + alarm.AlarmNum + " has no day left to ring on (all Shabbos / Yom Tov)");
            return;
        }

        PendingIntent pendingIntent = alarmPendingIntent(context, alarm, true);
        long alarmTime = alarm.alarmTimeMiliseconds;

        // Below M, setExact; from M on, setAlarmClock registers an exact alarm shown to the system
        // with MainActivity as its show intent; on S and later without exact-alarm permission, an
        // inexact idle-allowed alarm is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                } else {
                    PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, showIntent), pendingIntent);
                }
            } catch (SecurityException e) {
                // A SecurityException from the exact path falls back to the same inexact alarm, so
                // the ring is still registered.
                Log.e(TAG, "Exact alarm not permitted, using inexact alarm", e);
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            }
        }

        Log.d(TAG, "Alarm set for " + alarm.getDescriptionText() + " (" + alarm.getAlarmText() + ")");
    }

    /**
     * Snoozes the alarm for {@code snoozeMinutes} minutes from now.
     *
     * @return The time the snoozed alarm should ring at, or 0 if it is not snoozed
     * (Shabbos / Yom Tov begins first)
     */
    static long snooze(Context context, AlarmData alarm, int snoozeMinutes) {
        long now = System.currentTimeMillis();
        boolean skipHolyDays = HolyTime.skipEnabled(context) && !alarm.ringOnHolyDays;
        // Snooze minutes become milliseconds in long arithmetic, e.g. 10 gives 600000.
        long ringMillis = snoozeRingMillis(DeviceLocation.getCurrentLocation(context), now, now + snoozeMinutes * 60 * 1000L, skipHolyDays);

        if (ringMillis == 0) {
            Log.d(TAG, "Not snoozed: Shabbos / Yom Tov begins first");
            return 0;
        }

        AlarmData snoozedAlarm = alarm.clone();
        //In case of multiple snoozes, the original time is kept
        if (snoozedAlarm.snoozedFromMillis == 0) {
            snoozedAlarm.snoozedFromMillis = alarm.alarmTimeMiliseconds;
        }
        // Stores the actual length after any shortening, rounded, never below 1; e.g. a 10-minute
        // snooze cut to 7 min 20 s stores 7.
        snoozedAlarm.snoozeMinutes = (int) Math.max(1, Math.round((ringMillis - now) / 60_000.0));
        snoozedAlarm.alarmTimeMiliseconds = ringMillis;
        // Negated number and SINGLE keep the snooze's intent separate from the main alarm's, under
        // the key cancelSnooze rebuilds.
        snoozedAlarm.AlarmNum = -Math.abs(alarm.AlarmNum);
        snoozedAlarm.alarmRepeatType = AlarmRepeatTypeEnum.SINGLE.getValue();
        snoozedAlarm.toggled = true;
        schedule(context, snoozedAlarm);
        return ringMillis;
    }

    /** Schedules the second ring of an alarm, {@code shabbosAgainMinutes} from now */
    static void scheduleSecondRing(Context context, AlarmData alarm) {
        AlarmData stirringAlarm = alarm.clone();
        // Like a snooze, the second ring keeps the time of the first ring it follows.
        stirringAlarm.snoozedFromMillis = alarm.snoozedFromMillis != 0 ? alarm.snoozedFromMillis : alarm.alarmTimeMiliseconds;
        stirringAlarm.snoozeMinutes = alarm.shabbosAgainMinutes;
        stirringAlarm.alarmTimeMiliseconds = System.currentTimeMillis() + alarm.shabbosAgainMinutes * 60L * 1000L;
        stirringAlarm.AlarmNum = -Math.abs(alarm.AlarmNum);
        stirringAlarm.alarmRepeatType = AlarmRepeatTypeEnum.SINGLE.getValue();
        stirringAlarm.toggled = true;
        // autoStop off and secondRing on mark this ring for the receiver; the number and action
        // match snoozes, so it replaces any pending snooze.
        stirringAlarm.autoStop = false;
        stirringAlarm.secondRing = true;
        schedule(context, stirringAlarm);
    }

    /** Schedules a test alarm in a few seconds, without setting up a stored alarm.
     * <p>
     * (The alarm is numbered Integer.MAX_VALUE so it does not clash with a real alarm.)
     *
     * @return The alarm time in milliseconds.
     */
    static long scheduleTest(Context context) {
        long alarmTime = System.currentTimeMillis() + TEST_DELAY_MILLIS;
        // The test alarm's own time is passed directly, bypassing calculateNextAlarmTime, and it
        // is never stored.
        AlarmData testAlarm = new AlarmData(AlarmData.TEST_ALARM_NUM, 0, true, 0, AlarmBeforeAfter.BEFORE,
                AlarmBaseTime.SUNRISE, alarmTime, AlarmRepeatTypeEnum.SINGLE.getValue(),
                context.getString(R.string.test_alarm_name),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        schedule(context, testAlarm);
        return alarmTime;
    }

    /**
     * A snoozed alarm rings {@link #SNOOZE_BEFORE_HOLY_MILLIS} millis before a skipped Shabbos /
     * Yom Tov, and not at all if there is no time for the snooze.
     *
     * @return The millis the snoozed alarm should ring at, or 0 if no snooze should be scheduled
     */
    static long snoozeRingMillis(Location location, long snoozeFromMillis, long wantedSnoozeTime, boolean skipHolyDays) {
        // The wanted time is kept when skipping is off, when it does not fall in holy time, or
        // when the snooze starts inside holy time already.
        if (!skipHolyDays || !HolyTime.contains(location, wantedSnoozeTime) || HolyTime.contains(location, snoozeFromMillis)) {
            return wantedSnoozeTime;//the alarm will not get skipped
        }

        // No holy start found between the two times also keeps the wanted time.
        Long holyStart = HolyTime.startBetween(location, snoozeFromMillis, wantedSnoozeTime);
        if (holyStart == null) {
            return wantedSnoozeTime;
        }

        // E.g. snoozing at 18:00 for 10 minutes with Shabbos starting 18:05 gives 18:04, four
        // minutes after the start, so it rings then; a start at 18:01:30 gives 18:00:30, only 30 s
        // away, so 0 is returned and no snooze is set.
        long ringTime = holyStart - SNOOZE_BEFORE_HOLY_MILLIS;

        return ringTime - snoozeFromMillis < SNOOZE_BEFORE_HOLY_MILLIS ? 0 : ringTime;
    }
}
