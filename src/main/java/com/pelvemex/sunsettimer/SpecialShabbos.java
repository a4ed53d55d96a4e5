package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.List;

/** The Shabbosim that carry a special maftir or haftarah. */
public enum SpecialShabbos {
    SHUVA(R.string.shabbos_shuva),
    SHEKALIM(R.string.shabbos_shekalim),
    ZACHOR(R.string.shabbos_zachor),
    PARAH(R.string.shabbos_parah),
    HACHODESH(R.string.shabbos_hachodesh),
    HAGADOL(R.string.shabbos_hagadol),
    CHAZON(R.string.shabbos_chazon),
    NACHAMU(R.string.shabbos_nachamu),
    /** Shabbos Mevarchim — the Shabbos in the week before Rosh Chodesh, except
     *  before Rosh Hashana. */
    MEVARCHIM(R.string.shabbos_mevarchim);

    private static final int SATURDAY = 6;

    /** The human-facing name, as a string resource. */
    public final int name;

    SpecialShabbos(int name) { this.name = name; }

    /** Every special Shabbos {@code date} carries — none on most Shabbosim, and
     *  more than one can share a Shabbos. Empty when {@code date} is not a Shabbos. */
    public static List<SpecialShabbos> on(HebDateTime date) {
        List<SpecialShabbos> out = new ArrayList<>();
        if (date.getDayOfWeek() != SATURDAY) return out;
        int year = date.getYear();
        int fixed = date.getFixedDay();
        HebMonth month = date.getMonth();
        int d = date.getDay();

        HebMonth adar = HebDateTime.isLeapYear(year) ? HebMonth.AdarII : HebMonth.Adar;
        int roshChodeshAdar = HebDateTime.of(year, adar, 1).getFixedDay();
        int purim = HebDateTime.of(year, adar, 14).getFixedDay();
        int roshChodeshNisan = HebDateTime.of(year, HebMonth.Nisan, 1).getFixedDay();
        int pesach = HebDateTime.of(year, HebMonth.Nisan, 15).getFixedDay();
        int tishaBav = HebDateTime.of(year, HebMonth.Av, 9).getFixedDay();

        // Shabbos Shuva falls in the Ten Days of Repentance that follow Rosh Hashana.
        if (month == HebMonth.Tishrei && d >= 3 && d <= 9) out.add(SHUVA);
        // Shekalim — the Shabbos at or just before Rosh Chodesh Adar.
        if (fixed <= roshChodeshAdar && fixed > roshChodeshAdar - 7) out.add(SHEKALIM);
        // Zachor — the Shabbos just before Purim.
        if (fixed < purim && fixed >= purim - 7) out.add(ZACHOR);
        // Hachodesh is the Shabbos at or before Rosh Chodesh Nisan; Parah is the Shabbos before it.
        int hachodesh = roshChodeshNisan - Math.floorMod(roshChodeshNisan - fixed, 7);
        if (fixed == hachodesh - 7) out.add(PARAH);
        if (fixed == hachodesh) out.add(HACHODESH);
        // Hagadol — the Shabbos just before Pesach.
        if (fixed < pesach && fixed >= pesach - 7) out.add(HAGADOL);
        // Chazon — the Shabbos at or just before Tisha B'Av.
        if (fixed <= tishaBav && fixed > tishaBav - 7) out.add(CHAZON);
        // Nachamu — the Shabbos (10–16 Av) just after Tisha B'Av.
        if (month == HebMonth.Av && d >= 10 && d <= 16) out.add(NACHAMU);
        // Mevarchim — the last Shabbos of the month, from the 23rd on, but not in Elul.
        if (d >= 23 && d <= 29 && month != HebMonth.Elul) out.add(MEVARCHIM);
        return out;
    }
}
