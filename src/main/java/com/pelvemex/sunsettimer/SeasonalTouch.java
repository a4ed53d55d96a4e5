/*
 * Picks at most one seasonal drawing for a Hebrew date, checked in a fixed order: Chanukah, then
 * the Omer, then the days of Sukkos. The result is an immutable kind and count that SeasonalArt
 * compares and draws.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

/** The small drawing shown beside the date on Today: Chanukah lights, the Omer count or a sukkah. */
public final class SeasonalTouch {
    /** SharedPreferences switch for the drawings. */
    static final String PREF = "seasonal_touches";

    enum Kind { MENORAH, OMER, SUKKAH }

    final Kind kind;
    /** Lights on the menorah, or the day of the Omer; 0 for the sukkah. */
    final int count;

    private SeasonalTouch(Kind kind, int count) {
        this.kind = kind;
        this.count = count;
    }

    /**
     * The drawing for Hebrew date {@code h}, or null when there is none or the drawings are off.
     * The caller passes the date already moved on after sunset, so each starts in the evening.
     */
    public static SeasonalTouch shown(Context context, HebDateTime h) {
        // The switch defaults to on, so a user who never changed it sees the drawings.
        if (!MyPreferenceManager.loadBoolean(context, PREF, true)) return null;
        int chanukah = HebHolidays.chanukahDay(h);
        // Chanukah is tried first, so its day wins over any later check in the chain.
        if (chanukah > 0) return new SeasonalTouch(Kind.MENORAH, chanukah);
        int omer = HebHolidays.omerDay(h);
        if (omer > 0) return new SeasonalTouch(Kind.OMER, omer);
        // Sukkos and Chol HaMoed, 15-21 Tishrei.
        if (h.getMonth() == HebMonth.Tishrei && h.getDay() >= 15 && h.getDay() <= 21) {
            // Seven days, 15 through 21 inclusive; the count is 0 because the sukkah drawing has
            // nothing to count.
            return new SeasonalTouch(Kind.SUKKAH, 0);
        }
        return null;
    }
}
