/*
 * Builds the user-visible strings for alarms from AlarmData fields, string resources and the
 * device's default locale and time zone. Clock times follow the Context's 12- or 24-hour setting.
 * Relative days compare calendar dates through fixed day numbers rather than elapsed hours. Repeat
 * texts decode a weekday bitmask whose bit 0 is Sunday. The notification methods combine these
 * pieces: the title falls back from test name to alarm name to rule, and the body branches on
 * auto-stop, snooze or plain ring.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The localized texts of alarms: times, days, durations and rules. */
public final class AlarmText {

    /**
     * The low seven bits, one per weekday from Sunday at bit 0; a mask equal to this means every
     * day.
     */
    private static final int ALL_DAYS = 0x7F;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AlarmText() { }

    /** The clock time without its am/pm marker, in the device's zone. */
    public static String time(Context context, long millis) {
        return format(DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm", millis,
                TimeZone.getDefault());
    }

    /** The am/pm marker, or "" on a 24-hour clock. */
    public static String amPm(Context context, long millis) {
        return DateFormat.is24HourFormat(context) ? ""
                : format("a", millis, TimeZone.getDefault());
    }

    public static String timeWithAmPm(Context context, long millis) {
        return timeWithAmPm(context, millis, TimeZone.getDefault());
    }

    static String timeWithAmPm(Context context, long millis, TimeZone zone) {
        return format(DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a", millis, zone);
    }

    private static String format(String pattern, long millis, TimeZone zone) {
        // A new formatter per call: SimpleDateFormat holds mutable state, and these static methods
        // share none.
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.getDefault());
        fmt.setTimeZone(zone);
        return fmt.format(millis);
    }

    /** "Today", "Tomorrow", a weekday within the week ahead, or else a short date. */
    public static String day(Context context, long millis, long now) {
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        // Counts calendar dates, not 24-hour spans: 23:30 today to 00:10 tomorrow is 1. A negative
        // count, a past time, and 7 or more fall through to the short date.
        int days = daysBetween(today, when);
        if (days == 0) return context.getString(R.string.day_today);
        if (days == 1) return context.getString(R.string.day_tomorrow);
        if (days > 1 && days < 7) return AnniversaryText.weekday(when);
        Locale locale = Locale.getDefault();
        // getBestDateTimePattern arranges the weekday, month and day skeleton in the locale's own
        // order.
        return format(DateFormat.getBestDateTimePattern(locale, "EEEMMMd"), millis,
                TimeZone.getDefault());
    }

    /** Calendar days from {@code from}'s date to {@code to}'s, each read in its own zone. */
    static int daysBetween(Calendar from, Calendar to) {
        return fixedDay(to) - fixedDay(from);
    }

