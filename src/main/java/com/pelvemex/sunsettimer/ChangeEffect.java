package com.pelvemex.sunsettimer;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * What changing the place, the shitos or the skipping of holy days does to the alarms and to
 * today's zmanim.<p>
 *
 * Both sides are compared in each place's own wall time.
 */
final class ChangeEffect {

    private static final long DAY_MILLIS = 86400000L;

    /** The settings that can move the alarms. */
    static boolean movesAlarms(String pref) {
        return Shitos.isPref(pref) || "skip_holy_days".equals(pref) || "location".equals(pref);
    }

    final TimeZone zoneBefore;

    final TimeZone zoneAfter;

    /** Alarms that are on. */
    final int alarmsOn;

    /** Of those, the ones that ring at another time now. */
    final int alarmsMoved;

    /** And the most they moved by within a day, rounded to the nearest minute. */
    final int maxShiftMinutes;

    /** The zman with the biggest change, null when no zman moves by a minute or more. */
    final String zmanLabel;

    final long zmanBefore;

    final long zmanAfter;

    /** One setting about to be saved. */
    static ChangeEffect ofSaving(Context context, String pref, Object value) {
        Map<String, Object> after = new HashMap<>();
        after.put(pref, value);
        // Only the saved setting differs, and everything else is read from the current settings.
        return between(context, null, after);
    }

    /**
     * What moving from one set of settings to another does. A null {@code before} means the current
     * settings.
     */
    static ChangeEffect between(Context context, Map<String, ?> before, Map<String, ?> after) {
        Location place1 = location(context, before);
        Location place2 = location(context, after);
        boolean skip1 = skip(context, before);
        boolean skip2 = skip(context, after);
        long now = System.currentTimeMillis();

        int alarmsOn = 0;
        int alarmsMoved = 0;
        long maxShift = 0;
        for (AlarmData alarm : AlarmStore.all(context)) {
            if (!alarm.toggled) {
                continue;
            }
            alarmsOn++;
            // Both sides are computed from the same now, so only the settings differ.
            long fired1 = next(place1, alarm, now, skip1);
            long fired2 = next(place2, alarm, now, skip2);

            // compare wall times; an alarm that never rings has no wall time to compare.
            long shift;
            if (fired1 == Long.MAX_VALUE || fired2 == Long.MAX_VALUE) {
                // If only one side never rings, the difference is huge and the alarm counts as
                // moved. If both never ring, it is 0 and the alarm does not.
                shift = Math.abs(fired1 - fired2);
            } else {
                shift = Math.abs(wall(fired1, place1) - wall(fired2, place2));
            }
            // under a minute is not a move
            if (shift < 60000L) {
                continue;
            }
            alarmsMoved++;

            // only the shift within a day counts, whichever way round is shorter
            if (fired1 != Long.MAX_VALUE && fired2 != Long.MAX_VALUE) {
                // For example, a shift of 23h30 gives 30 minutes. An exact whole-day shift gives
                // 0, so the alarm still counts as moved but adds no minutes.
                long fraction = shift % DAY_MILLIS;
                fraction = Math.min(fraction, DAY_MILLIS - fraction);
                if (fraction >= 60000L) {
                    maxShift = Math.max(maxShift, fraction);
                }
            }
        }

        DayZmanim today1 = DayZmanim.forDay(context, place1, MyCalendar.today(place1.getTimeZoneObject()), now);
        DayZmanim today2 = DayZmanim.forDay(context, place2, MyCalendar.today(place2.getTimeZoneObject()), now);
        DayZmanim.Zman biggest1 = null;
        DayZmanim.Zman biggest2 = null;
        // Starting just under a minute means only shifts of one minute or more are picked.
        long biggestShift = 59999L;
        for (DayZmanim.Zman zman1 : today1.zmanim) {
            for (DayZmanim.Zman zman2 : today2.zmanim) {
                // A zman is compared only with the one with the same key and label on the other
                // side.
                if (!zman1.key.equals(zman2.key) || !zman1.label.equals(zman2.label)) {
                    continue;
                }
                long shift = Math.abs(wall(zman1.millis, place1) - wall(zman2.millis, place2));
                // Strictly greater, so the first of equal shifts is kept.
                if (shift > biggestShift) {
                    biggestShift = shift;
                    biggest1 = zman1;
                    biggest2 = zman2;
                }
            }
        }

        return new ChangeEffect(alarmsOn, alarmsMoved,
                // rounded to the nearest minute
                (int) ((maxShift + 30000L) / 60000L),
                biggest1 == null ? null : biggest1.label,
                biggest1 == null ? 0 : biggest1.millis, biggest2 == null ? 0 : biggest2.millis,
                place1.getTimeZoneObject(), place2.getTimeZoneObject());
    }

