/*
 * Computes a month's molad as a count of chalakim from the start of day 0, then turns that count
 * into a unix instant or into the announced weekday, hour, minute and parts. parts is the single
 * source for both: the months elapsed before the year, plus the month's place in monthsOfYear,
 * times the mean month.
 */
package com.pelvemex.sunsettimer;

/**
 * The molad (mean new moon) of a Hebrew month by the fixed calendar, the same arithmetic as
 * HebDateTime's new year. Times are Jerusalem local mean time, as the molad is announced.
 */
final class Molad {

    /** Chalakim (parts) in a day; 1080 make an hour and 18 a minute. */
    private static final long DAY_PARTS = 25920;
    /** A mean month: 29 days, 12 hours and 793 parts. */
    private static final long MONTH_PARTS = 29 * DAY_PARTS + 13753;
    /** Day of 1 Tishrei AM 1 on gregorianToFixed's count; its molad came 876 parts before. */
    private static final long EPOCH = -1373427;
    /** gregorianToFixed(1970, 1, 1). */
    private static final long UNIX_EPOCH_DAY = 719163;
    /** Jerusalem mean time is 35.2354° east, 4 minutes a degree ahead of UTC. */
    private static final long JERUSALEM_OFFSET_MILLIS = 8_456_496L;

    private Molad() { }

    /** The molad as an instant (unix milliseconds). */
    static long millis(int year, HebMonth month) {
        // A part is 10000/3 ms.
        return (parts(year, month) - UNIX_EPOCH_DAY * DAY_PARTS) * 10000 / 3
                - JERUSALEM_OFFSET_MILLIS;
    }

    /** Halfway to the next molad: 14 days, 18 hours and 396½ parts after it. */
    static long halfwayMillis(int year, HebMonth month) {
        // Half a mean month in ms is MONTH_PARTS / 2 × 10000/3, written as MONTH_PARTS × 5000 / 3
        // so that no half part is lost before multiplying.
        return millis(year, month) + MONTH_PARTS * 5000 / 3;
    }

    /**
     * The molad as announced: {weekday (0 = Sunday), hour (0-23, from midnight), minute,
     * chalakim (0-17)} in Jerusalem time.
     */
    static int[] announced(int year, HebMonth month) {
        long parts = parts(year, month);
        // floorMod and floorDiv keep results non-negative for counts before day 0. Example: 12345
        // parts into the day gives hour 11, minute 25 (465 parts left, 450 of them whole minutes)
        // and 15 chalakim.
        int ofDay = (int) Math.floorMod(parts, DAY_PARTS);
        int weekday = (int) Math.floorMod(Math.floorDiv(parts, DAY_PARTS), 7L);
        return new int[] {weekday, ofDay / 1080, ofDay % 1080 / 18, ofDay % 18};
    }

    /** The molad in parts since the start of day 0, Jerusalem time. */
    private static long parts(int year, HebMonth month) {
        // Months before the start of year by the 19-year cycle: year 1 gives 0, year 2 gives (470
        // - 234) / 19 = 12.
        long monthsElapsed = (235L * year - 234) / 19;
        HebMonth[] months = HebDateTime.monthsOfYear(year);
        int index = 0;
        while (index < months.length && months[index] != month) index++;
        // A month not in that year's list is refused instead of being given a molad.
        if (index == months.length)
            throw new IllegalArgumentException(month + " does not exist in " + year);
        return EPOCH * DAY_PARTS - 876 + (monthsElapsed + index) * MONTH_PARTS;
    }
}
