/*
 * Turns numbers and Hebrew dates into Hebrew display strings, translates English tractate and
 * holiday-reading names, and holds a table of parsha names. number builds a numeral from the
 * letter tables below, and date and dayMonth join it with month. The name lookups are plain
 * switches that return their input when nothing matches, so an unlisted name shows in English
 * instead of failing. No state is kept between calls, and every member is static.
 */
package com.pelvemex.sunsettimer;

/** Hebrew text for display: numbers, dates, months, Gemara tractates, holiday readings and
 *  parshiyos. */
public final class HebrewText {

    /**
     * Private so the class is never instantiated; it only holds static helpers.
     */
    private HebrewText() {
    }

    /** Hebrew numeral with geresh or gershayim. Only the last three digits count. */
    public static String number(int n) {
        // floorMod keeps n in 0..999 even for negative input (-1 becomes 999), so a year such as
        // 5785 is written from 785 and the thousands are dropped.
        n = Math.floorMod(n, 1000);
        StringBuilder letters = new StringBuilder();
        // hundreds is 0..9 here, but HUNDREDS only reaches index 4, so the loop spells 5..9
        // hundreds by repeating the 400 letter. For 785, hundreds is 7: the loop appends
        // HUNDREDS[4] and leaves 3, and HUNDREDS[3] is appended after it.
        int hundreds = n / 100;
        while (hundreds >= 4) {
            letters.append(HUNDREDS[4]);   // 400 repeats for hundreds above it
            hundreds -= 4;
        }
        // After the loop hundreds is 0..3, and 0 appends the empty entry.
        letters.append(HUNDREDS[hundreds]);
        int rest = n % 100;
        // A remainder of 15 or 16 is written as the pairs 9+6 and 9+7 instead of ten plus five or
        // six; every other remainder goes through the general branch.
        if (rest == 15) {
            letters.append("\u05d8\u05d5");                 // 9+6
        } else if (rest == 16) {
            letters.append("\u05d8\u05d6");                 // 9+7
        } else {
            // Zero digits map to empty entries, so 10 yields one letter and 0 yields none. For 85
            // this appends TENS[8] then ONES[5].
            letters.append(TENS[rest / 10]).append(ONES[rest % 10]);
        }
        // Letters are empty only when n was a multiple of 1000, so 0 and 1000 both return an empty
        // string with no mark.
        if (letters.length() == 0) return "";
        // Each table entry is a single char, so length counts letters. For 400, only HUNDREDS[4]
        // is appended, and it gets a geresh.
        if (letters.length() == 1) return letters + GERESH; // geresh after a single letter
        // With two or more letters, the gershayim goes between the last two. For 785 the four
        // letters come back as the first three, the gershayim, then the fourth.
        return letters.substring(0, letters.length() - 1) + GERSHAYIM + letters.charAt(letters.length() - 1);
    }

    /**
     * Indexed by the ones digit 0..9. Index 0 is empty, so a zero digit adds nothing.
     */
    private static final String[] ONES = {"", "\u05d0", "\u05d1", "\u05d2", "\u05d3", "\u05d4", "\u05d5", "\u05d6",
            "\u05d7", "\u05d8"};
    /**
     * Indexed by the tens digit 0..9, with the same empty entry at 0.
     */
    private static final String[] TENS = {"", "\u05d9", "\u05db", "\u05dc", "\u05de", "\u05e0", "\u05e1", "\u05e2",
            "\u05e4", "\u05e6"};
    /**
     * Indexed by hundreds 0..4 only. number never reads past 4, because it peels off fours first.
     */
    private static final String[] HUNDREDS = {"", "\u05e7", "\u05e8", "\u05e9", "\u05ea"};

    /**
     * The same geresh character also ends the AdarI and AdarII names in month.
     */
    private static final String GERESH = "\u05f3";
    private static final String GERSHAYIM = "\u05f4";

    public static String month(HebMonth m) {
        switch (m) {
            case Tishrei: return "\u05ea\u05e9\u05e8\u05d9";
            case Cheshvan: return "\u05d7\u05e9\u05d5\u05df";
            case Kislev: return "\u05db\u05e1\u05dc\u05d5";
            case Tevet: return "\u05d8\u05d1\u05ea";
            case Shevat: return "\u05e9\u05d1\u05d8";
            case Adar: return "\u05d0\u05d3\u05e8";
            case AdarI: return "\u05d0\u05d3\u05e8 \u05d0\u05f3";
            case AdarII: return "\u05d0\u05d3\u05e8 \u05d1\u05f3";
            case Nisan: return "\u05e0\u05d9\u05e1\u05df";
            case Iyar: return "\u05d0\u05d9\u05d9\u05e8";
            case Sivan: return "\u05e1\u05d9\u05d5\u05df";
            case Tammuz: return "\u05ea\u05de\u05d5\u05d6";
            case Av: return "\u05d0\u05d1";
            // Every HebMonth constant without its own case gets this name, and a null month throws
            // NullPointerException from the switch.
            default: return "\u05d0\u05dc\u05d5\u05dc";
        }
    }

