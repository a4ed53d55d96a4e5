package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Daily portions of the Jewish learning cycles, in English or Hebrew.
 */
public final class DailyLearning {

    private DailyLearning() {
    }

    /** The learning cycles of {@link DailyLearning}. */
    public enum Cycle {
        /** Mishnah Yomis: two mishnayos a day. */
        MISHNAH_YOMIS,
        /** Rambam: three chapters a day. */
        RAMBAM_3,
        /** Rambam: one chapter a day. */
        RAMBAM_1,
        /** Nach Yomi: one chapter a day. */
        NACH_YOMI,
        /** Yerushalmi Yomi, Vilna edition. */
        YERUSHALMI_VILNA,
        /** Yerushalmi Yomi, Schottenstein edition. */
        YERUSHALMI_SCHOTTENSTEIN,
        /** Tehillim: the whole book once a month, by Hebrew day of month. */
        TEHILLIM,
        /** Kitzur Shulchan Arukh, keyed to the Hebrew date. */
        KITZUR,
        /** Arukh HaShulchan. */
        ARUKH_HASHULCHAN,
        /** Chofetz Chaim, keyed to the Hebrew date. */
        CHOFETZ_CHAIM,
        /** Shemiras Halashon, keyed to the Hebrew date. */
        SHEMIRAS_HALASHON,
        /** Chitas: the day's Chumash. */
        CHUMASH_CHITAS,
        /** Chitas: the day's Tanya. */
        TANYA,
        /** The day's Hayom Yom entry. */
        HAYOM_YOM,
        /** Sefer HaMitzvos. */
        SEFER_HAMITZVOS,
    }

    /** Start of the Mishnah Yomis cycle. */
    private static final int MISHNAH_START = HebDateTime.gregorianToFixed(1947, 5, 20);
    /** Start of the Rambam and Sefer HaMitzvos cycles. */
    private static final int RAMBAM_START = HebDateTime.gregorianToFixed(1984, 4, 29);
    /** Start of the Nach Yomi cycle. */
    private static final int NACH_START = HebDateTime.gregorianToFixed(2007, 11, 1);
    /** Explicit chapter texts for the first Rambam sections, one per chapter. */
    private static final String[][] RAMBAM_INTRO = {
            {"1-21", "22-33", "34-45"},
            {"1-83", "84-166", "167-248"},
            {"1-122", "123-245", "246-365"},
            {"1:1-4:8", "5:1-9:9", "10:1-14:10"},
    };
    /** Start of the Vilna Yerushalmi cycle. */
    private static final int VILNA_START = HebDateTime.gregorianToFixed(1980, 2, 2);
    /** Start of the Schottenstein Yerushalmi cycle. */
    private static final int SCHOTTENSTEIN_START = HebDateTime.gregorianToFixed(2022, 11, 14);

    /** One row per Vilna Yerushalmi tractate, in cycle order: {mishnah tractate index, dapim}. */
    private static final int[][] VILNA =
        {
            {0, 68}, {1, 37}, {2, 34}, {3, 44}, {4, 31}, {5, 59}, {6, 26}, {7, 33},
            {8, 28}, {9, 20}, {10, 13}, {11, 92}, {12, 65}, {13, 71}, {17, 22},
            {18, 22}, {15, 42}, {16, 26}, {19, 26}, {14, 33}, {20, 34}, {22, 22},
            {21, 19}, {23, 85}, {24, 72}, {27, 47}, {25, 40}, {26, 47}, {28, 54},
            {29, 48}, {30, 44}, {31, 37}, {32, 34}, {35, 44}, {34, 9}, {33, 57},
            {37, 37}, {39, 19}, {57, 13}
        };

    /** One row per Schottenstein Yerushalmi tractate, in cycle order: {mishnah tractate index, dapim}. */
    private static final int[][] SCHOTTENSTEIN =
        {
            {0, 94}, {1, 73}, {2, 77}, {3, 84}, {4, 87}, {5, 107}, {6, 46},
            {7, 59}, {8, 49}, {9, 42}, {10, 26}, {11, 113}, {12, 71}, {13, 86},
            {14, 61}, {15, 57}, {16, 33}, {17, 49}, {18, 27}, {19, 31}, {20, 41},
            {22, 28}, {21, 23}, {23, 88}, {24, 77}, {25, 42}, {26, 53}, {27, 52},
            {28, 53}, {29, 53}, {30, 40}, {31, 35}, {32, 39}, {33, 75}, {35, 49},
            {37, 34}, {34, 11}, {39, 18}, {57, 11},
        };

