package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the day's davening looks like: tachanun, Hallel, the additions to the
 * Amidah, Mussaf and the Torah reading.
 */
final class Tefillah {

    private static final int SATURDAY = 6;
    private static final int FRIDAY = 5;

    /** Said, not said at Mincha, or not said at all. */
    enum Tachanun { SAID, NOT_AT_MINCHA, NOT_SAID }

    /** How much Hallel is said and whether with a bracha; FULL_AND_ARVIT is full
     *  Hallel that is also said at Arvit. */
    enum Hallel { NONE, HALF, HALF_NO_BRACHA, FULL, FULL_NO_BRACHA, FULL_AND_ARVIT }
    /** What is read from the Torah today. */
    enum Torah { NONE, WEEKDAY, SHABBOS, ROSH_CHODESH, CHANUKAH, CHANUKAH_ROSH_CHODESH,
        PURIM, FAST, CHOL_HAMOED, YOM_TOV }
    /** The parts of davening a day can change. */
    enum Part { TACHANUN, HALLEL, YAALEH_VYAVO, AL_HANISSIM, MUSSAF, TORAH }

    final HebDateTime date;
    final boolean shabbos;
    final boolean yomTov;
    final Tachanun tachanun;
    final Hallel hallel;
    final Torah torah;
    final boolean yaalehVyavo;
    final boolean alHanissim;
    final boolean mussaf;

    private Tefillah(HebDateTime date, boolean shabbos, boolean yomTov,
                     Tachanun tachanun, Hallel hallel, boolean yaalehVyavo,
                     boolean alHanissim, boolean mussaf, Torah torah) {
        this.date = date;
        this.shabbos = shabbos;
        this.yomTov = yomTov;
        this.tachanun = tachanun;
        this.hallel = hallel;
        this.yaalehVyavo = yaalehVyavo;
        this.alHanissim = alHanissim;
        this.mussaf = mussaf;
        this.torah = torah;
    }

    static Tefillah of(HebDateTime date, boolean israel,
                       boolean isJerusalem, String community) {
        return of(date, israel, isJerusalem, community, "usual");
    }

    /** @param community from {@link Minhag}: Sephardi communities say half Hallel without
     *  a bracha, and Hallel at Arvit on a Seder day; others do not. */
    static Tefillah of(HebDateTime date, boolean israel, boolean isJerusalem,
                       String community, String israeliDays) {
        List<Holiday> holidays = HebHolidays.on(date, israel, isJerusalem);
        int dayOfWeek = date.getDayOfWeek();
        boolean shabbos = dayOfWeek == SATURDAY;
        boolean yomTov = has(holidays, Holiday.Kind.YOM_TOV);
        boolean cholHamoed = has(holidays, Holiday.Kind.CHOL_HAMOED);
        boolean roshChodesh = holidays.contains(Holiday.ROSH_CHODESH);
        boolean chanukah = holidays.contains(Holiday.CHANUKAH);
        Holiday fast = HebHolidays.fast(date, israel);
        boolean majorFast = fast != null
                && fast != Holiday.YOM_KIPPUR && fast != Holiday.TAANIS_BECHOROS;
        boolean purim = holidays.contains(Holiday.PURIM)
                || (holidays.contains(Holiday.PURIM_MESHULASH)
                && HebHolidays.purimMeshulashDay(date) == 2);
        // Any of these choices means the Israeli days are kept, so tachanun is left out on them.
        boolean israeliDaysKept = "bracha".equals(israeliDays)
                || "no_bracha".equals(israeliDays) || "no_tachanun".equals(israeliDays);

        // No tachanun on a day without it; none at Mincha on Friday or before a day without it.
        Tachanun tachanun;
        if (shabbos || yomTov || noTachanun(date, isJerusalem)
                || (israeliDaysKept && IsraeliDays.isHallelDay(date))) {
            tachanun = Tachanun.NOT_SAID;
        } else if (dayOfWeek == FRIDAY || noTachanunTomorrow(date, israel,
                isJerusalem)
                || (israeliDaysKept && IsraeliDays.isHallelDay(date.addDays(1)))) {
            tachanun = Tachanun.NOT_AT_MINCHA;
        } else {
            tachanun = Tachanun.SAID;
        }

        Hallel hallel = hallel(date, holidays, israel, roshChodesh, chanukah);
        if (Minhag.isSephardi(community)) {
            if (hallel == Hallel.HALF) {
                hallel = Hallel.HALF_NO_BRACHA;
            } else if (isSederDay(date, israel)) {
                hallel = Hallel.FULL_AND_ARVIT;
            }
        }
        if (hallel == Hallel.NONE && IsraeliDays.isHallelDay(date)) {
            if ("bracha".equals(israeliDays)) hallel = Hallel.FULL;
            else if ("no_bracha".equals(israeliDays)) hallel = Hallel.FULL_NO_BRACHA;
        }
        boolean yaalehVyavo = roshChodesh || cholHamoed || yomTov;
        boolean mussaf = shabbos || roshChodesh || cholHamoed || yomTov;

        Torah torah;
        if (yomTov) {
            torah = Torah.YOM_TOV;
        } else if (cholHamoed) {
            torah = Torah.CHOL_HAMOED;
        } else if (chanukah && roshChodesh) {
            torah = Torah.CHANUKAH_ROSH_CHODESH;
        } else if (chanukah) {
            torah = Torah.CHANUKAH;
        } else if (roshChodesh) {
            torah = Torah.ROSH_CHODESH;
        } else if (purim) {
            torah = Torah.PURIM; // even when Shushan Purim falls on Shabbos
        } else if (shabbos) {
            torah = Torah.SHABBOS;
        } else if (majorFast) {
            torah = Torah.FAST;
        } else if (dayOfWeek == 1 || dayOfWeek == 4) {
            torah = Torah.WEEKDAY;
        } else {
            torah = Torah.NONE; // no reading on the other weekdays
        }

        // Al Hanissim is said on Chanukah and Purim.
        boolean alHanissim = chanukah || purim;

        return new Tefillah(date, shabbos, yomTov, tachanun, hallel, yaalehVyavo,
                alHanissim, mussaf, torah);
    }

