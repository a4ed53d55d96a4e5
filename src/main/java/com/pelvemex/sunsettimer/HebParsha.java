package com.pelvemex.sunsettimer;

import java.util.Calendar;

public class HebParsha {

    /**
     * Each index is a position in NAMES. The matching *_BIT marks that parsha as read together
     * with the one after it.
     */
    private static final int ACHAREI = 28;
    private static final int BEHAR = 31;
    private static final int ACHAREI_BIT = 4;  // Can be combined to be Acharei-Kedoshim
    private static final int BEHAR_BIT = 8;  // Can be combined to be Behar-Bechukosai

    private static final int VAYAKHEL = 21;
    private static final int VAYAKHEL_BIT = 1;  // Can be combined to be Vayakhel-Pekudei

    private static final int CHUKAS = 38;
    private static final int CHUKAS_BIT = 16;  // Can be combined to be Chukas-Balak

    private static final int TAZRIA = 26;
    private static final int TAZRIA_BIT = 2;  // Can be combined to be Tazria-Metzora

    private static final int MATOS = 41;
    private static final int MATOS_BIT = 32;  // Can be combined to be Matos-Masei

    private static final int NITZAVIM = 50;

    /**
     * Order matters: index + 1 must be the following parsha, and HebrewText.PARSHIYOS is indexed
     * the same way.
     */
    private static final String[] NAMES = {
            "Bereshis",
            "Noach",
            "Lech Lecha",
            "Vayera",
            "Chayei Sara",
            "Toldos",
            "Vayetzei",
            "Vayishlach",
            "Vayeshev",
            "Miketz",
            "Vayigash",
            "Vayechi",
            "Shmos",
            "Vaera",
            "Bo",
            "Beshalach",
            "Yisro",
            "Mishpatim",
            "Terumah",
            "Tetzaveh",
            "Ki Sisa",
            "Vayakhel",
            "Pekudei",
            "Vayikra",
            "Tzav",
            "Shmini",
            "Tazria",
            "Metzora",
            "Acharei Mos",
            "Kedoshim",
            "Emor",
            "Behar",
            "Bechukosai",
            "Bamidbar",
            "Nasso",
            "Bahaaloscha",
            "Shlach",
            "Korach",
            "Chukas",
            "Balak",
            "Pinchas",
            "Matos",
            "Masei",
            "Devarim",
            "Vaeschanan",
            "Eikev",
            "Reeh",
            "Shoftim",
            "Ki Seitzei",
            "Ki Savo",
            "Nitzavim",
            "Vayeilech",
            "Haazinu",
            "Vzos Habracha"
    };


    // The *_BIT pairs read together in a year, by leap year, the weekday of
    // Rosh Hashanah (0 = Sunday .. 6 = Shabbos) and the year's length.
    private static int combinedMask(boolean isLeapYear, int rhDow, int yearLength) {
        if (!isLeapYear) {
            if (rhDow == 1 && yearLength == 353) return MATOS_BIT | BEHAR_BIT | ACHAREI_BIT | TAZRIA_BIT | VAYAKHEL_BIT;
            if ((rhDow == 1 && yearLength == 355) || (rhDow == 2 && yearLength == 354)) return MATOS_BIT | CHUKAS_BIT | BEHAR_BIT | ACHAREI_BIT | TAZRIA_BIT | VAYAKHEL_BIT;
            if (rhDow == 4 && yearLength == 354) return MATOS_BIT | BEHAR_BIT | ACHAREI_BIT | TAZRIA_BIT | VAYAKHEL_BIT;
            if (rhDow == 4 && yearLength == 355) return MATOS_BIT | BEHAR_BIT | ACHAREI_BIT | TAZRIA_BIT;
            if (rhDow == 6) return MATOS_BIT | BEHAR_BIT | ACHAREI_BIT | TAZRIA_BIT | VAYAKHEL_BIT;

        } else {
            if (rhDow == 1 && yearLength == 383) return MATOS_BIT | CHUKAS_BIT;
            if ((rhDow == 1 && yearLength == 385) || (rhDow == 2 && yearLength == 384)) return MATOS_BIT;
            if (rhDow == 4) return 0;
            if (rhDow == 6) return yearLength != 385 ? MATOS_BIT : MATOS_BIT | CHUKAS_BIT;
        }
        // Any other year shape or length combines no pair.
        return 0;
    }