    private ChangeEffect(int alarmsOn, int alarmsMoved, int maxShiftMinutes, String zmanLabel,
                         long zmanBefore, long zmanAfter, TimeZone zoneBefore, TimeZone zoneAfter) {
        this.zoneBefore = zoneBefore;
        this.zoneAfter = zoneAfter;
        this.alarmsOn = alarmsOn;
        this.alarmsMoved = alarmsMoved;
        this.maxShiftMinutes = maxShiftMinutes;
        this.zmanLabel = zmanLabel;
        this.zmanBefore = zmanBefore;
        this.zmanAfter = zmanAfter;
    }

    /** The next moment the alarm rings, or MAX_VALUE. */
    private static long next(Location place, AlarmData alarm, long now, boolean skip) {
        return AlarmScheduler.nextOccurrenceMillis(place, now,
                alarm.baseTime,
                alarm.before_after == AlarmBeforeAfter.BEFORE,
                alarm.hourOffset * 60 + alarm.minuteOffset,
                alarm.alarmRepeatType, skip && !alarm.ringOnHolyDays,
                alarm.ringsOnErevYomTov());
    }

    /** The wall time of a moment in the place's time zone. */
    private static long wall(long utc, Location place) {
        // getOffset includes daylight saving time at that moment.
        return utc + place.getTimeZoneObject().getOffset(utc);
    }

    private static Location location(Context context, Map<String, ?> settings) {
        Location place = settings != null && settings.containsKey("location")
                ? DeviceLocation.place(context, String.valueOf(settings.get("location")))
                : DeviceLocation.getCurrentLocation(context);
        // Shitos come from the given settings, presumably with the saved ones filling the gaps.
        return place.setShitos(Shitos.load(context, settings));
    }

    private static boolean skip(Context context, Map<String, ?> settings) {
        if (settings != null && settings.containsKey("skip_holy_days")) {
            Object value = settings.get("skip_holy_days");
            // A null value counts as skipping on.
            return value == null || Boolean.parseBoolean(value.toString());
        }
        return HolyTime.skipEnabled(context);
    }

    /** Moves neither an alarm nor a zman. */
    boolean isNothing() {
        return alarmsMoved == 0 && zmanLabel == null;
    }

    /** A description of the change for the user. */
    String describe(Context context) {
        if (isNothing()) {
            return context.getString(R.string.change_nothing_moves);
        }
        StringBuilder out = new StringBuilder();
        if (alarmsMoved > 0) {
            // with a shift within the day, say by how much
            out.append(maxShiftMinutes > 0 ? context.getResources().getQuantityString(
                            R.plurals.change_alarms_moved, alarmsMoved, alarmsMoved,
                            AlarmText.duration(context, maxShiftMinutes))
                    : context.getResources().getQuantityString(
                            R.plurals.change_alarms_changed, alarmsMoved, alarmsMoved));
        } else if (alarmsOn > 0) {
            out.append(context.getString(R.string.change_no_alarm_moves));
        }
        if (zmanLabel != null) {
            if (out.length() > 0) {
                out.append(' ');
            }
            // each time in its own place's zone
            out.append(context.getString(R.string.change_zman_moves, zmanLabel,
                    AlarmText.timeWithAmPm(context, zmanAfter, zoneAfter),
                    AlarmText.timeWithAmPm(context, zmanBefore, zoneBefore)));
        }
        return out.toString();
    }
}
