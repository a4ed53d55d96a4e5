/*
 * Finds the dates of Yom HaShoah, Yom HaZikaron, Yom HaAtzmaut and Yom Yerushalayim on the Hebrew
 * calendar, and reads the user's choice of how to treat them. on() lists the days that fall on a
 * date, each only from its first year. isHallelDay builds on on(). The moving rules shift a date
 * off certain weekdays, and Yom HaZikaron follows the shifted Yom HaAtzmaut.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class IsraeliDays {

    static final String PREF = "israeli_days";
    static final String USUAL = "usual";
    static final String HALLEL_BRACHA = "bracha";
    static final String HALLEL_NO_BRACHA = "no_bracha";
    static final String NO_TACHANUN = "no_tachanun";
    static final String HIDDEN = "hidden";

    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;

    private IsraeliDays() { }

    static String choice(Context context) {
        // The stored string passes through normalize, so an unknown or removed value reads as
        // USUAL.
        return normalize(MyPreferenceManager.loadString(context, PREF, USUAL));
    }

    static String normalize(String value) {
        if (HALLEL_BRACHA.equals(value) || HALLEL_NO_BRACHA.equals(value) ||
                NO_TACHANUN.equals(value) || HIDDEN.equals(value))
            return value;
        // null also lands here, since equals is called on the constants.
        return USUAL;
    }

    static List<Holiday> on(HebDateTime date) {
        List<Holiday> days = new ArrayList<>();
        int year = date.getYear();
        if (year >= 5711 && sameDay(date, yomHaShoah(year)))
            days.add(Holiday.YOM_HASHOAH);
        if (year >= 5708) {
            HebDateTime independence = yomHaAtzmaut(year);
            // The day before the shifted Yom HaAtzmaut. When 5 Iyar is a Saturday, Atzmaut moves
            // to Thursday 3 Iyar and Zikaron to Wednesday 2 Iyar.
            if (sameDay(date, independence.addDays(-1)))
                days.add(Holiday.YOM_HAZIKARON);
            if (sameDay(date, independence))
                days.add(Holiday.YOM_HAATZMAUT);
        }
        // 28 Iyar is taken as is, with no weekday shift.
        if (year >= 5728 && date.getMonth() == HebMonth.Iyar && date.getDay() == 28)
            days.add(Holiday.YOM_YERUSHALAYIM);
        return days;
    }

    static boolean isHallelDay(HebDateTime date) {
        List<Holiday> days = on(date);
        return days.contains(Holiday.YOM_HAATZMAUT) || days.contains(Holiday.YOM_YERUSHALAYIM);
    }

    static HebDateTime yomHaShoah(int year) {
        // 27 Nisan; a Friday date moves back to Thursday, a Sunday date forward to Monday
        HebDateTime shoah = HebDateTime.of(year, HebMonth.Nisan, 27);
        int dow = shoah.getDayOfWeek();
        if (dow == FRIDAY)
            return shoah.addDays(-1);
        if (dow == 0)
            return shoah.addDays(1);
        return shoah;
    }

    static HebDateTime yomHaAtzmaut(int year) {
        // 5 Iyar; a Friday or Saturday date moves back to Thursday, and from 5764 a
        // Monday date moves forward to Tuesday
        HebDateTime atzmaut = HebDateTime.of(year, HebMonth.Iyar, 5);
        int dow = atzmaut.getDayOfWeek();
        if (dow == FRIDAY)
            return atzmaut.addDays(-1);
        if (dow == SATURDAY)
            return atzmaut.addDays(-2);
        // Day 1 follows day 0, which the comment above calls Sunday. The Monday move applies only
        // from 5764.
        if (dow == 1 && year >= 5764)
            return atzmaut.addDays(1);
        return atzmaut;
    }

    private static boolean sameDay(HebDateTime first, HebDateTime second) {
        // Fixed day numbers compare whole days, so any time part is ignored.
        return first.getFixedDay() == second.getFixedDay();
    }
}