    public static String date(HebDateTime h) {
        // The year also goes through number, so only its last three digits show; year 5785 appears
        // as the numeral for 785. The three parts are separated by single spaces.
        return number(h.getDay()) + " " + month(h.getMonth()) + " " + number(h.getYear());
    }

    public static String dayMonth(HebDateTime h) {
        // Same as date without the year.
        return number(h.getDay()) + " " + month(h.getMonth());
    }

    public static String masechta(String englishName) {
        // A String switch throws NullPointerException on null. Cases match only the exact English
        // spelling, including spaces and capitals. Anything else reaches the default and is
        // returned unchanged.
        switch (englishName) {
            case "Berachos": return "\u05d1\u05e8\u05db\u05d5\u05ea";
            case "Shabbos": return "\u05e9\u05d1\u05ea";
            case "Eruvin": return "\u05e2\u05d9\u05e8\u05d5\u05d1\u05d9\u05df";
            case "Pesachim": return "\u05e4\u05e1\u05d7\u05d9\u05dd";
            case "Shekalim": return "\u05e9\u05e7\u05dc\u05d9\u05dd";
            case "Yoma": return "\u05d9\u05d5\u05de\u05d0";
            case "Sukkah": return "\u05e1\u05d5\u05db\u05d4";
            case "Beitzah": return "\u05d1\u05d9\u05e6\u05d4";
            // holidayReading maps Rosh Hashanah to the same Hebrew string, but the two switches
            // are separate, so editing one leaves the other as it was.
            case "Rosh Hashanah": return "\u05e8\u05d0\u05e9 \u05d4\u05e9\u05e0\u05d4";
            case "Taanis": return "\u05ea\u05e2\u05e0\u05d9\u05ea";
            case "Megillah": return "\u05de\u05d2\u05d9\u05dc\u05d4";
            case "Moed Katan": return "\u05de\u05d5\u05e2\u05d3 \u05e7\u05d8\u05df";
            case "Chagigah": return "\u05d7\u05d2\u05d9\u05d2\u05d4";
            case "Yevamos": return "\u05d9\u05d1\u05de\u05d5\u05ea";
            case "Kesuvos": return "\u05db\u05ea\u05d5\u05d1\u05d5\u05ea";
            case "Nedarim": return "\u05e0\u05d3\u05e8\u05d9\u05dd";
            case "Nazir": return "\u05e0\u05d6\u05d9\u05e8";
            case "Sotah": return "\u05e1\u05d5\u05d8\u05d4";
            case "Gittin": return "\u05d2\u05d9\u05d8\u05d9\u05df";
            case "Kidushin": return "\u05e7\u05d9\u05d3\u05d5\u05e9\u05d9\u05df";
            case "Bava Kama": return "\u05d1\u05d1\u05d0 \u05e7\u05de\u05d0";
            case "Bava Metzia": return "\u05d1\u05d1\u05d0 \u05de\u05e6\u05d9\u05e2\u05d0";
            case "Bava Basra": return "\u05d1\u05d1\u05d0 \u05d1\u05ea\u05e8\u05d0";
            case "Sanhedrin": return "\u05e1\u05e0\u05d4\u05d3\u05e8\u05d9\u05df";
            case "Makkos": return "\u05de\u05db\u05d5\u05ea";
            case "Shevuos": return "\u05e9\u05d1\u05d5\u05e2\u05d5\u05ea";
            case "Avodah Zarah": return "\u05e2\u05d1\u05d5\u05d3\u05d4 \u05d6\u05e8\u05d4";
            case "Horayos": return "\u05d4\u05d5\u05e8\u05d9\u05d5\u05ea";
            case "Zevachim": return "\u05d6\u05d1\u05d7\u05d9\u05dd";
            case "Menachos": return "\u05de\u05e0\u05d7\u05d5\u05ea";
            case "Chulin": return "\u05d7\u05d5\u05dc\u05d9\u05df";
            case "Bechoros": return "\u05d1\u05db\u05d5\u05e8\u05d5\u05ea";
            case "Erchin": return "\u05e2\u05e8\u05db\u05d9\u05df";
            case "Temurah": return "\u05ea\u05de\u05d5\u05e8\u05d4";
            case "Kerisus": return "\u05db\u05e8\u05d9\u05ea\u05d5\u05ea";
            case "Meilah": return "\u05de\u05e2\u05d9\u05dc\u05d4";
            case "Kinnim": return "\u05e7\u05d9\u05e0\u05d9\u05dd";
            case "Tamid": return "\u05ea\u05de\u05d9\u05d3";
            case "Middos": return "\u05de\u05d3\u05d5\u05ea";
            case "Niddah": return "\u05e0\u05d3\u05d4";
            default: return englishName;
        }
    }