    /** The 30-day Tehillim cycle: one row per Hebrew day of month, either
     *  {@code {first chapter, last chapter}} or {@code {chapter, first verse,
     *  last verse}} ({@code {119, 1, 96}} means Tehillim 119:1-96). */
    private static final int[][] TEHILLIM_DAYS =
        {
            {1, 9}, {10, 17}, {18, 22}, {23, 28}, {29, 34}, {35, 38}, {39, 43},
            {44, 48}, {49, 54}, {55, 59}, {60, 65}, {66, 68}, {69, 71}, {72, 76},
            {77, 78}, {79, 82}, {83, 87}, {88, 89}, {90, 96}, {97, 103},
            {104, 105}, {106, 107}, {108, 112}, {113, 118}, {119, 1, 96},
            {119, 97, 176}, {120, 134}, {135, 139}, {140, 144}, {145, 150},
        };

    /** Parsed comma-separated day tables, keyed by the source array. */
    private static final Map<String[], int[][]> PARSED = new HashMap<>();

    /** Start of the Arukh HaShulchan cycle. */
    private static final int ARUKH_START = HebDateTime.gregorianToFixed(2020, 5, 29);
    /**
     * Indexed by the section number 1-4 parsed from each cell. Slot 0 is not reached by those
     * numbers.
     */
    private static final String[] ARUKH_SECTIONS =
        {"", "Orach Chaim", "Yoreh De'ah", "Even HaEzer", "Choshen Mishpat"};
    /** Hebrew section names, indexed like {@link #ARUKH_SECTIONS}: 1=OC, 2=YD,
     *  3=EH, 4=CM. */
    private static final String[] ARUKH_SECTIONS_HE =
        {"", "אורח חיים", "יורה דעה", "אבן העזר", "חושן משפט"};


    /**
     * The day's portion(s) in the given cycle, in English, or in Hebrew when
     * {@code hebrew} is set.
     */
    public static String describe(Cycle cycle, int day, boolean hebrew) {
        // Same as the four-argument form with israel false.
        return describe(cycle, day, hebrew, false);
    }

    /**
     * day is a fixed day number on the scale gregorianToFixed returns. israel affects only the
     * Chitas Chumash portion.
     */
    public static String describe(Cycle cycle, int day, boolean hebrew, boolean israel) {
        switch (cycle) {
            case MISHNAH_YOMIS:
                return mishnah(day, hebrew);
            case RAMBAM_1:
                return rambam1(day, hebrew);
            case RAMBAM_3:
                return rambam3(day, hebrew);
            case NACH_YOMI:
                return nach(day, hebrew);
            case YERUSHALMI_SCHOTTENSTEIN:
                return yerushalmi(day, false, hebrew);
            case YERUSHALMI_VILNA:
                return yerushalmi(day, true, hebrew);
            case KITZUR:
                return byHebrewDate(day, LearningCalendarData.KITZUR_DAYS, LearningCalendarData.KITZUR_EN, LearningCalendarData.KITZUR_HE, hebrew);
            case ARUKH_HASHULCHAN:
                return arukhHaShulchan(day, hebrew);
            case CHOFETZ_CHAIM:
                return byHebrewDate(day, LearningCalendarData.CHOFETZ_CHAIM_DAYS, LearningCalendarData.CHOFETZ_CHAIM_EN, LearningCalendarData.CHOFETZ_CHAIM_HE, hebrew);
            case CHUMASH_CHITAS:
                return Chitas.describeChumash(day, israel, hebrew);
            case TANYA:
                return Chitas.describeTanya(day, hebrew);
            case HAYOM_YOM:
                return Chitas.describeHayomYom(day, hebrew);
            case SEFER_HAMITZVOS:
                return seferHaMitzvos(day, hebrew);
            case SHEMIRAS_HALASHON:
                return byHebrewDate(day, LearningCalendarData.SHEMIRAS_HALASHON_DAYS, LearningCalendarData.SHEMIRAS_HALASHON_EN, LearningCalendarData.SHEMIRAS_HALASHON_HE, hebrew);
            case TEHILLIM:
                return tehillim(day, hebrew);
            default:
                // Every Cycle constant has its own case, so this line is reached only by a
                // constant added without one, and that constant gets the Shemiras Halashon
                // portion.
                return byHebrewDate(day, LearningCalendarData.SHEMIRAS_HALASHON_DAYS, LearningCalendarData.SHEMIRAS_HALASHON_EN, LearningCalendarData.SHEMIRAS_HALASHON_HE, hebrew);
        }
    }