    public static String getParshaString(Calendar c, boolean hebrew, boolean israel) {
        return getParshaString(HebDateTime.fromCalendar(c), hebrew, israel);
    }

    public static String getParshaString(HebDateTime inputDate) {
        return getParshaString(inputDate, false, false);
    }

    public static String getParshaString(HebDateTime inputDate, boolean hebrew, boolean israel) {
        // Move forward to the coming Shabbos (day 6).
        HebDateTime hebDate = inputDate.addDays((6 - inputDate.getDayOfWeek() + 7) % 7);
        return readingFor(hebDate, hebrew, israel);
    }

    /** True on the Shabbos that carries a holiday reading rather than the weekly parsha. */
    static boolean hasOwnReading(HebDateTime shabbos, boolean israel) {
        return holidayName(shabbos, israel) != null;
    }

    /**
     * The holiday whose reading replaces the weekly parsha on this Shabbos,
     * keyed off its Hebrew date, or null when the Shabbos has its own weekly parsha.
     */
    private static String holidayName(HebDateTime shabbos, boolean israel) {
        int d = shabbos.getDay();
        switch (shabbos.getMonth()) {
            // Only the Hebrew date is checked, not the weekday, so callers pass a Shabbos.
            case Tishrei: if (d <= 2)  return "Rosh Hashanah";
                          if (d == 10) return "Yom Kippur";
                          if (d >= 15 && d <= 21) return "Sukkos"; // chol hamoed reads Sukkos
                          if (d == 22) return "Shemini Atzeres";
                          if (d == 23 && !israel) return "Simchas Torah";
                          return null;
            // Nisan 22 is a holiday Shabbos only outside Israel.
            case Nisan:   return (d >= 15 && d <= (israel ? 21 : 22)) ? "Pesach" : null;
            case Sivan:   return (d == 6 || (d == 7 && !israel)) ? "Shavuos" : null;
            default:      return null;
        }
    }

    static String readingFor(HebDateTime hebDate, boolean hebrew, boolean israel) {
        String holiday = holidayName(hebDate, israel);
        if (holiday != null) {
            return hebrew ? HebrewText.holidayReading(holiday) : holiday;
        }

        // Hebrew parsha names, or the English transliterations.
        String[] names = hebrew ? HebrewText.PARSHIYOS : NAMES;

        int[] weekly = weekly(hebDate, israel);
        // Span 2 joins this parsha with the next NAMES entry.
        if (weekly[1] == 2) {
            return names[weekly[0]] + (hebrew ? "-" : " - ") + names[weekly[0] + 1];
        } else {
            return names[weekly[0]];
        }
    }

    /** The parsha string for a raw NAMES index. */
    static String name(int index, boolean hebrew) {
        return (hebrew ? HebrewText.PARSHIYOS : NAMES)[index];
    }

