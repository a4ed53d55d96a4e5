/*
 * Maps a Hebrew date to one of four named seasons, or to none, by its month and day. Months other
 * than Tishrei, Tammuz and Av defer to the Omer count.
 */
package com.pelvemex.sunsettimer;

/** The times of the year the Today tab names in a chip. */
public enum Season {
    ASERES_YEMEI_TESHUVA(R.string.season_aseres_yemei_teshuva),
    SEFIRAH(R.string.season_sefirah),
    THREE_WEEKS(R.string.season_three_weeks),
    NINE_DAYS(R.string.season_nine_days);

    private static final int SATURDAY = 6;

    /** The human-facing name, as a string resource. */
    public final int name;

    Season(int name) { this.name = name; }

    /**
     * The season {@code h} falls in, or null. The Nine Days run to 10 Av when Tisha B'Av is put
     * off to Sunday, and they take precedence over the Three Weeks.
     */
    public static Season of(HebDateTime h) {
        int d = h.getDay();
        switch (h.getMonth()) {
            case Tishrei:
                // 1 to 10 Tishrei.
                return d <= 10 ? ASERES_YEMEI_TESHUVA : null;
            case Tammuz:
                // From 17 Tammuz to the end of the month; from 1 Av on, the Av case returns the
                // Nine Days instead.
                return d >= 17 ? THREE_WEEKS : null;
            case Av:
                // 10 Av counts only when 9 Av of the same year falls on the day getDayOfWeek
                // reports as SATURDAY.
                if (d <= 9 || (d == 10
                        && HebDateTime.of(h.getYear(), HebMonth.Av, 9).getDayOfWeek() == SATURDAY))
                    return NINE_DAYS;
                return null;
            default:
                // Any day with a positive Omer count, so the Omer's months need no case of their
                // own.
                return HebHolidays.omerDay(h) > 0 ? SEFIRAH : null;
        }
    }
}
