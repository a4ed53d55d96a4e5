package com.pelvemex.sunsettimer;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What each alarm actually did: rang, rang late, was snoozed, dismissed, left unanswered, or
 * never rang at all.
 *
 * <p>Kept as a JSON list in the preferences, holding at most {@link #MAX} entries, oldest
 * dropped first.</p>
 */
public final class AlarmHistory {
    /**
     * PREF_SEEN holds wall-clock milliseconds as a string.
     */
    static final String PREF = "alarm_history";
    static final String PREF_SEEN = "alarm_history_seen";
    static final int MAX = 100;

    /** How late a sounding has to be before it counts as late. */
    static final long LATE_MILLIS = 60 * 1000;

    private static final String TAG = "AlarmHistory";

    /** What happened. */
    public enum Kind {
        /**
         * Gson stores these by name. A renamed or removed constant loads back as a null kind, and
         * load() then drops those entries.
         */
        RANG, LATE, SNOOZED, DISMISSED, UNANSWERED, NOT_RUNG, REGISTERED_AGAIN, CRASH, STOPPED_BY_ITSELF;

        /**
         * Only these two count as problems for unseenProblems(); CRASH does not.
         */
        boolean isProblem() {
            return this == LATE || this == NOT_RUNG;
        }
    }

    /** Why a late or missed ring did not happen when it was due. */
    public enum Reason {
        PHONE_OFF, NOT_WOKEN
    }

    private AlarmHistory() {
    }

    // ---- What was seen --------------------------------------------------------------------

    /** The alarm sounded. Late exactly when it sounded more than a minute after it was due. */
    static void rang(Context context, AlarmData alarm, long now) {
        Entry entry = about(context, alarm, lateness(now, alarm.alarmTimeMiliseconds) ? Kind.LATE : Kind.RANG, now);
        entry.due = alarm.alarmTimeMiliseconds;
        if (entry.kind == Kind.LATE) {
            // entry.due must be set first, because minutesLate() reads it.
            entry.minutes = (int) entry.minutesLate();
            entry.reason = reason(entry.due, bootMillis(now));
        }
        add(context, entry);
    }

    static void snoozed(Context context, AlarmData alarm, int minutes) {
        Entry entry = about(context, alarm, Kind.SNOOZED, System.currentTimeMillis());
        entry.minutes = minutes;
        add(context, entry);
    }

    /** The alarm was turned off. */
    static void dismissed(Context context, AlarmData alarm) {
        add(context, about(context, alarm, Kind.DISMISSED, System.currentTimeMillis()));
    }

    /** Nobody turned the alarm off. */
    static void unanswered(Context context, AlarmData alarm) {
        add(context, about(context, alarm, Kind.UNANSWERED, System.currentTimeMillis()));
    }

    /** The ring reached {@code shabbosRingSeconds} and stopped by itself. */
    static void stoppedByItself(Context context, AlarmData alarm) {
        Entry entry = about(context, alarm, Kind.STOPPED_BY_ITSELF, System.currentTimeMillis());
        entry.seconds = alarm.shabbosRingSeconds();
        add(context, entry);
    }

    /**
     * An alarm that did not ring when it was due: recorded as late when it rings now, otherwise
     * as not rung.
     */
    static void notRung(Context context, AlarmData alarm, long due, long now, boolean ring) {
        // Here the ring flag, not lateness(), decides the kind, and the minutes and reason are
        // recorded either way.
        Entry entry = about(context, alarm, ring ? Kind.LATE : Kind.NOT_RUNG, now);
        entry.due = due;
        entry.minutes = (int) entry.minutesLate();
        entry.reason = reason(due, bootMillis(now));
        add(context, entry);
    }

    /** The next alarm was registered again. */
    static void registeredAgain(Context context, AlarmData alarm) {
        Entry entry = about(context, alarm, Kind.REGISTERED_AGAIN, System.currentTimeMillis());
        entry.due = alarm.alarmTimeMiliseconds;
        add(context, entry);
    }

    /** The app crashed at this time. */
    static void crashed(Context context, long at) {
        add(context, new Entry(Kind.CRASH, at));
    }

    // ---- Deducing ---------------------------------------------------------------------------

    /** Sounding more than {@link #LATE_MILLIS} after it was due. */
    static boolean lateness(long now, long due) {
        // A due of 0 or less is treated as unknown and is never late. For a due time of 07:00:00,
        // a ring at 07:01:00 is not late, and one at 07:01:01 is.
        return due > 0 && now - due > LATE_MILLIS;
    }

    static Reason reason(long due, long bootMillis) {
        // A boot after the due time means the phone was off then. For example, due at 07:00 and
        // booted at 07:10 gives PHONE_OFF.
        return bootMillis > due ? Reason.PHONE_OFF : Reason.NOT_WOKEN;
    }

    /** The wall-clock time the phone last started. */
    private static long bootMillis(long now) {
        // elapsedRealtime counts from boot, sleep included, so a change to the wall clock since
        // boot shifts this result.
        return now - SystemClock.elapsedRealtime();
    }

    // ---- The log ----------------------------------------------------------------------------

    private static Entry about(Context context, AlarmData alarm, Kind kind, long now) {
        Entry entry = new Entry(kind, now);
        entry.alarmNum = alarm.AlarmNum;
        entry.test = alarm.isTest();
        entry.title = alarm.isTest()
                ? context.getString(R.string.test_alarm_name)
                : AlarmText.notificationTitle(context, alarm);
        return entry;
    }

    /**
     * Synchronized with load and clear, so two adds in this process cannot lose each other's
     * entry. Entries are appended, so index 0 is always the oldest.
     */
    private static synchronized void add(Context context, Entry entry) {
        List<Entry> entries = load(context);
        entries.add(entry);
        while (entries.size() > MAX) {
            entries.remove(0);
        }
        MyPreferenceManager.save(context, PREF, new Gson().toJson(entries));
        Log.d(TAG, entry.kind + " " + entry.title
                + (entry.minutes != 0 ? " (" + entry.minutes + " min)" : ""));
    }

    /** Entries without a kind are dropped, and an unreadable log starts over empty. */
    static synchronized List<Entry> load(Context context) {
        String json = MyPreferenceManager.loadString(context, PREF, "");
        // A missing or empty log is an empty list.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<Entry> loaded = new Gson().fromJson(json, new TypeToken<ArrayList<Entry>>() {
            }.getType());
            List<Entry> entries = new ArrayList<>();
            // Gson returns null for JSON that is literally "null".
            if (loaded == null) {
                return entries;
            }
            for (Entry entry : loaded) {
                if (entry != null && entry.kind != null) {
                    entries.add(entry);
                }
            }
            return entries;
        } catch (RuntimeException e) {
            // The bad string stays stored until the next add() overwrites it with the new list.
            Log.e(TAG, "Could not read the alarm history; starting a new one", e);
            return new ArrayList<>();
        }
    }

    /** Newest first: it is what opens the screen, and what somebody reads. */
    static List<Entry> newestFirst(Context context) {
        List<Entry> entries = load(context);
        // Reversing in place is fine because load() always returns a fresh list.
        Collections.reverse(entries);
        return entries;
    }

    static synchronized void clear(Context context) {
        MyPreferenceManager.delete(context, PREF);
    }

    // ---- The check -----------------------------------------------------------------------

    /** The problems, other than test alarms, recorded since the user last looked at the log. */
    static List<Entry> unseenProblems(Context context) {
        return problemsAfter(load(context), seen(context));
    }

    static List<Entry> problemsAfter(List<Entry> entries, long seen) {
        List<Entry> unseen = new ArrayList<>();
        for (Entry entry : entries) {
            // Strictly after: a problem stamped at the exact seen moment counts as seen. Test
            // alarms never count.
            if (entry.at > seen && entry.kind.isProblem() && !entry.test) {
                unseen.add(entry);
            }
        }
        return unseen;
    }

    private static long seen(Context context) {
        try {
            return Long.parseLong(MyPreferenceManager.loadString(context, PREF_SEEN, "0"));
        } catch (NumberFormatException e) {
            // An unreadable mark counts as never seen, so every problem shows as unseen.
            return 0;
        }
    }

    static void markSeen(Context context) {
        MyPreferenceManager.save(context, PREF_SEEN, String.valueOf(System.currentTimeMillis()));
    }

    /** One thing that happened to one alarm, stamped at the moment it was seen. */
    public static final class Entry {
        public Kind kind;
        public long at;
        public int alarmNum;
        public String title;
        public boolean test;

        /** The minutes a late record is late by; the minutes asked for, for a snooze. */
        public int minutes;
        /** The moment the alarm was due, for records that have one. */
        public long due;
        /** Why it was not heard when it was due. */
        public Reason reason;
        /** For a stopped-by-itself record: the length of ring it had. */
        public int seconds;

        /**
         * No-argument constructor for Gson.
         */
        Entry() {
        }

        Entry(Kind kind, long at) {
            this.kind = kind;
            this.at = at;
        }

        long minutesLate() {
            // Integer division floors, so due at 07:00 and at 07:05:59 gives 5. An early stamp
            // clamps to 0.
            return Math.max(0, (at - due) / 60000);
        }
    }
}
