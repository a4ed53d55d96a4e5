/*
 * Keeps the in-memory list of alarms, loaded lazily from preferences and written back after every
 * change, and pairs each change with the matching AlarmScheduler call so stored and registered
 * alarms agree. Public entry points are synchronized on the class and call ensureLoaded first;
 * changes go through put or remove, then persist, which also bumps a LiveData counter and updates
 * the widget and health check. Ring times are recalculated with
 * AlarmScheduler.calculateNextAlarmTime rather than taken from the caller. refresh reloads from
 * storage, reconciles missed alarms with the clock, then resyncs reminders, DND periods and
 * before-Shabbos notifications.
 */
package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The single source of truth for the alarms: Everything that modifies an alarm goes through
 * this class, so the scheduled system alarms can not be left out of sync with the stored alarms.
 */
public final class AlarmStore {
    private static final String TAG = "AlarmStore";

    /** Until this many millis past its time, a missed "single time" alarm still rings,
     * instead of being switched off. */
    static final long MISSED_SINGLE_GRACE_MILLIS = 5 * 60 * 1000L;

    /** Pref recording that the legacy intents have been cancelled */
    private static final String LEGACY_ACTIONS_CANCELLED_PREF = "legacy_alarm_actions_cancelled";

    /**
     * Shared static state guarded by the class lock; loaded tells ensureLoaded whether the list
     * already reflects storage, and lastAlarmNum is the highest number handed out or seen.
     */
    private static final List<AlarmData> alarms = new ArrayList<>();
    private static int lastAlarmNum;
    private static boolean loaded;

    /** Incremented whenever the alarms change */
    private static final MutableLiveData<Integer> changes = new MutableLiveData<>(0);

    private AlarmStore() {
    }

    public static LiveData<Integer> changes() {
        return changes;
    }

    public static void notifyChanged() {
        // postValue allows calls from any thread; observers react to the change, not to the
        // counter's value.
        Integer current = changes.getValue();
        changes.postValue(current != null ? current + 1 : 1);
    }

    /** All the alarms, ordered by their time of the day, then by alarm number */
    public static synchronized List<AlarmData> all(Context context) {
        ensureLoaded(context);
        // Sorting a copy leaves the stored order, which persist writes, untouched.
        List<AlarmData> sorted = new ArrayList<>(alarms);
        Collections.sort(sorted, (a, b) -> {
            // minuteOfDay ignores the date, so an alarm tomorrow at 06:00 sorts before one today
            // at 22:00; equal minutes fall back to alarm number.
            int byMinutes = Integer.compare(minuteOfDay(a), minuteOfDay(b));
            return byMinutes != 0 ? byMinutes : Integer.compare(a.AlarmNum, b.AlarmNum);
        });
        return sorted;
    }

    /**
     * @return The enabled alarm ringing next, or null if no enabled alarm has a time to ring at
     */
    public static synchronized AlarmData next(Context context) {
        ensureLoaded(context);
        AlarmData next = null;
        for (AlarmData alarm : alarms) {
            // Long.MAX_VALUE marks an alarm with no day left to ring on, so it never counts as
            // next.
            if (alarm.toggled
                    && alarm.alarmTimeMiliseconds != Long.MAX_VALUE
                    && (next == null || alarm.alarmTimeMiliseconds < next.alarmTimeMiliseconds)) {
                next = alarm;
            }
        }
        return next;
    }

    /** Whether any alarm is enabled */
    public static synchronized boolean anyOn(Context context) {
        ensureLoaded(context);
        for (AlarmData alarm : alarms) {
            if (alarm.toggled) {
                return true;
            }
        }
        return false;
    }