    /**
     * Mishnah Yomis: two mishnayos a day through the whole Mishnah, repeating
     * every 2,096 days.
     */
    static String mishnah(int day, boolean hebrew) {
        // floorMod keeps days before MISHNAH_START in range. Day d reads mishnayos 2d and 2d + 1,
        // so MISHNAH_CHAPTERS must total at least 4,192, or mishnah(int) throws.
        int d = Math.floorMod(day - MISHNAH_START, 2096);
        int[] first = mishnah(d * 2);
        int[] last = mishnah(d * 2 + 1);
        String[] names = hebrew ? LearningData.MISHNAH_HE : LearningData.MISHNAH;
        // A span that crosses into the next tractate names both ends, joined by an en dash.
        if (first[0] != last[0]) {
            return names[first[0]] + " " + first[1] + ":" + first[2] + " \u2013 " + names[last[0]] + " " + last[1] + ":" + last[2];
        }
        // The same chapter gives "2:3-4", otherwise "2:7-3:1". These numbers stay digits in Hebrew
        // as well.
        String verses = (first[1] == last[1]) ? first[1] + ":" + first[2] + "-" + last[2] : first[1] + ":" + first[2] + "-" + last[1] + ":" + last[2];
        return names[first[0]] + " " + verses;
    }

    /** {tractate, chapter (1-based), mishnah (1-based)} of the {@code n}-th mishnah. */
    private static int[] mishnah(int n) {
        for (int b = 0; b < LearningData.MISHNAH_CHAPTERS.length; b++) {
            int[] chapters = LearningData.MISHNAH_CHAPTERS[b];
            for (int c = 0; c < chapters.length; c++) {
                // n is reduced by each chapter's count until it falls inside one. With a first
                // tractate of chapters {5, 8}, n = 6 gives {0, 2, 2}.
                if (n < chapters[c]) {
                    return new int[]{b, c + 1, n + 1};
                }
                n -= chapters[c];
            }
        }
        throw new IllegalStateException("past the end of the Mishnah");
    }

    /**
     * Sefer HaMitzvos: one table entry per day, counted from the start of the
     * Rambam cycle.
     */
    static String seferHaMitzvos(int day, boolean hebrew) {
        String[] days = hebrew ? ChabadLearningData.SEFER_HAMITZVOS_HE
                : ChabadLearningData.SEFER_HAMITZVOS_EN;
        // The table length is the cycle length, and floorMod keeps days before RAMBAM_START in
        // range.
        return days[Math.floorMod(day - RAMBAM_START, days.length)];
    }

    /**
     * Nach Yomi: one chapter a day, repeating every 742 days.
     */
    static String nach(int day, boolean hebrew) {
        // 742 must not exceed the sum of NACH_CHAPTERS, or the loop below throws.
        int n = Math.floorMod(day - NACH_START, 742);
        for (int b = 0; b < LearningData.NACH_CHAPTERS.length; b++) {
            if (n < LearningData.NACH_CHAPTERS[b]) {
                return hebrew ? LearningData.NACH_HE[b] + " " + HebrewText.number(n + 1) : LearningData.NACH[b] + " " + (n + 1);
            }
            n -= LearningData.NACH_CHAPTERS[b];
        }
        throw new IllegalStateException("past the end of Nach");
    }

    // ---- The Rambam cycles ----

