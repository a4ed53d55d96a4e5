package com.pelvemex.sunsettimer;

/**
 * Chabad learning tables. PAIRS is real. ALIYOS and the Sefer HaMitzvos texts are a stand-in for
 * the published schedules, which are not in the project: the static initializer splits the verses
 * of each parsha (and of each joined pair) into seven even aliyos, and spreads the 613 mitzvos, the
 * 248 positive ones and then the 365 negative ones, evenly over the 1,017 days of the one-chapter
 * Rambam cycle.
 */
final class ChabadLearningData {

    private ChabadLearningData() {
    }

    /**
     * The HebParsha index of the first parsha of each pair HebParsha.isCombined can join: Vayakhel,
     * Tazria, Acharei Mos, Behar, Chukas, Matos and Nitzavim.
     */
    static final int[] PAIRS = {21, 26, 28, 31, 38, 41, 50};

    /** Verses in each chapter of the five books of the Torah, in the Hebrew numbering. */
    private static final int[][] VERSES = {
        {31, 25, 24, 26, 32, 22, 24, 22, 29, 32, 32, 20, 18, 24, 21, 16, 27, 33, 38, 18, 34, 24, 20,
            67, 34, 35, 46, 22, 35, 43, 54, 33, 20, 31, 29, 43, 36, 30, 23, 23, 57, 38, 34, 34, 28,
            34, 31, 22, 33, 26},
        {22, 25, 22, 31, 23, 30, 29, 28, 35, 29, 10, 51, 22, 31, 27, 36, 16, 27, 25, 23, 37, 30, 33,
            18, 40, 37, 21, 43, 46, 38, 18, 35, 23, 35, 35, 38, 29, 31, 43, 38},
        {17, 16, 17, 35, 26, 23, 38, 36, 24, 20, 47, 8, 59, 57, 33, 34, 16, 30, 37, 27, 24, 33, 44,
            23, 55, 46, 34},
        {54, 34, 51, 49, 31, 27, 89, 26, 23, 36, 35, 16, 33, 45, 41, 35, 28, 32, 22, 29, 35, 41, 30,
            25, 19, 65, 23, 31, 39, 17, 54, 42, 56, 29, 34, 13},
        {46, 37, 29, 49, 30, 25, 26, 20, 29, 22, 32, 31, 19, 29, 23, 22, 20, 22, 21, 20, 23, 29, 26,
            22, 19, 19, 26, 69, 28, 20, 30, 52, 29, 12},
    };

    /** The first verse of each parsha as {book, chapter, verse}, in HebParsha order. */
    private static final int[][] STARTS = {
        {0, 1, 1}, {0, 6, 9}, {0, 12, 1}, {0, 18, 1}, {0, 23, 1}, {0, 25, 19}, {0, 28, 10},
        {0, 32, 4}, {0, 37, 1}, {0, 41, 1}, {0, 44, 18}, {0, 47, 28},
        {1, 1, 1}, {1, 6, 2}, {1, 10, 1}, {1, 13, 17}, {1, 18, 1}, {1, 21, 1}, {1, 25, 1},
        {1, 27, 20}, {1, 30, 11}, {1, 35, 1}, {1, 38, 21},
        {2, 1, 1}, {2, 6, 1}, {2, 9, 1}, {2, 12, 1}, {2, 14, 1}, {2, 16, 1}, {2, 19, 1},
        {2, 21, 1}, {2, 25, 1}, {2, 26, 3},
        {3, 1, 1}, {3, 4, 21}, {3, 8, 1}, {3, 13, 1}, {3, 16, 1}, {3, 19, 1}, {3, 22, 2},
        {3, 25, 10}, {3, 30, 2}, {3, 33, 1},
        {4, 1, 1}, {4, 3, 23}, {4, 7, 12}, {4, 11, 26}, {4, 16, 18}, {4, 21, 10}, {4, 26, 1},
        {4, 29, 9}, {4, 31, 1}, {4, 32, 1}, {4, 33, 1},
    };

    /**
     * One row per parsha, then one per pair in PAIRS: 7 aliyos of {book, start chapter, start
     * verse, end chapter, end verse}.
     */
    static final int[][] ALIYOS = new int[54 + PAIRS.length][35];

    static {
        for (int r = 0; r < ALIYOS.length; r++) {
            int first = r < 54 ? r : PAIRS[r - 54];
            int next = (r < 54 ? first : first + 1) + 1;
            int book = STARTS[first][0];
            int from = verse(book, STARTS[first][1], STARTS[first][2]);
            // The reading runs to the next parsha, or to the end of its book.
            int to = next < STARTS.length && STARTS[next][0] == book
                    ? verse(book, STARTS[next][1], STARTS[next][2])
                    : verse(book, VERSES[book].length + 1, 1);
            for (int k = 0; k < 7; k++) {
                ALIYOS[r][k * 5] = book;
                place(book, from + k * (to - from) / 7, ALIYOS[r], k * 5 + 1);
                place(book, from + (k + 1) * (to - from) / 7 - 1, ALIYOS[r], k * 5 + 3);
            }
        }
    }

    /** The 0-based position of chapter:verse in its book. */
    private static int verse(int book, int chapter, int verse) {
        for (int c = 1; c < chapter; c++) {
            verse += VERSES[book][c - 1];
        }
        return verse - 1;
    }

    /** Writes the chapter and verse of the book's 0-based verse n into row[i] and row[i + 1]. */
    private static void place(int book, int n, int[] row, int i) {
        int c = 0;
        while (n >= VERSES[book][c]) {
            n -= VERSES[book][c++];
        }
        row[i] = c + 1;
        row[i + 1] = n + 1;
    }

    static final String[] SEFER_HAMITZVOS_EN = seferHaMitzvos(false);
    static final String[] SEFER_HAMITZVOS_HE = seferHaMitzvos(true);

    /** One text a day for the 1,017 days of the Rambam cycle. */
    private static String[] seferHaMitzvos(boolean hebrew) {
        String[] days = new String[1017];
        for (int d = 0; d < days.length; d++) {
            int m = d * 613 / days.length;
            days[d] = m < 248
                    ? (hebrew ? "מצות עשה " + HebrewText.number(m + 1) : "Positive Commandment " + (m + 1))
                    : (hebrew ? "מצות לא תעשה " + HebrewText.number(m - 247) : "Negative Commandment " + (m - 247));
        }
        return days;
    }
}
