package com.pelvemex.sunsettimer;

/**
 * Which {@link Holiday}s fall on a given Hebrew date, plus the labels the
 * calendar shows for them.
 *
 * <p>Everything keys off {@link HebDateTime}, whose months run
 * Tishrei(1)..Elul(14). Days of the week count from Sunday (0) to Shabbos (6).
 */
public final class HebHolidays {

    /**
     * Matches getDayOfWeek, which counts Sunday as 0, so Shabbos is 6.
     */
    private static final int SATURDAY = 6;

    private HebHolidays() {}

    /** The holidays falling on a Hebrew date; in Israel the diaspora's second
     *  days of Yom Tov are not kept and Shemini Atzeres is also Simchas Torah. */
    public static java.util.List<Holiday> on(HebDateTime h, boolean israel) {
        return on(h, israel, false);
    }

    /**
     * {@link #on(HebDateTime, boolean)} plus the {@code jerusalem} flag:
     * there Purim is kept on the 15th, and Purim Meshulash is marked instead
     * when the 15th falls on Shabbos.
     */
    public static java.util.List<Holiday> on(HebDateTime h, boolean israel, boolean jerusalem) {
        // A fresh list on each call, empty for an ordinary day. Callers that take the first match
        // rely on the order: Rosh Chodesh, then the month's days, then Chanukah.
        java.util.List<Holiday> out = new java.util.ArrayList<>();
        int d = h.getDay();
        int dow = h.getDayOfWeek();
        int year = h.getYear();

        // Rosh Chodesh: the 30th (last day of a 30-day month), or the 1st of
        // any month except Tishrei, where the 1st is Rosh Hashanah itself.
        if (d == 30 || (d == 1 && h.getMonth() != HebMonth.Tishrei)) {
            // This can stack with other days: Tevet 1, for example, yields both Rosh Chodesh and
            // Chanukah.
            out.add(Holiday.ROSH_CHODESH);
        }

        switch (h.getMonth()) {
            case Tishrei:
                if (d == 1 || d == 2) out.add(Holiday.ROSH_HASHANAH);
                // A fast moved off Shabbos comes to Sunday instead.
                if (isMovedFast(h, 3)) out.add(Holiday.TZOM_GEDALIA);
                if (d == 9)  out.add(Holiday.EREV_YOM_KIPPUR);
                if (d == 10) out.add(Holiday.YOM_KIPPUR);
                if (d == 14) out.add(Holiday.EREV_SUKKOS);
                if (d == 15 || (d == 16 && !israel)) out.add(Holiday.SUKKOS);
                // In Israel the 16th is already Chol Hamoed, since the second Yom Tov day is not
                // kept there.
                if ((d == 16 && israel) || (d >= 17 && d <= 20)) out.add(Holiday.CHOL_HAMOED_SUKKOS);
                if (d == 21) out.add(Holiday.HOSHANA_RABBA);
                if (d == 22) out.add(israel ? Holiday.SHEMINI_ATZERES_SIMCHAS_TORAH
                                             : Holiday.SHEMINI_ATZERES);
                if (d == 23 && !israel) out.add(Holiday.SIMCHAS_TORAH);
                break;

            case Tevet:
                if (d == 10) out.add(Holiday.ASARA_BTEVES);
                break;

            case Shevat:
                if (d == 15) out.add(Holiday.TU_BSHVAT);
                break;

            case AdarI:  // only occurs in leap years; Adar I sits before Adar II
                if (d == 14) out.add(Holiday.PURIM_KATAN);
                break;

            // Adar in an ordinary year and Adar II in a leap year carry the same days. Day 4 below
            // is Thursday, so a 13th on Shabbos moves the fast back two days.
            case Adar:
            case AdarII:
                // Ta'anis Esther: the 13th, or Thursday the 11th when the 13th is Shabbos.
                if ((d == 13 && dow != SATURDAY) || (d == 11 && dow == 4))
                    out.add(Holiday.TAANIS_ESTHER);
                // Outside Jerusalem: the 14th is Purim, the 15th Shushan Purim.
                // In Jerusalem: Purim Meshulash when it applies, else Purim on the 15th.
                if (!jerusalem) {
                    if (d == 14) out.add(Holiday.PURIM);
                    if (d == 15) out.add(Holiday.SHUSHAN_PURIM);
                } else {
                    // purimMeshulashDay ignores location, so it is only asked here. When it
                    // applies it replaces Purim, so a Shabbos 15th shows Purim Meshulash rather
                    // than Purim.
                    if (purimMeshulashDay(h) > 0) out.add(Holiday.PURIM_MESHULASH);
                    else if (d == 15) out.add(Holiday.PURIM);
                }
                break;

            case Nisan:
                // As with Ta'anis Esther, a 14th on Shabbos moves the fast to Thursday the 12th,
                // while Erev Pesach below stays on the 14th.
                if ((d == 14 && dow != SATURDAY) || (d == 12 && dow == 4))
                    out.add(Holiday.TAANIS_BECHOROS);
                if (d == 14) out.add(Holiday.EREV_PESACH);
                if (d == 15 || (d == 16 && !israel)) out.add(Holiday.PESACH);
                if ((d == 16 && israel) || (d >= 17 && d <= 20)) out.add(Holiday.CHOL_HAMOED_PESACH);
                if (d == 21) out.add(Holiday.SHVII_SHEL_PESACH);
                if (d == 22 && !israel) out.add(Holiday.ACHARON_SHEL_PESACH);
                break;

            case Iyar:
                if (d == 14) out.add(Holiday.PESACH_SHENI);
                if (d == 18) out.add(Holiday.LAG_BAOMER);
                break;

            case Sivan:
                if (d == 5) out.add(Holiday.EREV_SHAVUOS);
                // The second day of Shavuos is kept only outside Israel.
                if (d == 6 || (d == 7 && !israel)) out.add(Holiday.SHAVUOS);
                break;

            case Tammuz:
                if (isMovedFast(h, 17)) out.add(Holiday.SHIVA_ASAR_BTAMMUZ);
                break;

            case Av:
                if (isMovedFast(h, 9)) out.add(Holiday.TISHA_BAV);
                if (d == 15) out.add(Holiday.TU_BAV);
                break;

            case Elul:
                if (d == 29) out.add(Holiday.EREV_ROSH_HASHANAH);
                break;

            default:
                break;
        }

        // Chanukah spans Kislev 25 through Tevet, so it is tested outside the month switch.
        if (chanukahDay(h) > 0) out.add(Holiday.CHANUKAH);

        return out;
    }