    /** A day that begins with a Seder: the 15th of Nisan, and outside Israel the 16th too. */
    private static boolean isSederDay(HebDateTime date, boolean israel) {
        return date.getMonth() == HebMonth.Nisan
                && (date.getDay() == 15 || (date.getDay() == 16 && !israel));
    }

    private static Hallel hallel(HebDateTime date, List<Holiday> holidays,
                                 boolean israel, boolean roshChodesh,
                                 boolean chanukah) {
        if (chanukah) return Hallel.FULL; // wins even over Rosh Chodesh
        HebMonth month = date.getMonth();
        int day = date.getDay();
        // Sukkos and Shmini Atzeres, and outside Israel Simchas Torah
        if (month == HebMonth.Tishrei && day >= 15
                && (day <= 22 || (day == 23 && !israel))) {
            return Hallel.FULL;
        }
        if (holidays.contains(Holiday.SHAVUOS)) return Hallel.FULL;
        if (month == HebMonth.Nisan && day >= 15 && day <= 22) {
            if (day == 15 || (day == 16 && !israel)) return Hallel.FULL;
            if (day <= 21 || !israel) return Hallel.HALF; // the rest of Pesach
        }
        if (roshChodesh) return Hallel.HALF;
        return Hallel.NONE;
    }

    /** Whether tachanun is left out on this date. Fridays are handled by the caller. */
    static boolean noTachanun(HebDateTime date, boolean isJerusalem) {
        int day = date.getDay();
        if (day == 30 || (day == 1 && date.getMonth() != HebMonth.Tishrei)) return true;
        if (HebHolidays.chanukahDay(date) > 0) return true;
        switch (date.getMonth()) {
            case Nisan: // the whole month
                return true;
            case Iyar: // 14th, Pesach Sheini
                return day == 14 || day == 18; // and Lag BaOmer
            case Sivan:
                return day <= 12; // Rosh Chodesh through the 12th
            case Av: // Tisha B'Av, also when put off to Sunday the 10th, and Tu B'Av
                return day == 9 || day == 15
                        || (day == 10 && date.getDayOfWeek() == 0);
            case Elul:
                return day == 29;
            case Shevat:
                return day == 15;
            case Adar:
            case AdarII:
                return day == 14 || day == 15
                        || (isJerusalem && HebHolidays.purimMeshulashDay(date) == 3);
            case AdarI:
                return day == 14 || day == 15;
            case Tishrei:
                return day >= 9; // from Erev Yom Kippur to the end of the month
            default:
                return false;
        }
    }

    /** Whether tomorrow has no tachanun or is Yom Tov, so today's Mincha has none. */
    private static boolean noTachanunTomorrow(HebDateTime date, boolean israel,
                                              boolean isJerusalem) {
        HebDateTime tomorrow = date.addDays(1);
        return noTachanun(tomorrow, isJerusalem)
                || HebHolidays.isYomTov(tomorrow, israel);
    }

    /** Whether the named part differs from a regular day's davening. */
    boolean isChange(Part part) {
        switch (part) {
            case TACHANUN:
                return (shabbos || yomTov) ? false
                        : tachanun != (date.getDayOfWeek() == FRIDAY
                                ? Tachanun.NOT_AT_MINCHA : Tachanun.SAID);
            case HALLEL:
                return hallel != Hallel.NONE || yomTov;
            case YAALEH_VYAVO: return yaalehVyavo && !yomTov;
            case AL_HANISSIM: return alHanissim;
            case MUSSAF: return mussaf && !shabbos && !yomTov;
            case TORAH:
                if (yomTov) return false;
                Torah ordinary = shabbos ? Torah.SHABBOS
                        : (date.getDayOfWeek() == 1 || date.getDayOfWeek() == 4)
                        ? Torah.WEEKDAY : Torah.NONE;
                return torah != ordinary;
        }
        return false;
    }

    /** The parts of the day's davening that differ from a regular day's. */
    List<Part> changes() {
        List<Part> out = new ArrayList<>();
        for (Part part : Part.values()) if (isChange(part)) out.add(part);
        return out;
    }

    private static boolean has(List<Holiday> holidays, Holiday.Kind kind) {
        for (Holiday holiday : holidays) if (holiday.kind == kind) return true;
        return false;
    }
}