    /** Hebrew name of a holiday reading; unknown names are returned unchanged. */
    static String holidayReading(String englishName) {
        // Follows the same rules as masechta: exact spelling only, null throws, and unknown names
        // pass through.
        switch (englishName) {
            case "Rosh Hashanah": return "\u05e8\u05d0\u05e9 \u05d4\u05e9\u05e0\u05d4";
            case "Yom Kippur": return "\u05d9\u05d5\u05dd \u05db\u05d9\u05e4\u05d5\u05e8";
            case "Sukkos": return "\u05e1\u05d5\u05db\u05d5\u05ea";
            case "Shemini Atzeres": return "\u05e9\u05de\u05d9\u05e0\u05d9 \u05e2\u05e6\u05e8\u05ea";
            case "Simchas Torah": return "\u05e9\u05de\u05d7\u05ea \u05ea\u05d5\u05e8\u05d4";
            case "Pesach": return "\u05e4\u05e1\u05d7";
            case "Shavuos": return "\u05e9\u05d1\u05d5\u05e2\u05d5\u05ea";
            default: return englishName;
        }
    }

    /**
     * Array position is the only key, so inserting, removing or reordering an entry changes the
     * name found at every later index. Some entries are two words separated by a space.
     */
    static final String[] PARSHIYOS = {
            "\u05d1\u05e8\u05d0\u05e9\u05d9\u05ea", "\u05e0\u05d7",
            "\u05dc\u05da \u05dc\u05da", "\u05d5\u05d9\u05e8\u05d0", "\u05d7\u05d9\u05d9 \u05e9\u05e8\u05d4",
            "\u05ea\u05d5\u05dc\u05d3\u05d5\u05ea", "\u05d5\u05d9\u05e6\u05d0", "\u05d5\u05d9\u05e9\u05dc\u05d7",
            "\u05d5\u05d9\u05e9\u05d1", "\u05de\u05e7\u05e5", "\u05d5\u05d9\u05d2\u05e9", "\u05d5\u05d9\u05d7\u05d9",
            "\u05e9\u05de\u05d5\u05ea", "\u05d5\u05d0\u05e8\u05d0", "\u05d1\u05d0", "\u05d1\u05e9\u05dc\u05d7",
            "\u05d9\u05ea\u05e8\u05d5", "\u05de\u05e9\u05e4\u05d8\u05d9\u05dd", "\u05ea\u05e8\u05d5\u05de\u05d4",
            "\u05ea\u05e6\u05d5\u05d4", "\u05db\u05d9 \u05ea\u05e9\u05d0", "\u05d5\u05d9\u05e7\u05d4\u05dc",
            "\u05e4\u05e7\u05d5\u05d3\u05d9", "\u05d5\u05d9\u05e7\u05e8\u05d0", "\u05e6\u05d5",
            "\u05e9\u05de\u05d9\u05e0\u05d9", "\u05ea\u05d6\u05e8\u05d9\u05e2", "\u05de\u05e6\u05d5\u05e8\u05e2",
            "\u05d0\u05d7\u05e8\u05d9 \u05de\u05d5\u05ea", "\u05e7\u05d3\u05d5\u05e9\u05d9\u05dd",
            "\u05d0\u05de\u05d5\u05e8", "\u05d1\u05d4\u05e8", "\u05d1\u05d7\u05d5\u05e7\u05d5\u05ea\u05d9",
            "\u05d1\u05de\u05d3\u05d1\u05e8", "\u05e0\u05e9\u05d0", "\u05d1\u05d4\u05e2\u05dc\u05d5\u05ea\u05da",
            "\u05e9\u05dc\u05d7", "\u05e7\u05e8\u05d7", "\u05d7\u05d5\u05e7\u05ea", "\u05d1\u05dc\u05e7",
            "\u05e4\u05d9\u05e0\u05d7\u05e1", "\u05de\u05d8\u05d5\u05ea", "\u05de\u05e1\u05e2\u05d9",
            "\u05d3\u05d1\u05e8\u05d9\u05dd", "\u05d5\u05d0\u05ea\u05d7\u05e0\u05df", "\u05e2\u05e7\u05d1",
            "\u05e8\u05d0\u05d4", "\u05e9\u05d5\u05e4\u05d8\u05d9\u05dd", "\u05db\u05d9 \u05ea\u05e6\u05d0",
            "\u05db\u05d9 \u05ea\u05d1\u05d5\u05d0", "\u05e0\u05e6\u05d1\u05d9\u05dd", "\u05d5\u05d9\u05dc\u05da",
            "\u05d4\u05d0\u05d6\u05d9\u05e0\u05d5", "\u05d5\u05d6\u05d0\u05ea \u05d4\u05d1\u05e8\u05db\u05d4",
    };

}