    /**
     * A fast on {@code day}, or on the following Sunday when
     * {@code day} falls on Shabbos.
     */
    private static boolean isMovedFast(HebDateTime h, int day) {
        int dow = h.getDayOfWeek();
        // The day itself is a fast unless it is Shabbos. Then only the next day counts, and only
        // if it is a Sunday: Tammuz 17 on Shabbos makes Tammuz 18 the fast.
        if (h.getDay() == day) return dow != SATURDAY;
        return h.getDay() == day + 1 && dow == 0;
    }

    /** True when any holiday on the date is a Yom Tov. */
    public static boolean isYomTov(HebDateTime h, boolean israel) {
        for (Holiday x : on(h, israel)) if (x.isYomTov()) return true;
        return false;
    }

    /** The fast falling on {@code h}, or null; geography passes through like
     *  {@link #on(HebDateTime, boolean)}. */
    public static Holiday fast(HebDateTime h, boolean israel) {
        // Returns the first fast in list order, or null when the date has none.
        for (Holiday x : on(h, israel)) if (x.isFast()) return x;
        return null;
    }

    // ---- day-of-span accessors for celebrations that run several days ----

    /** Purim Meshulash day 1/2/3 for a Hebrew date, or 0 otherwise. */
    static int purimMeshulashDay(HebDateTime h) {
        int d = h.getDay(), dow = h.getDayOfWeek();
        // Days 5, 6 and 0 are Friday, Shabbos and Sunday, the three days of a Purim Meshulash.
        if (d == 14 && dow == 5) return 1;   // the 14th on Friday
        if (d == 15 && dow == SATURDAY) return 2;   // the 15th on Shabbos
        if (d == 16 && dow == 0) return 3;   // the 16th on Sunday
        return 0;
    }

