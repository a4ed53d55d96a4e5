package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily Chitas portions: the Chumash aliyah of the day, Tanya and Hayom Yom, using the
 * tables in {@link ChabadLearningData}.
 */
final class Chitas {

    private Chitas() { }

    /** One Chumash portion: a row of {@link ChabadLearningData#ALIYOS} and a range of its aliyahs. */
    static final class Portion {
        final int row;
        final int first;
        final int last;

        Portion(int row, int first, int last) {
            this.row = row;
            this.first = first;
            this.last = last;
        }
    }

    /**
     * Rows of ALIYOS: 0 is Bereishis and 53 is Vzos Habracha. A row from 54 up is the doubled
     * parsha PAIRS[row - 54].
     */
    private static final int VZOS_HABRACHA = 53;
    private static final int BEREISHIS = 0;
    private static final String[] BOOKS = {"Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy"};

    /**
     * The Chumash portions for {@code fixed}: the aliyah of the weekday in the week's parsha, or on
     * Simchas Torah the rest of Vzos Habracha plus the start of Bereishis. In the week leading up
     * to Simchas Torah, Vzos Habracha is read.
     */
    static List<Portion> chumash(int fixed, boolean israel) {
        HebDateTime date = HebDateTime.fromFixed(fixed);
        // Day of week runs from 0 to 6 with 6 as Shabbos, so the aliyah is 1 to 7.
        int aliyah = date.getDayOfWeek() + 1;

        List<Portion> out = new ArrayList<>();

        // On Simchas Torah (Tishrei 22 in Israel, 23 elsewhere), a Tuesday (aliyah 3) gives Vzos
        // Habracha 3rd-7th plus Bereishis 1st-3rd.
        if (date.getMonth() == HebMonth.Tishrei && date.getDay() == (israel ? 22 : 23)) {
            out.add(new Portion(VZOS_HABRACHA, aliyah, 7));
            out.add(new Portion(BEREISHIS, 1, aliyah));
            return out;
        }

        // The parsha of a day is that of the coming Shabbos.
        HebDateTime shabbos = date.addDays(6 - date.getDayOfWeek());
        int simchasTorah = HebDateTime.of(date.getYear(), HebMonth.Tishrei, israel ? 22 : 23).getFixedDay();
        // Simchas Torah is still ahead but falls within this week.
        boolean simchasTorahThisWeek = fixed < simchasTorah && simchasTorah <= shabbos.getFixedDay();
        int row;
        if (simchasTorahThisWeek) {
            row = VZOS_HABRACHA;
        } else {
            row = weekRow(shabbos, israel);
        }
        out.add(new Portion(row, aliyah, aliyah));
        return out;
    }

    /**
     * The row of this week: one parsha gives its own row, a doubled parsha the row of its pair.
     */
    private static int weekRow(HebDateTime shabbos, boolean israel) {
        // A Shabbos with its own (holiday) reading takes the parsha of a later week; from Tishrei 10
        // on, that is Vzos Habracha.
        HebDateTime week = shabbos;
        while (HebParsha.hasOwnReading(week, israel)) {
            // Holiday Shabbosos from Tishrei 10 on lead toward Vzos Habracha, which is not found
            // by skipping ahead a week at a time.
            if (week.getMonth() == HebMonth.Tishrei && week.getDay() >= 10) return VZOS_HABRACHA;
            week = week.addDays(7);
        }
        int[] parsha = HebParsha.weekly(week, israel);
        // parsha[1] == 1 means a single parsha read alone, whose number is its row.
        if (parsha[1] == 1) return parsha[0];
        for (int p = 0; p < ChabadLearningData.PAIRS.length; p++) {
            if (ChabadLearningData.PAIRS[p] == parsha[0]) return 54 + p;
        }
        // This is reached only for a doubled parsha whose first part is missing from PAIRS.
        throw new IllegalStateException("no aliyos for parshiyos from " + parsha[0]);
    }

    /**
     * One line describing the Chumash portion, for example
     * "Kedoshim, 6th aliyah: Leviticus 20:2-27" (or the Hebrew).
     */
    static String describeChumash(int fixed, boolean israel, boolean hebrew) {
        StringBuilder out = new StringBuilder();
        List<Portion> portions = chumash(fixed, israel);
        for (Portion p : portions) {
            if (out.length() > 0) out.append("; ");
            out.append(parshaName(p.row, hebrew)).append(", ");
            String[] ordinals = hebrew ? ORDINALS_HE : ORDINALS;
            // first and last are 1 to 7, so they index the seven ordinals from 0.
            out.append(ordinals[p.first - 1]);
            if (p.last != p.first) out.append("-").append(ordinals[p.last - 1]);
            if (!hebrew) out.append(" aliyah");
            out.append(": ").append(verses(p, hebrew));
        }
        return out.toString();
    }

    private static String parshaName(int row, boolean hebrew) {
        if (row < 54) {
            return HebParsha.name(row, hebrew);
        }
        int first = ChabadLearningData.PAIRS[row - 54];
        // A pair is always two consecutive parshiyos, so the second is first + 1.
        return HebParsha.name(first, hebrew) + "-" + HebParsha.name(first + 1, hebrew);
    }

    /** The verse range: "Leviticus 20:2-27", or with both chapters when the range crosses one. */
    private static String verses(Portion portion, boolean hebrew) {
        int[] a = ChabadLearningData.ALIYOS[portion.row];
        // Each aliyah takes five ints: book, start chapter, start verse, end chapter and end
        // verse. For example, the 6th aliyah starts at index 25.
        int i0 = (portion.first - 1) * 5;
        int i1 = (portion.last - 1) * 5;
        int c0 = a[i0 + 1], v0 = a[i0 + 2];
        int c1 = a[i1 + 3], v1 = a[i1 + 4];
        String range;
        if (c0 == c1) {
            range = ref(c0, hebrew) + ":" + ref(v0, hebrew) + "-" + ref(v1, hebrew);
        } else {
            range = ref(c0, hebrew) + ":" + ref(v0, hebrew)
                    + "-" + ref(c1, hebrew) + ":" + ref(v1, hebrew);
        }
        // The book is taken from the first aliyah of the range.
        return (hebrew ? BOOKS_HE : BOOKS)[a[i0]] + " " + range;
    }

    /** A chapter or verse number in Hebrew letters without geresh/gershayim, or in digits. */
    private static String ref(int n, boolean hebrew) {
        return hebrew ? HebrewText.number(n).replace("\u05f3", "").replace("\u05f4", "") : String.valueOf(n);
    }

    /** The Tanya portion: the one listed for the day in Hayom Yom. */
    static String describeTanya(int fixed, boolean hebrew) {
        HebDateTime date = HebDateTime.fromFixed(fixed);
        return hebrew
                ? "השיעור של " + HebrewText.dayMonth(date) + " בהיום יום"
                : "The portion for " + date.dayMonth() + " in Hayom Yom";
    }

    /** The Hayom Yom entry: the day and month. */
    static String describeHayomYom(int fixed, boolean hebrew) {
        HebDateTime date = HebDateTime.fromFixed(fixed);
        return hebrew ? HebrewText.dayMonth(date) : date.dayMonth();
    }

    private static final String[] ORDINALS = {"1st", "2nd", "3rd", "4th", "5th", "6th", "7th"};
    private static final String[] ORDINALS_HE = {"ראשון", "שני", "שלישי", "רביעי", "חמישי", "שישי", "שביעי"};
    private static final String[] BOOKS_HE = {"בראשית", "שמות", "ויקרא", "במדבר", "דברים"};
}