    /** {section, 1-based chapter, explicit text or null} of the Rambam's {@code n}-th chapter. */
    private static Perek chapter(int n, int[] rambam) {
        for (int s = 0; s < rambam.length; s++) {
            if (n < rambam[s]) {
                int c = n + 1;
                // RAMBAM_INTRO rows hold three texts each, so a section below RAMBAM_INTRO.length
                // may count at most three chapters, or c - 1 runs past its row.
                return new Perek(s, c, s < RAMBAM_INTRO.length ? RAMBAM_INTRO[s][c - 1] : null);
            }
            n -= rambam[s];
        }
        throw new IllegalStateException("past the end of the Rambam");
    }

    /**
     * section is a 0-based index into the Rambam tables; number is 1-based.
     */
    private static final class Perek {
        final int section;
        final int number;
        /** Explicit text for the chapter from {@link #RAMBAM_INTRO}, or null. */
        final String text;

        Perek(int section, int number, String text) {
            this.section = section;
            this.number = number;
            this.text = text;
        }
    }

    /**
     * Rambam, one chapter a day, repeating every 1,017 days.
     */
    static String rambam1(int day, boolean hebrew) {
        // One day per counted chapter in RAMBAM_CHAPTERS; 1,017 must not exceed their sum, or
        // chapter() throws.
        Perek p = chapter(Math.floorMod(day - RAMBAM_START, 1017),
                LearningData.RAMBAM_CHAPTERS);
        /* Chapter 4 of section 15 is shown as 4-5. */
        String text = p.text;
        if (p.section == 15 && p.number == 4) {
            text = "4-5";
        }
        return section(p.section, hebrew) + " " + (text != null ? text : (hebrew ? perek(p.number) : p.number));
    }

