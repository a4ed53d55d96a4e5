/*
 * Holds static lookup tables for Chabad learning: the parshiyos that may be read together, a
 * day-by-day Sefer HaMitzvos list in English with a Hebrew twin, and the verse ranges of every
 * aliyah. The tables line up by index: PAIRS names ALIYOS rows by parsha index, and the combined
 * readings follow the 54 single parshiyos in the same order as PAIRS. The class computes nothing
 * itself.
 */
package com.pelvemex.sunsettimer;

/**
 * Chabad learning tables: the parshiyos that can be joined, the aliyos of each weekly reading as
 * the npm package {@code @hebcal/leyning} 10.0.0 publishes them, and the Sefer HaMitzvos schedule
 * of {@code @hebcal/learning} 6.11.3.
 */
final class ChabadLearningData {

    /**
     * Only static tables live here, so the class is never instantiated.
     */
    private ChabadLearningData() {
    }

    /**
     * The HebParsha index of the first parsha of each pair HebParsha.isCombined can join: Vayakhel,
     * Tazria, Acharei Mos, Behar, Chukas, Matos and Nitzavim.
     */
    static final int[] PAIRS = {21, 26, 28, 31, 38, 41, 50};

    /**
     * One text a day of the 339-day Sefer HaMitzvos schedule, which runs with the three-chapter
     * Rambam cycle from 29 April 1984.
     */
    static final String[] SEFER_HAMITZVOS_EN = {
        "Maimonides’ Introduction to Sefer Hamitzvot", "Principle 1-3", "Principle 4-9",
        "Principle 10-14", "Positive Commandment 1; Negative Commandment 1; Positive Commandment 2",
        "Positive Commandment 3, 4, 9", "Negative Commandment 63, 65; Positive Commandment 172",
        "Negative Commandment 64; Positive Commandment 8, 6, 206",
        "Positive Commandment 207; Negative Commandment 302; Positive Commandment 205; Negative Commandment 303",
        "Negative Commandment 256, 301, 304, 305", "Positive Commandment 11",
        "Positive Commandment 209",
        "Negative Commandment 10, 47, 60, 6, 5, 2, 3, 4, 15; Positive Commandment 186; Negative Commandment 23, 24",
        "Negative Commandment 16, 17, 18, 19, 20, 21, 26, 28, 27, 29, 14, 8, 9, 7",
        "Negative Commandment 11, 12, 13; Positive Commandment 185; Negative Commandment 25, 22, 48, 50, 51, 30, 33, 31, 32",
        "Negative Commandment 35, 38, 36, 37, 34, 43, 44, 40, 39, 41, 45, 171",
        "Positive Commandment 73", "Positive Commandment 73", "Positive Commandment 73",
        "Positive Commandment 73, 10", "Positive Commandment 10, 5", "Positive Commandment 5",
        "Positive Commandment 5", "Positive Commandment 5", "Positive Commandment 5",
        "Positive Commandment 26, 12", "Positive Commandment 13", "Positive Commandment 15, 18",
        "Positive Commandment 17", "Positive Commandment 14", "Positive Commandment 19",
        "Positive Commandment 19", "Positive Commandment 19", "Positive Commandment 19, 215",
        "Positive Commandment 215; Nusach HaTefila", "Nusach HaTefila; Order of Prayer",
        "Nusach HaTefila; Order of Prayer; Positive Commandment 154", "Positive Commandment 154",
        "Negative Commandment 320", "Negative Commandment 320", "Negative Commandment 322",
        "Negative Commandment 322", "Negative Commandment 321", "Negative Commandment 321",
        "Positive Commandment 155", "Positive Commandment 155", "Positive Commandment 155",
        "Negative Commandment 320", "Negative Commandment 321",
        "Positive Commandment 165; Negative Commandment 329; Positive Commandment 164; Negative Commandment 196",
        "Positive Commandment 159; Negative Commandment 323; Positive Commandment 160; Negative Commandment 324",
        "Positive Commandment 162; Negative Commandment 325; Positive Commandment 163; Negative Commandment 326",
        "Positive Commandment 166; Negative Commandment 327; Positive Commandment 167; Negative Commandment 328, 199",
        "Positive Commandment 156; Negative Commandment 197, 198",
        "Negative Commandment 200, 201; Positive Commandment 158",
        "Positive Commandment 157; Text of the Haggadah; Positive Commandment 170",
        "Positive Commandment 168", "Positive Commandment 169", "Positive Commandment 171",
        "Positive Commandment 171, 153", "Positive Commandment 153", "Positive Commandment 153",
        "Positive Commandment 153", "Positive Commandment 153", "Positive Commandment 153",
        "Positive Commandment 153, 59", "Positive Commandment 59",
        "Positive Commandment 59; Laws of Megillah and Chanukah Chapters 1-2",
        "Laws of Megillah and Chanukah Chapters 3-4; Positive Commandment 213",
        "Positive Commandment 213", "Negative Commandment 355", "Negative Commandment 355",
        "Negative Commandment 355", "Negative Commandment 262", "Negative Commandment 262",
        "Positive Commandment 212", "Positive Commandment 212", "Positive Commandment 222",
        "Positive Commandment 222", "Negative Commandment 356", "Negative Commandment 356",
        "Negative Commandment 356; Positive Commandment 216", "Positive Commandment 217",
        "Negative Commandment 357",
        "Positive Commandment 220, 218; Negative Commandment 358; Positive Commandment 219; Negative Commandment 359",
        "Positive Commandment 223; Negative Commandment 104",
        "Negative Commandment 105, 330, 331, 332, 333, 334",
        "Negative Commandment 336, 335, 337, 338, 339",
        "Negative Commandment 340, 341, 342, 343, 344, 345",
        "Negative Commandment 348, 349, 350, 351", "Negative Commandment 352, 347, 346",
        "Negative Commandment 52, 53, 55, 54, 354, 360, 361",
        "Negative Commandment 161, 162; Positive Commandment 38; Negative Commandment 160, 158, 159",
        "Negative Commandment 353; Positive Commandment 149",
        "Positive Commandment 150, 151, 152; Negative Commandment 172, 174",
        "Negative Commandment 173, 175, 176, 177, 178", "Negative Commandment 179, 180, 188",
        "Negative Commandment 181, 182, 184, 185, 183",
        "Negative Commandment 187, 186, 189, 190, 191, 192",
        "Negative Commandment 193, 153, 194; Positive Commandment 146", "Negative Commandment 101",
        "Positive Commandment 147", "Negative Commandment 306", "Positive Commandment 148",
        "Negative Commandment 61", "Negative Commandment 62", "Negative Commandment 248, 249",
        "Positive Commandment 7", "Positive Commandment 94", "Positive Commandment 94",
        "Negative Commandment 157", "Positive Commandment 95",
        "Positive Commandment 95, 92; Negative Commandment 209",
        "Negative Commandment 202, 203, 204", "Negative Commandment 205, 206, 208, 207",
        "Positive Commandment 93, 114", "Positive Commandment 115, 116, 117",
        "Positive Commandment 145; Negative Commandment 110", "Negative Commandment 111, 215",
        "Negative Commandment 216", "Negative Commandment 217, 218",
        "Negative Commandment 42; Positive Commandment 120; Negative Commandment 210",
        "Positive Commandment 121; Negative Commandment 211; Positive Commandment 123; Negative Commandment 212",
        "Positive Commandment 124; Negative Commandment 213; Positive Commandment 122; Negative Commandment 214",
        "Positive Commandment 130, 195; Negative Commandment 232", "Positive Commandment 126, 129",
        "Negative Commandment 154", "Negative Commandment 133, 134",
        "Negative Commandment 135, 136", "Negative Commandment 137", "Positive Commandment 127",
        "Positive Commandment 127", "Positive Commandment 127", "Positive Commandment 127",
        "Positive Commandment 127, 128; Negative Commandment 152", "Negative Commandment 150, 151",
        "Negative Commandment 141, 142, 143", "Positive Commandment 119",
        "Positive Commandment 131, 125", "Negative Commandment 149; Positive Commandment 132",
        "Positive Commandment 133, 143, 144", "Positive Commandment 80, 81",
        "Positive Commandment 82, 135; Negative Commandment 220, 221, 222",
        "Negative Commandment 223; Positive Commandment 134, 141; Negative Commandment 230, 231",
        "Positive Commandment 140, 136, 137; Negative Commandment 224, 225, 226",
        "Positive Commandment 138; Negative Commandment 227; Positive Commandment 139",
        "Negative Commandment 169, 170; Positive Commandment 183; Negative Commandment 228; Positive Commandment 20",
        "Negative Commandment 79, 80", "Positive Commandment 21",
        "Positive Commandment 22; Negative Commandment 67; Positive Commandment 35; Negative Commandment 83, 84",
        "Negative Commandment 85, 82; Positive Commandment 34; Negative Commandment 86",
        "Positive Commandment 23; Negative Commandment 72; Positive Commandment 32, 36",
        "Positive Commandment 33; Negative Commandment 88, 87, 73, 163, 164",
        "Negative Commandment 68, 165; Positive Commandment 31; Negative Commandment 77, 78",
        "Negative Commandment 75, 76; Positive Commandment 24; Negative Commandment 69, 70, 71",
        "Negative Commandment 74; Positive Commandment 61; Negative Commandment 91, 92, 93",
        "Negative Commandment 94, 95, 96, 97; Positive Commandment 86",
        "Positive Commandment 60; Negative Commandment 100, 98; Positive Commandment 62; Negative Commandment 99",
        "Positive Commandment 63; Negative Commandment 146; Positive Commandment 64",
        "Negative Commandment 139, 112; Positive Commandment 65",
        "Positive Commandment 89; Negative Commandment 145, 148",
        "Positive Commandment 66; Negative Commandment 147; Positive Commandment 67; Negative Commandment 102, 103, 138",
        "Negative Commandment 124; Positive Commandment 88, 83; Negative Commandment 155",
        "Positive Commandment 84, 85; Negative Commandment 90",
        "Negative Commandment 89; Positive Commandment 39, 29; Negative Commandment 81; Positive Commandment 30",
        "Positive Commandment 28, 25, 40, 41, 27, 42",
        "Positive Commandment 43, 44, 45, 46, 47, 48, 50, 51",
        "Positive Commandment 161; Negative Commandment 140", "Negative Commandment 132",
        "Negative Commandment 120", "Negative Commandment 131", "Negative Commandment 130, 129",
        "Positive Commandment 91", "Positive Commandment 90", "Positive Commandment 49",
        "Positive Commandment 49, 118", "Negative Commandment 113", "Negative Commandment 114",
        "Negative Commandment 114; Positive Commandment 55; Negative Commandment 115, 116",
        "Positive Commandment 57, 56, 58", "Negative Commandment 125, 123, 128, 126, 127, 121, 122",
        "Negative Commandment 117, 119, 118; Positive Commandment 53, 52",
        "Positive Commandment 54; Negative Commandment 156, 229; Positive Commandment 16, 79",
        "Negative Commandment 144, 108", "Positive Commandment 78",
        "Negative Commandment 109; Positive Commandment 69", "Positive Commandment 70",
        "Positive Commandment 70", "Positive Commandment 71", "Positive Commandment 72",
        "Positive Commandment 68, 75, 76", "Positive Commandment 74, 77",
        "Negative Commandment 106; Positive Commandment 87",
        "Negative Commandment 107; Positive Commandment 107", "Positive Commandment 107",
        "Positive Commandment 107", "Positive Commandment 107", "Positive Commandment 107",
        "Positive Commandment 107", "Positive Commandment 107", "Positive Commandment 107",
        "Positive Commandment 107, 113", "Positive Commandment 113", "Positive Commandment 113",
        "Positive Commandment 108", "Positive Commandment 108", "Positive Commandment 108, 101",
        "Negative Commandment 308, 307", "Positive Commandment 112", "Positive Commandment 110",
        "Positive Commandment 111", "Positive Commandment 102, 103", "Positive Commandment 99",
        "Positive Commandment 100", "Positive Commandment 106", "Positive Commandment 104",
        "Positive Commandment 104, 96", "Positive Commandment 96", "Positive Commandment 97",
        "Positive Commandment 97", "Positive Commandment 105", "Positive Commandment 105",
        "Positive Commandment 105", "Positive Commandment 98", "Positive Commandment 98",
        "Positive Commandment 98", "Positive Commandment 98", "Positive Commandment 98",
        "Positive Commandment 98", "Positive Commandment 107", "Positive Commandment 108",
        "Positive Commandment 101", "Positive Commandment 99", "Positive Commandment 100",
        "Positive Commandment 106", "Positive Commandment 104", "Positive Commandment 96",
        "Positive Commandment 109", "Positive Commandment 109", "Positive Commandment 109",
        "Positive Commandment 109", "Positive Commandment 109, 237", "Positive Commandment 240",
        "Positive Commandment 238", "Positive Commandment 241", "Positive Commandment 241",
        "Negative Commandment 244; Positive Commandment 239",
        "Positive Commandment 208; Negative Commandment 271, 272", "Negative Commandment 246, 243",
        "Negative Commandment 245", "Negative Commandment 247", "Negative Commandment 265",
        "Negative Commandment 266", "Positive Commandment 194",
        "Negative Commandment 269; Positive Commandment 204", "Positive Commandment 236",
        "Positive Commandment 236", "Positive Commandment 236; Negative Commandment 289, 296",
        "Positive Commandment 225; Negative Commandment 295, 292",
        "Positive Commandment 247; Negative Commandment 293, 297; Positive Commandment 182",
        "Positive Commandment 181; Negative Commandment 309, 298; Positive Commandment 184",
        "Negative Commandment 299; Positive Commandment 202, 203; Negative Commandment 270",
        "Positive Commandment 245", "Positive Commandment 245", "Negative Commandment 250",
        "Negative Commandment 250", "Negative Commandment 251", "Negative Commandment 251",
        "Negative Commandment 253", "Negative Commandment 253", "Negative Commandment 252",
        "Negative Commandment 252", "Positive Commandment 245", "Positive Commandment 245",
        "Positive Commandment 245", "Positive Commandment 245", "Positive Commandment 236",
        "Positive Commandment 236", "Positive Commandment 236", "Positive Commandment 236",
        "Positive Commandment 245", "Positive Commandment 245", "Positive Commandment 245",
        "Positive Commandment 245",
        "Positive Commandment 232; Negative Commandment 258, 259, 257, 260",
        "Positive Commandment 196; Negative Commandment 233; Positive Commandment 234, 233; Negative Commandment 261",
        "Positive Commandment 235; Negative Commandment 254, 255", "Positive Commandment 243",
        "Positive Commandment 200; Negative Commandment 238", "Positive Commandment 201",
        "Negative Commandment 267, 268", "Negative Commandment 219; Positive Commandment 244",
        "Positive Commandment 244", "Positive Commandment 242",
        "Positive Commandment 197; Negative Commandment 234", "Positive Commandment 142",
        "Negative Commandment 239", "Positive Commandment 199; Negative Commandment 240",
        "Negative Commandment 241, 242", "Negative Commandment 235", "Negative Commandment 236",
        "Negative Commandment 237", "Positive Commandment 198", "Positive Commandment 246",
        "Positive Commandment 246", "Positive Commandment 246", "Positive Commandment 246",
        "Positive Commandment 246", "Positive Commandment 246, 248", "Positive Commandment 248",
        "Positive Commandment 248", "Positive Commandment 248",
        "Positive Commandment 176; Negative Commandment 284; Positive Commandment 175",
        "Negative Commandment 282, 283; Positive Commandment 229, 228",
        "Positive Commandment 226, 227, 230, 231; Negative Commandment 66",
        "Negative Commandment 310; Positive Commandment 224; Negative Commandment 300",
        "Negative Commandment 294, 290", "Negative Commandment 279, 277, 275, 278, 273",
        "Negative Commandment 280; Positive Commandment 177; Negative Commandment 276, 274",
        "Negative Commandment 315, 281, 316", "Negative Commandment 317; Positive Commandment 178",
        "Positive Commandment 179", "Negative Commandment 291", "Negative Commandment 288",
        "Negative Commandment 286", "Negative Commandment 287", "Negative Commandment 285",
        "Positive Commandment 180", "Positive Commandment 174; Negative Commandment 312, 313, 314",
        "Negative Commandment 318, 319; Positive Commandment 210, 211",
        "Negative Commandment 195; Positive Commandment 37", "Negative Commandment 168",
        "Negative Commandment 167", "Negative Commandment 166", "Negative Commandment 166",
        "Positive Commandment 173; Negative Commandment 362, 364, 363, 365",
        "Positive Commandment 187; Negative Commandment 49; Positive Commandment 188, 189; Negative Commandment 59",
        "Negative Commandment 46; Positive Commandment 190; Negative Commandment 56, 57; Positive Commandment 192, 193",
        "Positive Commandment 191, 214; Negative Commandment 311, 58; Positive Commandment 221; Negative Commandment 263, 264",
    };