    private static int fixedDay(Calendar c) {
        return HebDateTime.gregorianToFixed(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /** "in 2 h 5 min": the time left, rounded up to whole minutes. */
    public static String countdown(Context context, long target, long now) {
        long left = target - now;
        // Rounds up: 61 s left gives (61000 + 59999) / 60000 = 2 min, exactly 60 s gives 1, and
        // anything under a minute, past targets included, gives 0, which duration shows as less
        // than a minute.
        int minutes = left < 60_000L ? 0 : (int) ((left + 59_999L) / 60_000L);
        return context.getString(R.string.in_duration, duration(context, minutes));
    }

    static String duration(Context context, int minutes) {
        // Uses the largest units: 45 gives min, 120 gives 2 h, 125 gives 2 h 5 min, 1500 gives 1 d
        // 1 h. Past a day leftover minutes are dropped, so 1441 reads 1 d.
        if (minutes <= 0) return context.getString(R.string.duration_less_than_min);
        if (minutes < 60) return context.getString(R.string.duration_min, minutes);
        if (minutes < 1440) {
            return minutes % 60 == 0 ? context.getString(R.string.duration_h, minutes / 60)
                    : context.getString(R.string.duration_h_min, minutes / 60, minutes % 60);
        }
        int hours = minutes % 1440 / 60;
        return hours == 0 ? context.getString(R.string.duration_d, minutes / 1440)
                : context.getString(R.string.duration_d_h, minutes / 1440, hours);
    }

    static String seconds(Context context, int seconds) {
        // 45 gives 45 sec, 120 gives 2 min, 90 gives 1 min 30 sec.
        if (seconds < 60) return context.getString(R.string.duration_sec, seconds);
        if (seconds % 60 == 0) return context.getString(R.string.duration_min, seconds / 60);
        return context.getString(R.string.duration_min_sec, seconds / 60, seconds % 60);
    }

    /** The zman's name; R.array.zman_names is in AlarmBaseTime order. */
    static String zmanName(Context context, AlarmBaseTime baseTime) {
        // Indexed by ordinal, so reordering AlarmBaseTime or the array changes every name, and an
        // array shorter than the enum throws.
        return context.getResources().getStringArray(R.array.zman_names)[baseTime.ordinal()];
    }

    /** "at sunrise", "10 min before sunrise" or "1 h after sunset". */
    public static String rule(Context context, AlarmData alarm) {
        return rule(context, alarm.getOffsetMinutes(), alarm.baseTime);
    }

    private static String rule(Context context, int offsetMinutes, AlarmBaseTime baseTime) {
        String zman = zmanName(context, baseTime);
        // A negative offset reads as before and a positive one as after, each with its absolute
        // value: -10 gives 10 min before.
        if (offsetMinutes == 0) return context.getString(R.string.rule_at, zman);
        return context.getString(offsetMinutes < 0 ? R.string.rule_before : R.string.rule_after,
                duration(context, Math.abs(offsetMinutes)), zman);
    }

    /** "Once", "Every day" or "Every Sun, Fri". */
    public static String repeat(Context context, int repeatType) {
        int bits = dayBits(repeatType);
        if (bits == 0) return context.getString(R.string.repeat_once);
        if (bits == ALL_DAYS) return context.getString(R.string.repeat_every_day);
        String[] names = weekdayNames("EEE");
        List<String> chosen = new ArrayList<>();
        // Bit i picks names[i]: bits 33, binary 100001, give Sun and Fri.
        for (int i = 0; i < 7; i++) if ((bits & (1 << i)) != 0) chosen.add(names[i]);
        return context.getString(R.string.repeat_every, TextUtils.join(", ", chosen));
    }

    /** Weekday bits of a repeat type: bit i is weekday i, Sunday = 0; none for a single alarm. */
    public static int dayBits(int repeatType) {
        // The DAILY flag wins over any day bits; otherwise the value from
        // AlarmScheduler.repeatDayBits is shifted down two places, the reverse of the shift in
        // repeatTypeForDays.
        if ((repeatType & AlarmRepeatTypeEnum.DAILY.getValue()) != 0) return ALL_DAYS;
        return AlarmScheduler.repeatDayBits(repeatType) >> 2;
    }

    /** The repeat type for weekday bits (Sunday = bit 0); no days is a single alarm. */
    static int repeatTypeForDays(int dayBits) {
        // No days is SINGLE and all seven is DAILY; any other set moves up two bits, so Sun and
        // Fri, 33, become 132.
        if (dayBits == 0) return AlarmRepeatTypeEnum.SINGLE.getValue();
        if (dayBits == ALL_DAYS) return AlarmRepeatTypeEnum.DAILY.getValue();
        return dayBits << 2;
    }

    /** Narrow weekday names, Sunday first. */
    public static String[] dayLetters(Context context) {
        return weekdayNames("EEEEE");
    }

    private static String[] weekdayNames(String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.getDefault());
        Calendar c = Calendar.getInstance();
        String[] names = new String[7];
        for (int i = 0; i < 7; i++) {
            // Calendar.SUNDAY + i walks Sunday to Saturday whatever the locale's first weekday, so
            // index 0 is always Sunday.
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + i);
            names[i] = fmt.format(c.getTime());
        }
        return names;
    }

    /** The test alarm's name, else the alarm's own name, else its rule. */
    static String notificationTitle(Context context, AlarmData alarm) {
        if (alarm.isTest()) return context.getString(R.string.test_alarm_name);
        // A blank or space-only name falls through to the rule; a name is shown trimmed.
        if (alarm.alarmName != null && !alarm.alarmName.trim().isEmpty()) return alarm.alarmName.trim();
        return rule(context, alarm);
    }

    /**
     * The ringing notification's text. After a snooze, {@code showActual} gives the offset from
     * the zman including the delay.
     */
    static String notificationText(Context context, AlarmData alarm, boolean showActual) {
        // Auto-stop alarms are checked first, so their text wins even when snoozed.
        if (alarm.autoStop) {
            return context.getString(alarm.secondRing ? R.string.notif_shabbos_second_ring
                    : R.string.notif_shabbos_alarm, seconds(context, alarm.shabbosRingSeconds()));
        }
        // A nonzero snoozedFromMillis marks a snoozed ring.
        if (alarm.snoozedFromMillis != 0) {
            return showActual
                    ? context.getString(R.string.notif_snoozed_now,
                            rule(context, alarm.actualOffsetMinutes(), alarm.baseTime))
                    : context.getString(R.string.notif_snoozed, rule(context, alarm));
        }
        return timeWithAmPm(context, alarm.alarmTimeMiliseconds) + " · " + rule(context, alarm);
    }
}
