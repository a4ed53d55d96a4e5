/*
 * Builds the Omer texts for a day numbered 1 to 49: the Hebrew count in three wordings, an English
 * count and the day's sefirah pair. Each public method first validates the day with check. It then
 * assembles the text from fixed word tables indexed by the number, splitting any day of 7 or more
 * into whole weeks (day / 7) and leftover days (day % 7).
 */
package com.pelvemex.sunsettimer;

/** Text for the Omer: the bracha and each day's count in Hebrew and English,
 *  including the nusach variants of the Hebrew count. */
public final class OmerText {

    /** Which wording of the Hebrew count to use. */
    public enum Nusach { ASHKENAZ, SEFARD, EDOT_HAMIZRACH }

    public static final String PREF_MIDDAH = "omer_middah";
    public static final String PREF_BRACHA = "omer_bracha";
    public static final String BRACHA =
            "\u05d1\u05e8\u05d5\u05da \u05d0\u05ea\u05d4 \u05d4\u05f3 \u05d0\u05dc\u05e7\u05d9\u05e0\u05d5 \u05de\u05dc\u05da \u05d4\u05e2\u05d5\u05dc\u05dd, \u05d0\u05e9\u05e8 \u05e7\u05d3\u05e9\u05e0\u05d5 \u05d1\u05de\u05e6\u05d5\u05ea\u05d9\u05d5 \u05d5\u05e6\u05d5\u05e0\u05d5 \u05e2\u05dc \u05e1\u05e4\u05d9\u05e8\u05ea \u05d4\u05e2\u05d5\u05de\u05e8";

    public static final String BRACHA_ENGLISH =
            "Blessed are You, Hashem our God, King of the universe, who made us holy"
                    + " with His commandments and commanded us to count the Omer.";

    /**
     * Indexed by the value 1 to 9; index 0 is an empty placeholder so that the index equals the
     * number.
     */
    private static final String[] UNITS = {"", "\u05d0\u05d7\u05d3", "\u05e9\u05e0\u05d9\u05dd",
            "\u05e9\u05dc\u05e9\u05d4", "\u05d0\u05e8\u05d1\u05e2\u05d4", "\u05d7\u05de\u05e9\u05d4",
            "\u05e9\u05e9\u05d4", "\u05e9\u05d1\u05e2\u05d4", "\u05e9\u05de\u05d5\u05e0\u05d4",
            "\u05ea\u05e9\u05e2\u05d4"};
    /**
     * Indexed by the tens digit, taken as n / 10 with a range of 1 to 4; index 0 is unused.
     */
    private static final String[] TENS = {"", "\u05e2\u05e9\u05e8\u05d4", "\u05e2\u05e9\u05e8\u05d9\u05dd",
            "\u05e9\u05dc\u05e9\u05d9\u05dd", "\u05d0\u05e8\u05d1\u05e2\u05d9\u05dd"};

    /** The seven sefirot, in the order of their days (1-7 within a week). */
    private static final String[] SEFIROS = {"\u05d7\u05e1\u05d3", "\u05d2\u05d1\u05d5\u05e8\u05d4",
            "\u05ea\u05e4\u05d0\u05e8\u05ea", "\u05e0\u05e6\u05d7", "\u05d4\u05d5\u05d3", "\u05d9\u05e1\u05d5\u05d3",
            "\u05de\u05dc\u05db\u05d5\u05ea"};