    /**
     * Rambam, three chapters a day over a 339-day cycle; consecutive chapters
     * of one section are joined into a single range.
     */
    static String rambam3(int day, boolean hebrew) {
        // Cloned so the overrides below apply to this cycle only. Writing into
        // LearningData.RAMBAM_CHAPTERS would also change rambam1 for every later call.
        int[] chapters = LearningData.RAMBAM_CHAPTERS.clone();
        // These are per-cycle chapter counts for sections 15 and 20. Section 20's ninth chapter is
        // added back when its range is printed below.
        chapters[15] = 5;
        chapters[20] = 8;
        // n is the first of three consecutive chapter indexes, so the last one read is at most 338
        // * 3 + 2 = 1016.
        int n = Math.floorMod(day - RAMBAM_START, 339) * 3;
        List<Perek> perakim = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            perakim.add(chapter(n + i, chapters));
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < perakim.size(); ) {
            Perek first = perakim.get(i);
            int j = i;
            // This groups neighbouring chapters of one section. Section 5 chapters 3 and 4
            // followed by section 6 chapter 1 give two parts: section 5 "3-4" and section 6 "1".
            while (j + 1 < perakim.size() && perakim.get(j + 1).section == first.section) {
                j++;
            }
            Perek last = perakim.get(j);
            String range;
            // Whether a chapter has explicit text depends only on its section, so every chapter in
            // this group has one and each is appended.
            if (first.text != null) {
                StringBuilder sb = new StringBuilder(first.text);
                for (int k = i + 1; k <= j; k++) {
                    sb.append(", ").append(perakim.get(k).text);
                }
                range = sb.toString();
            } else {
                int numberTo = last.number;
                /* Section 20's last counted chapter also covers chapter 9. */
                boolean coversChapterNine = first.section == 20 && numberTo == 8;
                if (coversChapterNine) {
                    numberTo = 9;
                }
                // A single chapter gets the Hebrew perek label. A range keeps digits in both
                // languages.
                range = (first.number == numberTo)
                    ? (hebrew ? perek(numberTo) : String.valueOf(numberTo))
                        : (first.number + "-" + numberTo);
            }
            parts.add(section(first.section, hebrew) + " " + range);
            i = j + 1;
        }
        return join(parts);
    }

    private static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(part);
        }
        return out.toString();
    }

    private static String section(int section, boolean hebrew) {
        return hebrew ? LearningData.RAMBAM_HE[section] : LearningData.RAMBAM[section];
    }

    private static String perek(int n) {
        return "פרק " + HebrewText.number(n);
    }

    // ---- Yerushalmi ----

    /**
     * Yerushalmi Yomi: one daf a day through the edition's tractates. The
     * Vilna cycle has no daf on Yom Kippur and Tisha B'Av, and those days are
     * not counted.
     */
    static String yerushalmi(int day, boolean vilna, boolean hebrew) {
        int[][] table = vilna ? VILNA : SCHOTTENSTEIN;
        int total = 0;
        for (int[] s : table) {
            total += s[1];
        }
        int offset;
        if (vilna) {
            if (isVilnaSkipDay(day)) {
                return hebrew ? "אין דף היום" : "No daf today";
            }
            // Offset in counted days: the calendar days since VILNA_START minus the skip days
            // between the two dates, so the daf does not advance on a skip day. With one Yom
            // Kippur in between, 100 calendar days give an offset of 99.
            offset = day - VILNA_START - (skippedDaysBefore(day) - skippedDaysBefore(VILNA_START));
        } else {
            offset = day - SCHOTTENSTEIN_START;
        }
        // total is summed from the table on every call, so editing a row changes the cycle length.
        // Vilna offsets are already in counted days.
        int n = Math.floorMod(offset, total);
        for (int[] s : table) {
            if (n < s[1]) {
                // s[0] picks the tractate name from the Mishnah tables. The daf is shown 1-based
                // within its tractate.
                return hebrew ? LearningData.MISHNAH_HE[s[0]] + " " + HebrewText.number(n + 1) : LearningData.MISHNAH[s[0]] + " " + (n + 1);
            }
            n -= s[1];
        }
        throw new IllegalStateException("past the end of the Yerushalmi");
    }

    /** Vilna skip days: Yom Kippur and Tisha B'Av. */
    private static boolean isVilnaSkipDay(int day) {
        HebDateTime hd = HebDateTime.fromFixed(day);
        int year = hd.getYear();
        return day == yomKippur(year) || day == tishaBav(year);
    }

    /** The fixed day of Yom Kippur in a Hebrew year. */
    private static int yomKippur(int year) {
        // newYear is day 0 of the year, as byHebrewDate also counts from it, so + 9 is the tenth
        // day.
        return HebDateTime.newYear(year) + 9;
    }

    /** The fixed day of Tisha B'Av in a Hebrew year: the 9th of Av, or the
     *  10th when the 9th falls on Shabbos. */
    private static int tishaBav(int year) {
        int fixed = HebDateTime.of(year, HebMonth.Av, 9).getFixedDay();
        // A remainder of 6 marks Shabbos here, so the fast moves to the following day, the 10th.
        return Math.floorMod(fixed, 7) == 6 ? fixed + 1 : fixed;
    }

    /**
     * The number of Vilna skip days before {@code day}: two for every earlier
     * Hebrew year, plus those of the current year that have already passed.
     */
    private static int skippedDaysBefore(int day) {
        int year = HebDateTime.fromFixed(day).getYear();
        // Only differences of this count are used, so the year * 2 baseline cancels out. It relies
        // on Yom Kippur and Tisha B'Av each falling once per Hebrew year. The strict comparisons
        // leave a skip day equal to day itself uncounted.
        int count = year * 2;
        if (yomKippur(year) < day) {
            count++;
        }
        if (tishaBav(year) < day) {
            count++;
        }

        return count;
    }

    // ---- Tehillim, Kitzur Shulchan Arukh, Chofetz Chaim, Shemiras Halashon ----

    /**
     * Tehillim: the whole book once a month, by Hebrew day of month. In a
     * 29-day month the 29th also takes the 30th's chapters, so it reads
     * 140-150.
     */
    static String tehillim(int day, boolean hebrew) {
        HebDateTime hd = HebDateTime.fromFixed(day);
        // getDay() runs from 1 to 30, one table row per day.
        int[] portion = TEHILLIM_DAYS[hd.getDay() - 1];
        // The 29th of a 29-day month merges the rows for days 29 and 30 (140-144 and 145-150). In
        // a 30-day month each row is used as is.
        if (hd.getDay() == 29 && HebDateTime.daysInMonth(hd.getYear(), hd.getMonth()) == 29) {
            portion = new int[]{140, 150};
        }
        // Only the two Tehillim 119 rows have three values.
        if (portion.length == 3) {
            return hebrew ? "פרק " + HebrewText.number(portion[0]) + ", פסוקים " + HebrewText.number(portion[1]) + "-" + HebrewText.number(portion[2]) : "Chapter " + portion[0] + ", verses " + portion[1] + "-" + portion[2];
        }
        return hebrew ? "פרקים " + HebrewText.number(portion[0]) + "-" + HebrewText.number(portion[1]) : "Chapters " + portion[0] + "-" + portion[1];
    }

    /**
     * Date-keyed portion table: one comma-separated row per year length in
     * {@link LearningCalendarData#YEAR_LENGTHS}, with one portion index per
     * day of the year; a negative index means no new portion that day.
     */
    static String byHebrewDate(int day, String[] tables, String[] en, String[] he, boolean hebrew) {
        HebDateTime hd = HebDateTime.fromFixed(day);
        int y = hd.getYear();
        int length = HebDateTime.daysInYear(y);
        int column = 0;
        // The Hebrew year length must appear in YEAR_LENGTHS, or this search runs off the end with
        // ArrayIndexOutOfBoundsException. The matching index picks the table string for that
        // length.
        while (LearningCalendarData.YEAR_LENGTHS[column] != length) {
            column++;
        }
        int[][] rows = parsed(tables);
        // The index is the 0-based day of the Hebrew year, 0 on the day newYear returns. The
        // chosen table string needs a cell for every day of that year.
        int row = rows[column][day - HebDateTime.newYear(y)];
        if (row < 0) {
            return hebrew ? "אין לימוד חדש היום" : "No new portion today";
        }
        return hebrew ? he[row] : en[row];
    }

    /**
     * Synchronized because PARSED is a plain HashMap shared by every caller. Array keys hash by
     * identity, so each table array instance is parsed once, and an equal copy is parsed again.
     * Cells go to Integer.parseInt unchanged, so a space next to a comma throws
     * NumberFormatException.
     */
    private static synchronized int[][] parsed(String[] tables) {
        int[][] parsed = PARSED.get(tables);
        if (parsed == null) {
            parsed = new int[tables.length][];
            for (int c = 0; c < tables.length; c++) {
                String[] cells = tables[c].split(",");
                parsed[c] = new int[cells.length];
                for (int i = 0; i < cells.length; i++) {
                    parsed[c][i] = Integer.parseInt(cells[i]);
                }
            }
            PARSED.put(tables, parsed);
        }
        return parsed;
    }

    /**
     * Arukh HaShulchan: one table entry per day, each "section reference".
     */
    static String arukhHaShulchan(int day, boolean hebrew) {
        String[] text = LearningCalendarData.ARUKH_HASHULCHAN;
        String cell = text[Math.floorMod(day - ARUKH_START, text.length)];
        int space = cell.indexOf(' ');
        int section = Integer.parseInt(cell.substring(0, space));
        // Cells look like "2 45.3", which gives Yoreh De'ah 45:3 in English. A cell without a
        // space throws. The section must be 1-4 to index the name tables.
        String reference = cell.substring(space + 1).replace('.', ':');
        if (!hebrew) {
            return ARUKH_SECTIONS[section] + " " + reference;
        }
        /* Only the numbers become Hebrew letters; other characters are kept
           and spaces dropped. */
        StringBuilder ref = new StringBuilder();
        int number = -1;
        // The added trailing space flushes a number that ends the reference, and number stays -1
        // while no digits are pending. "45:3" becomes letters(45) + ":" + letters(3).
        for (char c : (reference + " ").toCharArray()) {
            if (Character.isDigit(c)) {
                number = Math.max(number, 0) * 10 + (c - '0');
            } else {
                if (number >= 0) {
                    ref.append(letters(number));
                }
                number = -1;
                if (c != ' ') {
                    ref.append(c);
                }
            }
        }
        return ARUKH_SECTIONS_HE[section] + " " + ref;
    }

    /** Hebrew numeral without the geresh/gershayim. */
    private static String letters(int n) {
        return HebrewText.number(n).replace("\u05f3", "").replace("\u05f4", "");
    }
}