    /** Saves a new or updated alarm and schedules it */
    public static synchronized AlarmData save(Context context, AlarmData alarm) {
        context = context.getApplicationContext();
        ensureLoaded(context);
        // -1 marks an unsaved alarm; it gets the next number, e.g. lastAlarmNum 4 gives 5.
        if (alarm.AlarmNum == -1) {
            alarm.AlarmNum = ++lastAlarmNum;
        }

        // The result is a clone, so the caller's object is never the stored one.
        AlarmData saved = AlarmScheduler.calculateNextAlarmTime(context, alarm);
        saved.toggled = true;//saved alarms are switched on
        AlarmData old = find(saved.AlarmNum);
        if (old != null) {//its intent's action follows the repeat type, which an edit may change
            AlarmScheduler.cancel(context, old);
        }
        put(saved);
        AlarmScheduler.schedule(context, saved);
        persist(context);
        return saved;
    }

    public static synchronized AlarmData setEnabled(Context context, AlarmData alarm, boolean enabled) {
        context = context.getApplicationContext();
        ensureLoaded(context);
        // The time is recalculated even when disabling, so the stored alarm carries a current
        // time.
        AlarmData updated = AlarmScheduler.calculateNextAlarmTime(context, alarm);
        updated.toggled = enabled;
        if (enabled) {
            AlarmScheduler.schedule(context, updated);
        } else {
            // Disabling removes both the main intent and any pending snooze or second ring.
            AlarmScheduler.cancel(context, updated);
            AlarmScheduler.cancelSnooze(context, updated);
        }
        put(updated);
        persist(context);
        return updated;
    }

    public static synchronized void delete(Context context, AlarmData alarm) {
        context = context.getApplicationContext();
        ensureLoaded(context);
        // Cancelling uses the alarm as passed in, so its number, repeat type and snooze state must
        // match the registered intent.
        AlarmScheduler.cancel(context, alarm);
        AlarmScheduler.cancelSnooze(context, alarm);
        remove(alarm.AlarmNum);
        persist(context);
    }

    /**
     * Restores a deleted alarm to its state at the deletion time:
     * the time to ring at is recalculated according to the current time and location.
     */
    public static synchronized void restore(Context context, AlarmData alarm) {
        context = context.getApplicationContext();
        ensureLoaded(context);
        AlarmData restored = AlarmScheduler.calculateNextAlarmTime(context, alarm);
        restored.toggled = alarm.toggled;
        put(restored);
        if (restored.toggled) {
            AlarmScheduler.schedule(context, restored);
        }
        persist(context);
    }

    /** Recalculates and reschedules all the alarms */
    public static synchronized void rescheduleAll(Context context) {
        context = context.getApplicationContext();
        ensureLoaded(context);
        // Iterates a snapshot while put replaces entries in the stored list.
        for (AlarmData alarm : new ArrayList<>(alarms)) {
            AlarmData updated = AlarmScheduler.calculateNextAlarmTime(context, alarm);
            updated.toggled = alarm.toggled;
            put(updated);
            if (updated.toggled) {
                AlarmScheduler.schedule(context, updated);
            }
        }
        persist(context);
        //and similarly reschedule the reminders, DND periods and the before Shabbos notifications
        Reminders.schedule(context);
        ShabbosDnd.sync(context);
        BeforeShabbos.sync(context);
    }

    /**
     * Called when an alarm rings: A "once" alarm is switched off, and repeating ones are
     * replaced with their next ring - recalculated from after the time it rang for.
     */
    static synchronized void onRang(Context context, AlarmData ranAlarm) {
        context = context.getApplicationContext();
        ensureLoaded(context);
        // A ring whose number is not stored, such as the negated number of a snooze or second
        // ring, leaves the store unchanged.
        AlarmData current = find(ranAlarm.AlarmNum);
        if (current == null) {
            return;
        }

        if (current.alarmRepeatType == AlarmRepeatTypeEnum.SINGLE.getValue()) {
            // The intent has already fired, so switching it off needs no cancel.
            current.toggled = false;
        } else {
            // At least one second past the time it rang for, so the same occurrence is not found
            // again when it fires early; e.g. rung for 06:00:00 at 05:59:59.5, the search starts
            // at 06:00:01.
            long after = Math.max(System.currentTimeMillis(), ranAlarm.alarmTimeMiliseconds + 1000);
            AlarmData next = AlarmScheduler.calculateNextAlarmTime(context, current, after);
            next.toggled = current.toggled;
            put(next);
            if (next.toggled) {
                AlarmScheduler.schedule(context, next);
            }
        }

        persist(context);
    }