    /**
     * Entries 0 and 1 are empty because numbers below 20 are taken whole from EN_UNITS.
     */
    private static final String[] EN_TENS = {"", "", "twenty", "thirty", "forty"};
    private static final String[] EN_UNITS = {"", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen",
            "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};

    private OmerText() { }

    /** The Hebrew count in the Ashkenaz wording. */
    public static String hebrew(int omerDay) {
        return hebrew(omerDay, Nusach.ASHKENAZ);
    }

    public static String hebrew(int omerDay, Nusach nusach) {
        check(omerDay);
        // The day count comes first. For EDOT_HAMIZRACH the closing word goes right after it,
        // before the weeks clause, while the other two wordings add theirs at the very end.
        StringBuilder sb = new StringBuilder("\u05d4\u05d9\u05d5\u05dd ").append(hebrewDays(omerDay));
        if (nusach == Nusach.EDOT_HAMIZRACH) sb.append(" \u05dc\u05e2\u05d5\u05de\u05e8");
        if (omerDay >= 7) {
            // Example: day 16 gives 2 weeks and 2 days, each using its special two-form; day 14
            // gives 0 days, so no days clause is added.
            int weeks = omerDay / 7;
            int days = omerDay % 7;
            sb.append(", \u05e9\u05d4\u05dd ")
                    .append(weeks == 1 ? "\u05e9\u05d1\u05d5\u05e2 \u05d0\u05d7\u05d3"
                            : weeks == 2 ? "\u05e9\u05e0\u05d9 \u05e9\u05d1\u05d5\u05e2\u05d5\u05ea"
                            : UNITS[weeks] + " \u05e9\u05d1\u05d5\u05e2\u05d5\u05ea");
            if (days > 0) {
                sb.append(" \u05d5").append(days == 1 ? "\u05d9\u05d5\u05dd \u05d0\u05d7\u05d3"
                        : days == 2 ? "\u05e9\u05e0\u05d9 \u05d9\u05de\u05d9\u05dd"
                        : UNITS[days] + " \u05d9\u05de\u05d9\u05dd");
            }
        }
        if (nusach == Nusach.SEFARD) sb.append(" \u05d1\u05e2\u05d5\u05de\u05e8");
        else if (nusach == Nusach.ASHKENAZ) sb.append(" \u05dc\u05e2\u05d5\u05de\u05e8");
        return sb.toString();
    }

    private static String hebrewDays(int n) {
        if (n == 1) return "\u05d9\u05d5\u05dd \u05d0\u05d7\u05d3";
        if (n == 2) return "\u05e9\u05e0\u05d9 \u05d9\u05de\u05d9\u05dd";
        // Values 3 to 9 use UNITS with a plural suffix; 11 to 19 use UNITS[n - 10] with a teen
        // form, so 13 uses UNITS[3].
        if (n < 10) return UNITS[n] + " \u05d9\u05de\u05d9\u05dd";
        if (n == 10) return "\u05e2\u05e9\u05e8\u05d4 \u05d9\u05de\u05d9\u05dd";
        if (n < 20) return UNITS[n - 10] + " \u05e2\u05e9\u05e8 \u05d9\u05d5\u05dd";
        // From 20 up, a round number uses TENS alone, so 30 uses TENS[3]. Any other number puts
        // the units first and joins them to the tens with a conjunction, so 23 gives UNITS[3]
        // followed by TENS[2].
        return n % 10 == 0 ? TENS[n / 10] + " \u05d9\u05d5\u05dd"
                : UNITS[n % 10] + " \u05d5" + TENS[n / 10] + " \u05d9\u05d5\u05dd";
    }

    public static String english(int omerDay) {
        check(omerDay);
        StringBuilder sb = new StringBuilder("Today is ").append(englishNumber(omerDay))
                .append(omerDay == 1 ? " day" : " days");
        if (omerDay >= 7) {
            int weeks = omerDay / 7;
            int days = omerDay % 7;
            // Only day 7 reads "which is one week". Later days use "are", so day 15 gives "Today
            // is fifteen days, which are two weeks and one day, of the Omer."
            sb.append(", which ").append(omerDay == 7 ? "is " : "are ")
                    .append(englishNumber(weeks)).append(weeks == 1 ? " week" : " weeks");
            if (days > 0) {
                sb.append(" and ").append(englishNumber(days))
                        .append(days == 1 ? " day" : " days");
            }
            sb.append(",");
        }
        return sb.append(" of the Omer.").toString();
    }

    private static String englishNumber(int n) {
        // Covers 0 to 49. Numbers below 20 come straight from EN_UNITS; larger ones take the tens
        // word plus a hyphenated unit, so 23 gives "twenty-three" and 40 gives "forty".
        if (n < 20) return EN_UNITS[n];
        return n % 10 == 0 ? EN_TENS[n / 10]
                : EN_TENS[n / 10] + "-" + EN_UNITS[n % 10];
    }

    /** The day's sefirot pair, e.g. chesed shebigvurah for day 8. */
    public static String sefirah(int omerDay) {
        check(omerDay);
        // The leftover day picks the first sefirah and the week picks the second: day 8 gives
        // SEFIROS[0] with SEFIROS[1], and day 49 gives SEFIROS[6] twice.
        return SEFIROS[(omerDay - 1) % 7] + " \u05e9\u05d1" + SEFIROS[(omerDay - 1) / 7];
    }

    public static String sefirahEnglish(int omerDay) {
        return Transliteration.sefirah(omerDay, Transliteration.Style.ASHKENAZI);
    }

    private static void check(int omerDay) {
        // Rejecting anything outside 1 to 49 keeps every table index above in range.
        if (omerDay < 1 || omerDay > 49) {
            throw new IllegalArgumentException("Omer day " + omerDay);
        }
    }
}