    /**
     * The weekly parsha for a Shabbos as its {@code {namesIndex, span}}, where
     * span is 2 when the parsha is read together with the next one. Before
     * Shabbos Bereshis it is Vayeilech or Haazinu.
     */
    static int[] weekly(HebDateTime hebDate, boolean israel) {
        int hebYear = hebDate.getYear();
        int rosh_hashana = HebDateTime.newYear(hebYear);
        // Tishrei 24 is 23 days after Tishrei 1. The loop below takes a fixed day mod 7 as the
        // weekday, with 6 for Shabbos.
        int shabbosBereshis = rosh_hashana + 23;

        // find Shabbos Bereshis: the first Shabbos from Tishrei 24
        while (Math.floorMod(shabbosBereshis, 7) != 6) {
            shabbosBereshis++;
        }

        int fixedDate = hebDate.getFixedDay();
        if (fixedDate < shabbosBereshis) {
            // Before Shabbos Bereshis: Vayeilech when Rosh Hashanah was on
            // Monday or Tuesday and this Shabbos is by the 9th, else Haazinu.
            int rh_dow = Math.floorMod(rosh_hashana, 7);
            boolean rhMonOrTue = rh_dow == 1 || rh_dow == 2;
            boolean isShabbosShuva = rhMonOrTue && hebDate.getDay() <= 9;
            if (isShabbosShuva) {
                return new int[]{51, 1}; //Vayeilech
            }
            return new int[]{52, 1}; //Haazinu
        }

        int parshaIndex = 0;

        // Nitzavim-Vayeilech are read together when the next Rosh Hashanah is on Thursday or Shabbos.
        int nextRhDow = Math.floorMod(HebDateTime.newYear(hebYear + 1), 7);
        boolean borderedByRh = nextRhDow == 4 || nextRhDow == 6;

        int mask = combinedMask(HebDateTime.isLeapYear(hebYear), Math.floorMod(rosh_hashana, 7), HebDateTime.daysInYear(hebYear));

        if (israel) {  // Israel reads a weekly parsha on the diaspora's extra Yom Tov Shabbos, so one pair fewer is combined
            // Nisan 22 is a holiday Shabbos only outside Israel. The pair then read apart is Matos
            // in a leap year, Behar otherwise.
            if (HebDateTime.of(hebYear, HebMonth.Nisan, 22).getDayOfWeek() == 6)
                mask &= ~(HebDateTime.isLeapYear(hebYear) ? MATOS_BIT : BEHAR_BIT);
            // Sivan 7 likewise, and Chukas-Balak is then read apart.
            if (HebDateTime.of(hebYear, HebMonth.Sivan, 7).getDayOfWeek() == 6)
                mask &= ~CHUKAS_BIT;
        }

        // Index 0, Bereshis, is never combined.
        boolean isCombined = isCombined(0, mask, borderedByRh);

        // Step week by week from Shabbos Bereshis, skipping holiday Shabbosos.
        for (int fixedDay = shabbosBereshis + 7; fixedDay <= hebDate.getFixedDay(); fixedDay += 7) {
            HebDateTime shabbos = HebDateTime.fromFixed(fixedDay);

            // Skipping leaves parshaIndex unchanged, so the next ordinary Shabbos resumes the
            // sequence.
            if (holidayName(shabbos, israel) != null) continue;  // no weekly parsha on a holiday shabbos

            parshaIndex += isCombined ? 2 : 1;
            isCombined = isCombined(parshaIndex, mask, borderedByRh);
        }

        // Indices from 53 (Vzos Habracha) up are held at 52, Haazinu.
        return new int[]{parshaIndex >= NAMES.length - 1 ? NAMES.length - 2 : parshaIndex, isCombined ? 2 : 1};

    }


    /**
     * index is the NAMES index about to be read. Only a pair's first parsha can be combined, and
     * Nitzavim follows the next Rosh Hashanah rather than the mask.
     */
    private static boolean isCombined(final int index, final int mask, final boolean borderedByRh) {
        switch (index) {
            case VAYAKHEL: return (mask & VAYAKHEL_BIT) != 0;
            case TAZRIA: return (mask & TAZRIA_BIT) != 0;
            case ACHAREI: return (mask & ACHAREI_BIT) != 0;
            case BEHAR: return (mask & BEHAR_BIT) != 0;
            case CHUKAS: return (mask & CHUKAS_BIT) != 0;
            case MATOS: return (mask & MATOS_BIT) != 0;
            case NITZAVIM: return borderedByRh;
            default: return false;
        }
    }

}