    /** Chanukah day 1..8 for a Hebrew date, or 0 if it is not a Chanukah day. */
    public static int chanukahDay(HebDateTime h) {
        // Days counted from Kislev 25 of this Hebrew year.
        int start = HebDateTime.of(h.getYear(), HebMonth.Kislev, 25).getFixedDay();
        // Counting in fixed days crosses into Tevet whatever Kislev's length. With a 29-day
        // Kislev, Tevet 3 is day 8; with 30 days, Tevet 2 is. Earlier dates give 0 or less and
        // return 0.
        int day = h.getFixedDay() - start + 1;
        return (day >= 1 && day <= 8) ? day : 0;
    }

    /** Days of the Omer counted so far for a Hebrew date, or 0 if outside it. */
    public static int omerDay(HebDateTime h) {
        // The Omer is counted Nisan 16 .. Sivan 5 (49 days).
        int start = HebDateTime.of(h.getYear(), HebMonth.Nisan, 16).getFixedDay();
        // Nisan 16 is day 1, and 15 days of Nisan plus 29 of Iyar make Sivan 5 day 49.
        int day = h.getFixedDay() - start + 1;
        return (day >= 1 && day <= 49) ? day : 0;
    }

    /**
     * The holiday (and Chanukah-day / Omer-day) labels for a calendar cell,
     * joined with " · ", localized via {@code context}. Returns null for an
     * ordinary day. {@code israel} picks the Israeli reading of diaspora-only
     * days (see {@link #on(HebDateTime, boolean)}). Holidays come first, then —
     * unless hidden — Israeli days, special Shabbosos, yahrzeits and the Omer.
     */
    public static String describe(android.content.Context context, HebDateTime h, boolean israel,
                                  boolean jerusalem) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (Holiday x : on(h, israel, jerusalem)) {
            if (x == Holiday.ROSH_CHODESH) {
                // The label names the month this Rosh Chodesh begins (the 30th
                // belongs to the next month's Rosh Chodesh).
                if (h.getDay() == 30) {
                    // The 30th opens the next month's Rosh Chodesh, so the label takes the month
                    // of the following day.
                    HebDateTime next = h.addDays(1);
                    String month = AppLocale.isHebrew(context)
                            ? HebrewText.month(next.getMonth()) : next.monthName();
                    parts.add(context.getString(R.string.holiday_rosh_chodesh_month, month));
                } else {
                    parts.add(context.getString(R.string.holiday_rosh_chodesh_month,
                            AppLocale.isHebrew(context) ? HebrewText.month(h.getMonth()) : h.monthName()));
                }
            } else if (x == Holiday.PURIM_MESHULASH) {
                // Ordered by purimMeshulashDay's 1..3. That value is above 0 whenever
                // PURIM_MESHULASH is listed, so index day - 1 stays in range.
                int[] which = {R.string.holiday_meshulash_megillah, R.string.holiday_meshulash_al_hanissim,
                        R.string.holiday_meshulash_seudah};
                parts.add(context.getString(x.name) + ": "
                        + context.getString(which[purimMeshulashDay(h) - 1]));
            } else if (x == Holiday.CHANUKAH) {
                // CHANUKAH is listed only when chanukahDay is 1..8.
                parts.add(context.getString(R.string.holiday_chanukah_day, chanukahDay(h)));
            } else {
                parts.add(context.getString(x.name));
            }
        }
        // Comparing from the constant keeps a null choice from throwing; any value but "hidden"
        // shows the days.
        if (!"hidden".equals(IsraeliDays.choice(context)))
            for (Holiday x : IsraeliDays.on(h)) parts.add(context.getString(x.name));
        for (SpecialShabbos x : SpecialShabbos.on(h))
            parts.add(context.getString(x.name));
        parts.addAll(ChassidishPack.describeYahrzeits(context, h));
        int omer = omerDay(h);
        if (omer > 0) {
            // Optionally add the day's middah: in Hebrew, or transliterated
            // in the chosen style.
            if (MyPreferenceManager.loadBoolean(context, "omer_middah", true)) {
                String sefiros = AppLocale.isHebrew(context)
                        ? OmerText.sefirah(omer)
                        : Transliteration.sefirah(omer, Transliteration.style(context));
                parts.add(context.getString(R.string.holiday_omer_day_middah, omer, sefiros));
            } else {
                parts.add(context.getString(R.string.holiday_omer_day, omer));
            }
        }
        // Null, not an empty string, marks an ordinary day.
        return parts.isEmpty() ? null : android.text.TextUtils.join(" · ", parts);
    }
}
