/*
 * Builds transliterated omer texts (the blessing, the day's count and its sefirah) in Ashkenazi or
 * Sephardi pronunciation, chosen through a Style value. isOn and style both read the same
 * preference, defaulting to OFF. Only the two explicit style keys override the community choice,
 * so "auto", "off" or any other value falls back to Minhag. omerCount puts together the day words
 * from days, then the weeks-and-days clause from the word tables. It places the omer word
 * according to the nusach. Days outside 1 to 49 are rejected by check before any table is indexed.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

/**
 * Transliterated omer texts. Style follows the user's community by default, or the pref
 * explicitly.
 */
public final class Transliteration {
    private Transliteration() {}

    /** Pref key. */
    public static final String PREF = "transliteration";
    /** Style chosen by the user's community. */
    public static final String BY_COMMUNITY = "auto";
    public static final String ASHKENAZI = "ashkenazi";
    public static final String SEPHARDI = "sephardi";
    public static final String OFF = "off";

    public enum Style { ASHKENAZI, SEPHARDI }

    /**
     * Whether transliteration is shown: the pref is not "off" and the UI is not Hebrew.
     */
    static boolean isOn(Context context) {
        return !OFF.equals(MyPreferenceManager.loadString(context, PREF, OFF))
                && !AppLocale.isHebrew(context);
    }

    /** Which tradition's pronunciation to use: pref override, else the user's community. */
    static Style style(Context context) {
        // The default is OFF here too. OFF and BY_COMMUNITY are not tested, so both reach the
        // community fallback.
        String pref = MyPreferenceManager.loadString(context, PREF, OFF);
        if (ASHKENAZI.equals(pref)) return Style.ASHKENAZI;
        if (SEPHARDI.equals(pref)) return Style.SEPHARDI;
        return forCommunity(Minhag.community(context));
    }

    static Style forCommunity(String community) {
        return Minhag.isSephardi(community) ? Style.SEPHARDI : Style.ASHKENAZI;
    }

    /** The pre-count bracha. */
    public static String omerBracha(Style style) {
        return style == Style.ASHKENAZI
                ? "Boruch atoh Adonoy Elohaynu melech ho'olom, asher kid'shonu b'mitzvosov v'tzivonu al s'firas ho'omer"
                : "Baruch atah Adonai Eloheinu melech ha'olam, asher kid'shanu b'mitzvotav v'tzivanu al s'firat ha'omer";
    }

    /**
     * The count for omer {@code day} in the given {@link OmerText.Nusach}: Edot HaMizrach puts
     * the omer word after the days, the others at the end.
     */
    public static String omerCount(int day, OmerText.Nusach nusach, Style style) {
        check(day);
        boolean ah = style == Style.ASHKENAZI;
        // SEFARD takes the "in the omer" form; every other nusach takes the "to the omer" form.
        String unit = nusach == OmerText.Nusach.SEFARD ? (ah ? "bo'omer" : "ba'omer") : (ah ? "lo'omer" : "la'omer");
        StringBuilder s = new StringBuilder("Hayom ").append(days(day, ah));
        if (nusach == OmerText.Nusach.EDOT_HAMIZRACH) s.append(' ').append(unit);
        // Example: day 23 in SEFARD, Ashkenazi style: days gives "sh'loshoh v'esrim yom", weeks 3
        // gives "sh'loshoh shovu'os" and the remainder 2 gives "ush'nay yomim". The result is
        // "Hayom sh'loshoh v'esrim yom, shehaym sh'loshoh shovu'os ush'nay yomim bo'omer".
        if (day >= 7) {
            int weeks = day / 7;
            int days = day % 7;
            s.append(ah ? ", shehaym " : ", shehem ");
            if (weeks == 1) s.append(ah ? "shovua echod" : "shavua echad");
            else if (weeks == 2) s.append(ah ? "sh'nay shovu'os" : "sh'nei shavu'ot");
            else s.append((ah ? A_UNITS : S_UNITS)[weeks]).append(ah ? " shovu'os" : " shavu'ot");
            // The remainder runs from 0 to 6, which matches the seven-entry REST tables; 0 adds
            // nothing.
            if (days > 0) s.append(' ').append((ah ? A_REST : S_REST)[days]);
        }
        if (nusach != OmerText.Nusach.EDOT_HAMIZRACH) s.append(' ').append(unit);
        return s.toString();
    }

