package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.Instant;
import java.util.Calendar;

/** The next ring of an alarm: repeat days, offsets, skipped Shabbos and Yom Tov, erev Yom Tov, snooze. */
public class AlarmSchedulerTest {
    private static final Location JERUSALEM = new Location("jerusalem", 31.7683, 35.2137, "Asia/Jerusalem");
    private static final Location NEW_YORK = new Location("new_york", 40.7128, -74.0060, "America/New_York");
    private static final long MINUTE = 60_000L;
    private static final int SINGLE = AlarmRepeatTypeEnum.SINGLE.getValue();
    private static final int DAILY = AlarmRepeatTypeEnum.DAILY.getValue();
    private static final int FRIDAY = AlarmRepeatTypeEnum.FRIDAY.getValue();
    private static final int SATURDAY = AlarmRepeatTypeEnum.SATURDAY.getValue();

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    private static long next(Location place, String from, AlarmBaseTime base, int minutes, int repeat,
                             boolean skip, boolean erev) {
        return AlarmScheduler.nextOccurrenceMillis(place, at(from), base, minutes < 0, Math.abs(minutes),
                repeat, skip, erev);
    }

    private static long sunset(Location place, String day) {
        Calendar c = MyCalendar.getInstance();
        c.setTimeInMillis(at(day));
        return new TimeCalculator(place, c).getSunset().getTimeInMillis();
    }

    @Test
    public void aWeekdayRepeatRingsOnThatWeekday() {
        // From Sunday 9 June 2024 at noon, a Tuesday alarm 10 minutes before sunrise (05:32 in
        // Jerusalem) rings on Tuesday the 11th at 05:22 Israel summer time.
        long ring = next(JERUSALEM, "2024-06-09T09:00:00Z", AlarmBaseTime.SUNRISE, -10,
                AlarmRepeatTypeEnum.TUESDAY.getValue(), false, false);
        assertEquals(at("2024-06-11T02:22:00Z"), ring, 3 * MINUTE);
    }

    @Test
    public void aSingleAlarmWhoseTimeHasPassedRingsTomorrow() {
        long ring = next(JERUSALEM, "2024-06-09T09:00:00Z", AlarmBaseTime.SUNRISE, 0, SINGLE, false, false);
        assertEquals(at("2024-06-10T02:32:00Z"), ring, 3 * MINUTE);
    }

    @Test
    public void anOffsetPastMidnightRingsFromYesterdaysZman() {
        // At 01:00 on Monday, six hours after Sunday's sunset (19:43) is still ahead, at 01:43.
        long ring = next(JERUSALEM, "2024-06-09T22:00:00Z", AlarmBaseTime.SUNSET, 360, DAILY, false, false);
        assertEquals(at("2024-06-09T22:43:00Z"), ring, 3 * MINUTE);
    }

    @Test
    public void skippedYomTovIsOneDayInIsraelAndTwoAbroad() {
        // Shavuos 5784 is Wednesday 12 June 2024, and abroad also Thursday the 13th.
        long jerusalem = next(JERUSALEM, "2024-06-11T09:00:00Z", AlarmBaseTime.SUNRISE, 0, DAILY, true, false);
        assertEquals(at("2024-06-13T02:32:00Z"), jerusalem, 3 * MINUTE);
        long newYork = next(NEW_YORK, "2024-06-11T16:00:00Z", AlarmBaseTime.SUNRISE, 0, DAILY, true, false);
        assertEquals(at("2024-06-14T09:25:00Z"), newYork, 3 * MINUTE);
        long notSkipped = next(NEW_YORK, "2024-06-11T16:00:00Z", AlarmBaseTime.SUNRISE, 0, DAILY, false, false);
        assertEquals(at("2024-06-12T09:25:00Z"), notSkipped, 3 * MINUTE);
    }

    @Test
    public void aShabbosMorningAlarmNeverRingsWhenSkippedButOneAfterShabbosDoes() {
        assertEquals(Long.MAX_VALUE, next(JERUSALEM, "2024-06-09T09:00:00Z", AlarmBaseTime.SUNRISE, 0,
                SATURDAY, true, false));
        // Two hours after sunset on Saturday 15 June is past Shabbos.
        long motzei = next(JERUSALEM, "2024-06-09T09:00:00Z", AlarmBaseTime.SUNSET, 120, SATURDAY, true, false);
        assertEquals(sunset(JERUSALEM, "2024-06-15T09:00:00Z") + 120 * MINUTE, motzei);
    }

    @Test
    public void aFridayAlarmAlsoRingsOnErevYomTov() {
        // 18 minutes before sunset on Tuesday 11 June 2024, erev Shavuos; otherwise Friday the 14th.
        long erev = next(JERUSALEM, "2024-06-09T09:00:00Z", AlarmBaseTime.SUNSET, -18, FRIDAY, false, true);
        assertEquals(sunset(JERUSALEM, "2024-06-11T09:00:00Z") - 18 * MINUTE, erev);
        long friday = next(JERUSALEM, "2024-06-09T09:00:00Z", AlarmBaseTime.SUNSET, -18, FRIDAY, false, false);
        assertEquals(sunset(JERUSALEM, "2024-06-14T09:00:00Z") - 18 * MINUTE, friday);
    }

    @Test
    public void aSnoozeIntoShabbosRingsAMinuteBeforeItOrNotAtAll() {
        long sunset = sunset(NEW_YORK, "2024-06-14T16:00:00Z");
        long from = sunset - 5 * MINUTE;
        assertEquals(sunset - MINUTE, AlarmScheduler.snoozeRingMillis(NEW_YORK, from, from + 10 * MINUTE, true));
        assertEquals(from + 10 * MINUTE, AlarmScheduler.snoozeRingMillis(NEW_YORK, from, from + 10 * MINUTE, false));
        long late = sunset - 90_000L;
        assertEquals(0, AlarmScheduler.snoozeRingMillis(NEW_YORK, late, late + 10 * MINUTE, true));
        // Snoozed within Shabbos, the alarm was not skipped and its snooze is not either.
        long shabbos = sunset + 12 * 3_600_000L;
        assertEquals(shabbos + 10 * MINUTE, AlarmScheduler.snoozeRingMillis(NEW_YORK, shabbos, shabbos + 10 * MINUTE, true));
    }
}