    /**
     * Keeps the alarms consistent with the current time: missed single alarms are switched off
     * (or rung shortly if only just missed), missed repeating ones are recalculated,
     * and legacy alarm intents are cancelled once.
     */
    public static synchronized void refresh(Context context) {
        refresh(context, true);
    }

    /** @param reportMissed whether missed and not-registered alarms are reported */
    public static synchronized void refresh(Context context, boolean reportMissed) {
        context = context.getApplicationContext();
        // Clearing the flag forces the list to be read again from preferences, dropping in-memory
        // state.
        loaded = false;//re-read the stored alarms
        ensureLoaded(context);
        if (reportMissed) {
            checkRegistered(context);
        }

        // A one-time pass guarded by a preference, run before any alarm is scheduled below.
        boolean legacyCancelled = MyPreferenceManager.loadBoolean(context, LEGACY_ACTIONS_CANCELLED_PREF, false);
        if (!legacyCancelled) {
            for (AlarmData alarm : alarms) {
                AlarmScheduler.cancelLegacy(context, alarm);
            }
            MyPreferenceManager.save(context, LEGACY_ACTIONS_CANCELLED_PREF, true);
        }

        long now = System.currentTimeMillis();
        for (int i = 0; i < alarms.size(); i++) {
            AlarmData alarm = alarms.get(i);
            if (alarm.toggled) {
                if (alarm.alarmRepeatType == AlarmRepeatTypeEnum.SINGLE.getValue()) {
                    // Only a time already reached counts as missed; future single alarms are just
                    // registered again.
                    if (alarm.alarmTimeMiliseconds <= now) {
                        long rangAt = alarm.alarmTimeMiliseconds;
                        boolean missedButRinging = now - rangAt <= MISSED_SINGLE_GRACE_MILLIS;
                        if (reportMissed && AlarmHistory.lateness(now, rangAt)) {
                            AlarmHistory.notRung(context, alarm, rangAt, now, missedButRinging);
                        }
                        if (missedButRinging) {
                            alarm.alarmTimeMiliseconds = now + 3 * 1000;
                        } else {
                            alarm.toggled = false;
                            Log.d(TAG, "Missed single alarm switched off: " + alarm);
                        }
                    }
                } else {
                    // Repeating alarms are always recalculated from now; a past time is reported
                    // first, unless it is Long.MAX_VALUE.
                    long rangAt = alarm.alarmTimeMiliseconds;
                    if (reportMissed && rangAt != Long.MAX_VALUE && AlarmHistory.lateness(now, rangAt)) {
                        AlarmHistory.notRung(context, alarm, rangAt, now, false);
                    }

                    AlarmData updated = AlarmScheduler.calculateNextAlarmTime(context, alarm, now);
                    updated.toggled = true;
                    // Replaced in place at index i, and alarm is pointed at the new object so the
                    // scheduling below uses it.
                    alarms.set(i, updated);
                    alarm = updated;
                }
            }
            // Every alarm is registered or cancelled, so a single alarm just switched off loses
            // any pending intent.
            if (alarm.toggled) {
                AlarmScheduler.schedule(context, alarm);
            } else {
                AlarmScheduler.cancel(context, alarm);
            }
        }

        persist(context);
        Reminders.schedule(context);
        ShabbosDnd.sync(context);
        BeforeShabbos.sync(context);
    }