    /** The sefirah of the day, e.g. "Chesed sheb'Gevurah". */
    public static String sefirah(int day, Style style) {
        check(day);
        String[] names = style == Style.ASHKENAZI ? A_SEFIROS : S_SEFIROS;
        // The inner sefirah cycles with the day and the outer one follows the week. Example: day
        // 10 gives names[2] and names[1], so "Tiferes sheb'Gevurah".
        return names[(day - 1) % 7] + " sheb'" + names[(day - 1) / 7];
    }

    /** The number of days in words, Ashkenazi or Sephardi pronunciation. */
    private static String days(int n, boolean ah) {
        String[] unit = ah ? A_UNITS : S_UNITS;
        String yom = ah ? "yomim" : "yamim";
        if (n == 1) return ah ? "yom echod" : "yom echad";
        if (n == 2) return (ah ? "sh'nay" : "sh'nei") + " " + yom;
        // Covers 3 to 9, which take the plural day word.
        if (n < 10) return unit[n] + " " + yom;
        if (n == 10) return (ah ? "asoroh" : "asara") + " " + yom;
        String osor = ah ? "osor" : "asar";
        if (n == 11) return "achad " + osor + " yom";
        if (n == 12) return (ah ? "sh'naym" : "sh'neim") + " " + osor + " yom";
        // Covers 13 to 19, which use the singular "yom"; for example, 15 gives "chamishoh osor
        // yom".
        if (n < 20) return unit[n - 10] + " " + osor + " yom";
        // For 20 to 49, n / 10 is 2 to 4, so the first two TENS entries are never read.
        String tens = (ah ? A_TENS : S_TENS)[n / 10];
        if (n % 10 == 0) return tens + " yom";
        // The conjunction is joined straight onto the tens word; for example, 31 gives "echod
        // ush'loshim yom".
        return unit[n % 10] + " " + TENS_AND[n / 10] + tens + " yom";
    }

    private static void check(int day) {
        if (day < 1 || day > 49) throw new IllegalArgumentException("Omer day " + day);
    }

    // Number words, indexed by value.
    private static final String[] A_UNITS = {"", "echod", "sh'nayim", "sh'loshoh", "arbo'oh",
            "chamishoh", "shishoh", "shiv'oh", "sh'monoh", "tish'oh"};
    private static final String[] S_UNITS = {"", "echad", "sh'nayim", "sh'losha", "arba'a",
            "chamisha", "shisha", "shiv'a", "sh'mona", "tish'a"};
    private static final String[] A_TENS = {"", "", "esrim", "sh'loshim", "arbo'im"};
    private static final String[] S_TENS = {"", "", "esrim", "sh'loshim", "arba'im"};
    private static final String[] TENS_AND = {"", "", "v'", "u", "v'"};
    private static final String[] A_REST = {"", "v'yom echod", "ush'nay yomim", "ush'loshoh yomim",
            "v'arbo'oh yomim", "vachamishoh yomim", "v'shishoh yomim"};
    private static final String[] S_REST = {"", "v'yom echad", "ush'nei yamim", "ush'losha yamim",
            "v'arba'a yamim", "vachamisha yamim", "v'shisha yamim"};
    private static final String[] A_SEFIROS = {"Chesed", "Gevurah", "Tiferes", "Netzach", "Hod", "Yesod", "Malchus"};
    private static final String[] S_SEFIROS = {"Chesed", "Gevurah", "Tiferet", "Netzach", "Hod", "Yesod", "Malchut"};
}
