package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the published date-keyed learning calendars, which are not in the project. The
 * static initializer fills every table by a rule: each work's sections (Kitzur: 221 simanim,
 * Chofetz Chaim: the klalim of its two parts, Shemiras HaLashon: the chapters of its two parts)
 * are spread evenly over the days of each Hebrew year length, and the Arukh HaShulchan cycle
 * takes one siman a day through its four sections.
 */
final class LearningCalendarData {

    private LearningCalendarData() {
    }

    /** Every Hebrew year length. Each *_DAYS array holds one day string per length, in this order. */
    static final int[] YEAR_LENGTHS = {353, 354, 355, 383, 384, 385};

    private static final int[] KITZUR = {221};
    static final String[] KITZUR_EN = sections(KITZUR, false, "Siman");
    static final String[] KITZUR_HE = sections(KITZUR, true, "סימן");
    static final String[] KITZUR_DAYS = spread(KITZUR_EN.length);

    private static final int[] CHOFETZ_CHAIM = {10, 9};
    static final String[] CHOFETZ_CHAIM_EN = sections(CHOFETZ_CHAIM, false, "Lashon Hara, Klal", "Rechilus, Klal");
    static final String[] CHOFETZ_CHAIM_HE = sections(CHOFETZ_CHAIM, true, "לשון הרע, כלל", "רכילות, כלל");
    static final String[] CHOFETZ_CHAIM_DAYS = spread(CHOFETZ_CHAIM_EN.length);

    private static final int[] SHEMIRAS_HALASHON = {46, 30};
    static final String[] SHEMIRAS_HALASHON_EN = sections(SHEMIRAS_HALASHON, false, "Part 1, Chapter", "Part 2, Chapter");
    static final String[] SHEMIRAS_HALASHON_HE = sections(SHEMIRAS_HALASHON, true, "חלק א׳, פרק", "חלק ב׳, פרק");
    static final String[] SHEMIRAS_HALASHON_DAYS = spread(SHEMIRAS_HALASHON_EN.length);

    /** One "section siman" cell a day: Orach Chaim, Yoreh De'ah, Even HaEzer, Choshen Mishpat. */
    static final String[] ARUKH_HASHULCHAN = sections(new int[]{697, 403, 178, 427}, false, "1", "2", "3", "4");

    /** "name number" for every section, part by part: counts[p] numbered sections under names[p]. */
    private static String[] sections(int[] counts, boolean hebrew, String... names) {
        List<String> out = new ArrayList<>();
        for (int p = 0; p < counts.length; p++) {
            for (int n = 1; n <= counts[p]; n++) {
                out.add(names[p] + " " + (hebrew ? HebrewText.number(n) : String.valueOf(n)));
            }
        }
        return out.toArray(new String[0]);
    }

    /** Per year length, the comma-separated portion index of each day, the portions spread evenly. */
    private static String[] spread(int portions) {
        String[] days = new String[YEAR_LENGTHS.length];
        for (int c = 0; c < YEAR_LENGTHS.length; c++) {
            StringBuilder cells = new StringBuilder();
            for (int d = 0; d < YEAR_LENGTHS[c]; d++) {
                if (d > 0) {
                    cells.append(',');
                }
                cells.append(d * portions / YEAR_LENGTHS[c]);
            }
            days[c] = cells.toString();
        }
        return days;
    }
}