    /**
     * Reports the next enabled alarm if the system's next alarm clock is later than it,
     * i.e. the alarm is not registered with the {@link AlarmManager}.
     */
    private static void checkRegistered(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Without exact-alarm permission alarms go through setAndAllowWhileIdle and never appear
        // as the next alarm clock, so there is nothing to compare.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {//alarms are then scheduled with setAndAllowWhileIdle and are not in nextAlarmClock
            return;
        }

        long now = System.currentTimeMillis();
        AlarmData next = null;
        for (AlarmData alarm : alarms) {
            // Alarms within 5 seconds are skipped, as they may be firing already.
            if (alarm.toggled
                    && alarm.alarmTimeMiliseconds > now + 5000//not about to ring
                    && alarm.alarmTimeMiliseconds != Long.MAX_VALUE
                    && (next == null || alarm.alarmTimeMiliseconds < next.alarmTimeMiliseconds)) {
                next = alarm;
            }
        }
        if (next == null) {
            return;
        }

        AlarmManager.AlarmClockInfo system = alarmManager.getNextAlarmClock();
        // A missing system alarm clock, or one more than a second later than the stored next
        // alarm, means it is not registered; it is reported through AlarmHistory.registeredAgain.
        if (system == null || system.getTriggerTime() > next.alarmTimeMiliseconds + 1000) {
            Log.w(TAG, "Next alarm was not registered with the system: " + next);
            AlarmHistory.registeredAgain(context, next);
        }
    }

    private static AlarmData find(int alarmNum) {
        for (AlarmData alarm : alarms) {
            if (alarm.AlarmNum == alarmNum) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Replacing by number keeps list position; only a new alarm raises lastAlarmNum, so numbers
     * read from storage are never handed out again.
     */
    private static void put(AlarmData alarm) {
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).AlarmNum == alarm.AlarmNum) {
                alarms.set(i, alarm);
                return;
            }
        }
        alarms.add(alarm);
        lastAlarmNum = Math.max(lastAlarmNum, alarm.AlarmNum);
    }

    private static void remove(int alarmNum) {
        AlarmData alarm = find(alarmNum);
        if (alarm != null) {
            alarms.remove(alarm);
        }
    }

    private static void persist(Context context) {
        // The number counter, the count and the list are all written so ensureLoaded can rebuild
        // the same state.
        MyPreferenceManager.save(context, context.getString(R.string.currAlarmNum), lastAlarmNum);
        MyPreferenceManager.save(context, context.getString(R.string.numOfAlarms), alarms.size());
        MyPreferenceManager.saveAlarmDataArrayList(context, context.getString(R.string.alarmXML), new ArrayList<>(alarms));
        notifyChanged();
        ZmanimWidget.updateAll(context);
        HealthWatch.check(context);
    }

    private static void ensureLoaded(Context context) {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so an empty or missing store still counts as loaded with
        // an empty list.
        loaded = true;
        alarms.clear();

        context = context.getApplicationContext();
        lastAlarmNum = MyPreferenceManager.loadInt(context, context.getString(R.string.currAlarmNum), 0);
        int count = MyPreferenceManager.loadInt(context, context.getString(R.string.numOfAlarms), 0);
        if (count <= 0) {
            return;
        }

        String json = MyPreferenceManager.loadString(context, context.getString(R.string.alarmXML), "");
        if (json == null || json.isEmpty()) {
            return;
        }
        // StoredData.readList applies validAlarm as a filter; put then merges entries by number,
        // later ones replacing earlier ones.
        List<AlarmData> stored = StoredData.readList(context, "alarm", json, AlarmData.class, StoredData::validAlarm);
        for (AlarmData alarm : stored) {
            put(alarm);
        }
    }

    /** Minutes-of-day used to order the alarms */
    private static int minuteOfDay(AlarmData alarm) {
        // Uses the default Calendar's time zone to take the hour and minute of the ring time.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.alarmTimeMiliseconds);
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }
}