    /**
     * Static fields initialize in textual order, so this must stay below SEFER_HAMITZVOS_EN. The
     * arguments after the array are English and Hebrew phrase pairs, one for each phrase the
     * English entries use; a new phrase in the English table needs its own pair here.
     */
    static final String[] SEFER_HAMITZVOS_HE = LearningCalendarData.hebrew(SEFER_HAMITZVOS_EN,
            "Maimonides’ Introduction to Sefer Hamitzvot", "הקדמת הרמב״ם לספר המצוות",
            "Principle", "שורשים", "Nusach HaTefila", "נוסח התפילה", "Order of Prayer", "סדר התפילה",
            "Text of the Haggadah", "נוסח ההגדה",
            "Laws of Megillah and Chanukah Chapters", "הלכות מגילה וחנוכה פרקים",
            "Positive Commandment", "מצות עשה", "Negative Commandment", "מצות לא תעשה");

    /**
     * One row per parsha, then one per pair in PAIRS: 7 aliyos of {book, start chapter, start
     * verse, end chapter, end verse}.
     */
    static final int[][] ALIYOS = {
        // Bereshis
        {0, 1, 1, 2, 3,  0, 2, 4, 2, 19,  0, 2, 20, 3, 21,  0, 3, 22, 4, 18,
            0, 4, 19, 4, 22,  0, 4, 23, 5, 24,  0, 5, 25, 6, 8},
        // Noach
        {0, 6, 9, 6, 22,  0, 7, 1, 7, 16,  0, 7, 17, 8, 14,  0, 8, 15, 9, 7,
            0, 9, 8, 9, 17,  0, 9, 18, 10, 32,  0, 11, 1, 11, 32},
        // Lech Lecha
        {0, 12, 1, 12, 13,  0, 12, 14, 13, 4,  0, 13, 5, 13, 18,  0, 14, 1, 14, 20,
            0, 14, 21, 15, 6,  0, 15, 7, 17, 6,  0, 17, 7, 17, 27},
        // Vayera
        {0, 18, 1, 18, 14,  0, 18, 15, 18, 33,  0, 19, 1, 19, 20,  0, 19, 21, 21, 4,
            0, 21, 5, 21, 21,  0, 21, 22, 21, 34,  0, 22, 1, 22, 24},
        // Chayei Sara
        {0, 23, 1, 23, 16,  0, 23, 17, 24, 9,  0, 24, 10, 24, 26,  0, 24, 27, 24, 52,
            0, 24, 53, 24, 67,  0, 25, 1, 25, 11,  0, 25, 12, 25, 18},
        // Toldos
        {0, 25, 19, 26, 5,  0, 26, 6, 26, 12,  0, 26, 13, 26, 22,  0, 26, 23, 26, 29,
            0, 26, 30, 27, 27,  0, 27, 28, 28, 4,  0, 28, 5, 28, 9},
        // Vayetzei
        {0, 28, 10, 28, 22,  0, 29, 1, 29, 17,  0, 29, 18, 30, 13,  0, 30, 14, 30, 27,
            0, 30, 28, 31, 16,  0, 31, 17, 31, 42,  0, 31, 43, 32, 3},
        // Vayishlach
        {0, 32, 4, 32, 13,  0, 32, 14, 32, 30,  0, 32, 31, 33, 5,  0, 33, 6, 33, 20,
            0, 34, 1, 35, 11,  0, 35, 12, 36, 19,  0, 36, 20, 36, 43},
        // Vayeshev
        {0, 37, 1, 37, 11,  0, 37, 12, 37, 22,  0, 37, 23, 37, 36,  0, 38, 1, 38, 30,
            0, 39, 1, 39, 6,  0, 39, 7, 39, 23,  0, 40, 1, 40, 23},
        // Miketz
        {0, 41, 1, 41, 14,  0, 41, 15, 41, 38,  0, 41, 39, 41, 52,  0, 41, 53, 42, 18,
            0, 42, 19, 43, 15,  0, 43, 16, 43, 29,  0, 43, 30, 44, 17},
        // Vayigash
        {0, 44, 18, 44, 30,  0, 44, 31, 45, 7,  0, 45, 8, 45, 18,  0, 45, 19, 45, 27,
            0, 45, 28, 46, 27,  0, 46, 28, 47, 10,  0, 47, 11, 47, 27},
        // Vayechi
        {0, 47, 28, 48, 9,  0, 48, 10, 48, 16,  0, 48, 17, 48, 22,  0, 49, 1, 49, 18,
            0, 49, 19, 49, 26,  0, 49, 27, 50, 20,  0, 50, 21, 50, 26},
        // Shmos
        {1, 1, 1, 1, 17,  1, 1, 18, 2, 10,  1, 2, 11, 2, 25,  1, 3, 1, 3, 15,
            1, 3, 16, 4, 17,  1, 4, 18, 4, 31,  1, 5, 1, 6, 1},
        // Vaera
        {1, 6, 2, 6, 13,  1, 6, 14, 6, 28,  1, 6, 29, 7, 7,  1, 7, 8, 8, 6,
            1, 8, 7, 8, 18,  1, 8, 19, 9, 16,  1, 9, 17, 9, 35},
        // Bo
        {1, 10, 1, 10, 11,  1, 10, 12, 10, 23,  1, 10, 24, 11, 3,  1, 11, 4, 12, 20,
            1, 12, 21, 12, 28,  1, 12, 29, 12, 51,  1, 13, 1, 13, 16},
        // Beshalach
        {1, 13, 17, 14, 8,  1, 14, 9, 14, 14,  1, 14, 15, 14, 25,  1, 14, 26, 15, 26,
            1, 15, 27, 16, 10,  1, 16, 11, 16, 36,  1, 17, 1, 17, 16},
        // Yisro
        {1, 18, 1, 18, 12,  1, 18, 13, 18, 23,  1, 18, 24, 18, 27,  1, 19, 1, 19, 6,
            1, 19, 7, 19, 19,  1, 19, 20, 20, 14,  1, 20, 15, 20, 23},
        // Mishpatim
        {1, 21, 1, 21, 19,  1, 21, 20, 22, 3,  1, 22, 4, 22, 26,  1, 22, 27, 23, 5,
            1, 23, 6, 23, 19,  1, 23, 20, 23, 25,  1, 23, 26, 24, 18},
        // Terumah
        {1, 25, 1, 25, 16,  1, 25, 17, 25, 40,  1, 26, 1, 26, 14,  1, 26, 15, 26, 30,
            1, 26, 31, 26, 37,  1, 27, 1, 27, 8,  1, 27, 9, 27, 19},
        // Tetzaveh
        {1, 27, 20, 28, 12,  1, 28, 13, 28, 30,  1, 28, 31, 28, 43,  1, 29, 1, 29, 18,
            1, 29, 19, 29, 37,  1, 29, 38, 29, 46,  1, 30, 1, 30, 10},
        // Ki Sisa
        {1, 30, 11, 31, 17,  1, 31, 18, 33, 11,  1, 33, 12, 33, 16,  1, 33, 17, 33, 23,
            1, 34, 1, 34, 9,  1, 34, 10, 34, 26,  1, 34, 27, 34, 35},
        // Vayakhel
        {1, 35, 1, 35, 20,  1, 35, 21, 35, 29,  1, 35, 30, 36, 7,  1, 36, 8, 36, 19,
            1, 36, 20, 37, 16,  1, 37, 17, 37, 29,  1, 38, 1, 38, 20},
        // Pekudei
        {1, 38, 21, 39, 1,  1, 39, 2, 39, 21,  1, 39, 22, 39, 32,  1, 39, 33, 39, 43,
            1, 40, 1, 40, 16,  1, 40, 17, 40, 27,  1, 40, 28, 40, 38},
        // Vayikra
        {2, 1, 1, 1, 13,  2, 1, 14, 2, 6,  2, 2, 7, 2, 16,  2, 3, 1, 3, 17,
            2, 4, 1, 4, 26,  2, 4, 27, 5, 10,  2, 5, 11, 5, 26},
        // Tzav
        {2, 6, 1, 6, 11,  2, 6, 12, 7, 10,  2, 7, 11, 7, 38,  2, 8, 1, 8, 13,
            2, 8, 14, 8, 21,  2, 8, 22, 8, 29,  2, 8, 30, 8, 36},
        // Shmini
        {2, 9, 1, 9, 16,  2, 9, 17, 9, 23,  2, 9, 24, 10, 11,  2, 10, 12, 10, 15,
            2, 10, 16, 10, 20,  2, 11, 1, 11, 32,  2, 11, 33, 11, 47},
        // Tazria
        {2, 12, 1, 13, 5,  2, 13, 6, 13, 17,  2, 13, 18, 13, 23,  2, 13, 24, 13, 28,
            2, 13, 29, 13, 39,  2, 13, 40, 13, 54,  2, 13, 55, 13, 59},
        // Metzora
        {2, 14, 1, 14, 12,  2, 14, 13, 14, 20,  2, 14, 21, 14, 32,  2, 14, 33, 14, 53,
            2, 14, 54, 15, 15,  2, 15, 16, 15, 28,  2, 15, 29, 15, 33},
        // Acharei Mos
        {2, 16, 1, 16, 17,  2, 16, 18, 16, 24,  2, 16, 25, 16, 34,  2, 17, 1, 17, 7,
            2, 17, 8, 18, 5,  2, 18, 6, 18, 21,  2, 18, 22, 18, 30},
        // Kedoshim
        {2, 19, 1, 19, 14,  2, 19, 15, 19, 22,  2, 19, 23, 19, 32,  2, 19, 33, 19, 37,
            2, 20, 1, 20, 7,  2, 20, 8, 20, 22,  2, 20, 23, 20, 27},
        // Emor
        {2, 21, 1, 21, 15,  2, 21, 16, 22, 16,  2, 22, 17, 22, 33,  2, 23, 1, 23, 22,
            2, 23, 23, 23, 32,  2, 23, 33, 23, 44,  2, 24, 1, 24, 23},
        // Behar
        {2, 25, 1, 25, 13,  2, 25, 14, 25, 18,  2, 25, 19, 25, 24,  2, 25, 25, 25, 28,
            2, 25, 29, 25, 38,  2, 25, 39, 25, 46,  2, 25, 47, 26, 2},
        // Bechukosai
        {2, 26, 3, 26, 5,  2, 26, 6, 26, 9,  2, 26, 10, 26, 46,  2, 27, 1, 27, 15,
            2, 27, 16, 27, 21,  2, 27, 22, 27, 28,  2, 27, 29, 27, 34},
        // Bamidbar
        {3, 1, 1, 1, 19,  3, 1, 20, 1, 54,  3, 2, 1, 2, 34,  3, 3, 1, 3, 13,
            3, 3, 14, 3, 39,  3, 3, 40, 3, 51,  3, 4, 1, 4, 20},
        // Nasso
        {3, 4, 21, 4, 37,  3, 4, 38, 4, 49,  3, 5, 1, 5, 10,  3, 5, 11, 6, 27,
            3, 7, 1, 7, 41,  3, 7, 42, 7, 71,  3, 7, 72, 7, 89},
        // Bahaaloscha
        {3, 8, 1, 8, 14,  3, 8, 15, 8, 26,  3, 9, 1, 9, 14,  3, 9, 15, 10, 10,
            3, 10, 11, 10, 34,  3, 10, 35, 11, 29,  3, 11, 30, 12, 16},
        // Shlach
        {3, 13, 1, 13, 20,  3, 13, 21, 14, 7,  3, 14, 8, 14, 25,  3, 14, 26, 15, 7,
            3, 15, 8, 15, 16,  3, 15, 17, 15, 26,  3, 15, 27, 15, 41},
        // Korach
        {3, 16, 1, 16, 13,  3, 16, 14, 16, 19,  3, 16, 20, 17, 8,  3, 17, 9, 17, 15,
            3, 17, 16, 17, 24,  3, 17, 25, 18, 20,  3, 18, 21, 18, 32},
        // Chukas
        {3, 19, 1, 19, 17,  3, 19, 18, 20, 6,  3, 20, 7, 20, 13,  3, 20, 14, 20, 21,
            3, 20, 22, 21, 9,  3, 21, 10, 21, 20,  3, 21, 21, 22, 1},
        // Balak
        {3, 22, 2, 22, 12,  3, 22, 13, 22, 20,  3, 22, 21, 22, 38,  3, 22, 39, 23, 12,
            3, 23, 13, 23, 26,  3, 23, 27, 24, 13,  3, 24, 14, 25, 9},
        // Pinchas
        {3, 25, 10, 26, 4,  3, 26, 5, 26, 51,  3, 26, 52, 27, 5,  3, 27, 6, 27, 23,
            3, 28, 1, 28, 15,  3, 28, 16, 29, 11,  3, 29, 12, 30, 1},
        // Matos
        {3, 30, 2, 30, 17,  3, 31, 1, 31, 12,  3, 31, 13, 31, 24,  3, 31, 25, 31, 41,
            3, 31, 42, 31, 54,  3, 32, 1, 32, 19,  3, 32, 20, 32, 42},
        // Masei
        {3, 33, 1, 33, 10,  3, 33, 11, 33, 49,  3, 33, 50, 34, 15,  3, 34, 16, 34, 29,
            3, 35, 1, 35, 8,  3, 35, 9, 35, 34,  3, 36, 1, 36, 13},
        // Devarim
        {4, 1, 1, 1, 10,  4, 1, 11, 1, 21,  4, 1, 22, 1, 38,  4, 1, 39, 2, 1,
            4, 2, 2, 2, 30,  4, 2, 31, 3, 14,  4, 3, 15, 3, 22},
        // Vaeschanan
        {4, 3, 23, 4, 4,  4, 4, 5, 4, 40,  4, 4, 41, 4, 49,  4, 5, 1, 5, 18,
            4, 5, 19, 6, 3,  4, 6, 4, 6, 25,  4, 7, 1, 7, 11},
        // Eikev
        {4, 7, 12, 8, 10,  4, 8, 11, 9, 3,  4, 9, 4, 9, 29,  4, 10, 1, 10, 11,
            4, 10, 12, 11, 9,  4, 11, 10, 11, 21,  4, 11, 22, 11, 25},
        // Reeh
        {4, 11, 26, 12, 10,  4, 12, 11, 12, 28,  4, 12, 29, 13, 19,  4, 14, 1, 14, 21,
            4, 14, 22, 14, 29,  4, 15, 1, 15, 18,  4, 15, 19, 16, 17},
        // Shoftim
        {4, 16, 18, 17, 13,  4, 17, 14, 17, 20,  4, 18, 1, 18, 5,  4, 18, 6, 18, 13,
            4, 18, 14, 19, 13,  4, 19, 14, 20, 9,  4, 20, 10, 21, 9},
        // Ki Seitzei
        {4, 21, 10, 21, 21,  4, 21, 22, 22, 7,  4, 22, 8, 23, 7,  4, 23, 8, 23, 24,
            4, 23, 25, 24, 4,  4, 24, 5, 24, 13,  4, 24, 14, 25, 19},
        // Ki Savo
        {4, 26, 1, 26, 11,  4, 26, 12, 26, 15,  4, 26, 16, 26, 19,  4, 27, 1, 27, 10,
            4, 27, 11, 28, 6,  4, 28, 7, 28, 69,  4, 29, 1, 29, 8},
        // Nitzavim
        {4, 29, 9, 29, 11,  4, 29, 12, 29, 14,  4, 29, 15, 29, 28,  4, 30, 1, 30, 6,
            4, 30, 7, 30, 10,  4, 30, 11, 30, 14,  4, 30, 15, 30, 20},
        // Vayeilech
        {4, 31, 1, 31, 3,  4, 31, 4, 31, 6,  4, 31, 7, 31, 9,  4, 31, 10, 31, 13,
            4, 31, 14, 31, 19,  4, 31, 20, 31, 24,  4, 31, 25, 31, 30},
        // Haazinu
        {4, 32, 1, 32, 6,  4, 32, 7, 32, 12,  4, 32, 13, 32, 18,  4, 32, 19, 32, 28,
            4, 32, 29, 32, 39,  4, 32, 40, 32, 43,  4, 32, 44, 32, 52},
        // Vzos Habracha
        {4, 33, 1, 33, 7,  4, 33, 8, 33, 12,  4, 33, 13, 33, 17,  4, 33, 18, 33, 21,
            4, 33, 22, 33, 26,  4, 33, 27, 33, 29,  4, 34, 1, 34, 12},
        // Vayakhel-Pekudei
        {1, 35, 1, 35, 29,  1, 35, 30, 37, 16,  1, 37, 17, 37, 29,  1, 38, 1, 39, 1,
            1, 39, 2, 39, 21,  1, 39, 22, 39, 43,  1, 40, 1, 40, 38},
        // Tazria-Metzora
        {2, 12, 1, 13, 23,  2, 13, 24, 13, 39,  2, 13, 40, 13, 54,  2, 13, 55, 14, 20,
            2, 14, 21, 14, 32,  2, 14, 33, 15, 15,  2, 15, 16, 15, 33},
        // Acharei Mos-Kedoshim
        {2, 16, 1, 16, 24,  2, 16, 25, 17, 7,  2, 17, 8, 18, 21,  2, 18, 22, 19, 14,
            2, 19, 15, 19, 32,  2, 19, 33, 20, 7,  2, 20, 8, 20, 27},
        // Behar-Bechukosai
        {2, 25, 1, 25, 18,  2, 25, 19, 25, 28,  2, 25, 29, 25, 38,  2, 25, 39, 26, 9,
            2, 26, 10, 26, 46,  2, 27, 1, 27, 15,  2, 27, 16, 27, 34},
        // Chukas-Balak
        {3, 19, 1, 20, 6,  3, 20, 7, 20, 21,  3, 20, 22, 21, 20,  3, 21, 21, 22, 12,
            3, 22, 13, 22, 38,  3, 22, 39, 23, 26,  3, 23, 27, 25, 9},
        // Matos-Masei
        {3, 30, 2, 31, 12,  3, 31, 13, 31, 54,  3, 32, 1, 32, 19,  3, 32, 20, 33, 49,
            3, 33, 50, 34, 15,  3, 34, 16, 35, 8,  3, 35, 9, 36, 13},
        // Nitzavim-Vayeilech
        {4, 29, 9, 29, 28,  4, 30, 1, 30, 6,  4, 30, 7, 30, 14,  4, 30, 15, 31, 6,
            4, 31, 7, 31, 13,  4, 31, 14, 31, 19,  4, 31, 20, 31, 30},
    };
}
