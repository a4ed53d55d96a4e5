/*
 * Holds fixed lookup tables for three study sequences: Nach books, Mishnah tractates and Rambam
 * sections. Each sequence is a set of parallel arrays, where one index picks the same item in the
 * English name, Hebrew name and size arrays, so a caller must use the same position across all
 * three. For Nach and Rambam, the size array holds one chapter count per entry. For Mishnah, each
 * entry is itself an array: its length is the tractate's chapter count and its values are the
 * mishnayot in each chapter. For example, index 0 gives "Berachos" and {5, 8, 6, 7, 5, 8, 5, 8,
 * 5}, which is nine chapters and 57 mishnayot in all. Every field is static, final and
 * package-private, so code in the same package reads the tables directly through the class name.
 */
package com.pelvemex.sunsettimer;

/**
 * Static data for learning schedule mode: Mishnah tractates, Nach books and Rambam sections,
 * with their English and Hebrew names and chapter counts.
 */
final class LearningData {

    /**
     * The private constructor means the class can't be instantiated, so the tables are reached
     * only as static fields. Because the class is also final, no subclass can add a constructor of
     * its own.
     */
    private LearningData() {
    }

    /** Nach books (Nevi'im + Ketuvim), in order. */
    static final String[] NACH = {
        "Joshua", "Judges", "I Samuel", "II Samuel", "I Kings", "II Kings",
        "Isaiah", "Jeremiah", "Ezekiel", "Hosea", "Joel", "Amos", "Obadiah", "Jonah",
        "Micah", "Nachum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi",
        "Psalms", "Proverbs", "Job", "Song of Songs", "Ruth", "Lamentations", "Ecclesiastes", "Esther",
        "Daniel", "Ezra", "Nehemiah", "I Chronicles", "II Chronicles"
    };

    /** Hebrew names for Tanach (Nevi'im + Ketuvim), same order as NACH. */
    static final String[] NACH_HE = {
        "יהושע", "שופטים", "שמואל א׳", "שמואל ב׳", "מלכים א׳", "מלכים ב׳",
        "ישעיהו", "ירמיהו", "יחזקאל", "הושע", "יואל", "עמוס", "עובדיה", "יונה",
        "מיכה", "נחום", "חבקוק", "צפניה", "חגי", "זכריה", "מלאכי",
        "תהלים", "משלי", "איוב", "שיר השירים", "רות", "איכה", "קהלת", "אסתר",
        "דניאל", "עזרא", "נחמיה", "דברי הימים א׳", "דברי הימים ב׳"
    };

    /** Chapters per NACH book, in same order as NACH. */
    static final int[] NACH_CHAPTERS = {
        24, 21, 31, 24, 22, 25, 66, 52, 48, 14, 4, 9, 1, 4, 7, 3, 3, 3, 2, 14,
        3, 150, 31, 42, 8, 4, 5, 12, 10, 12, 10, 13, 29, 36
    };

    /** Mishnah tractates (63). */
    static final String[] MISHNAH = {
        "Berachos",
        "Peah",
        "Demai",
        "Kilayim",
        "Sheviis",
        "Terumos",
        "Maasros",
        "Maaser Sheni",
        "Challah",
        "Orlah",
        "Bikkurim",
        "Shabbos",
        "Eruvin",
        "Pesachim",
        "Shekalim",
        "Yoma",
        "Sukkah",
        "Beitzah",
        "Rosh Hashanah",
        "Taanis",
        "Megillah",
        "Moed Katan",
        "Chagigah",
        "Yevamos",
        "Kesubos",
        "Nedarim",
        "Nazir",
        "Sotah",
        "Gittin",
        "Kiddushin",
        "Bava Kama",
        "Bava Metzia",
        "Bava Basra",
        "Sanhedrin",
        "Makkos",
        "Shevuos",
        "Eduyos",
        "Avodah Zarah",
        "Avos",
        "Horayos",
        "Zevachim",
        "Menachos",
        "Chullin",
        "Bechoros",
        "Arachin",
        "Temurah",
        "Kerisos",
        "Meilah",
        "Tamid",
        "Middos",
        "Kinnim",
        "Kelim",
        "Oholos",
        "Negaim",
        "Parah",
        "Tahoros",
        "Mikvaos",
        "Niddah",
        "Machshirin",
        "Zavim",
        "Tevul Yom",
        "Yadayim",
        "Oktzin"
    };

    /** Hebrew names for Mishnah tractates, same order and length as MISHNAH. */
    static final String[] MISHNAH_HE = {
        "ברכות", "פאה", "דמאי", "כלאים", "שביעית", "תרומות", "מעשרות", "מעשר שני", "חלה", "ערלה",
        "ביכורים", "שבת", "עירובין", "פסחים", "שקלים", "יומא", "סוכה", "ביצה", "ראש השנה", "תענית",
        "מגילה", "מועד קטן", "חגיגה", "יבמות", "כתובות", "נדרים", "נזיר", "סוטה", "גיטין", "קידושין",
        "בבא קמא", "בבא מציעא", "בבא בתרא", "סנהדרין", "מכות", "שבועות", "עדיות", "עבודה זרה", "אבות", "הוריות",
        "זבחים", "מנחות", "חולין", "בכורות", "ערכין", "תמורה", "כריתות", "מעילה", "תמיד", "מדות",
        "קינים", "כלים", "אהלות", "נגעים", "פרה", "טהרות", "מקוואות", "נדה", "מכשירין", "זבים",
        "טבול יום", "ידים", "עוקצים"
    };

    /**
     * Per Mishnah tractate (same order as MISHNAH), one entry per chapter giving the number of mishnayot
     * in that chapter.
     */
    static final int[][] MISHNAH_CHAPTERS = {
        {5, 8, 6, 7, 5, 8, 5, 8, 5}, {6, 8, 8, 11, 8, 11, 8, 9},
        {4, 5, 6, 7, 11, 12, 8}, {9, 11, 7, 9, 8, 9, 8, 6, 10}, {8, 10, 10, 10, 9, 6, 7, 11, 9, 9},
        {10, 6, 9, 13, 9, 6, 7, 12, 7, 12, 10}, {8, 8, 10, 6, 8}, {7, 10, 13, 12, 15}, {9, 8, 10, 11}, {9, 17, 9},
        {11, 11, 12, 5}, {11, 7, 6, 2, 4, 10, 4, 7, 7, 6, 6, 6, 7, 4, 3, 8, 8, 3, 6, 5, 3, 6, 5, 5},
        {10, 6, 9, 11, 9, 10, 11, 11, 4, 15}, {7, 8, 8, 9, 10, 6, 13, 8, 11, 9}, {7, 5, 4, 9, 6, 6, 7, 8},
        {8, 7, 11, 6, 7, 8, 5, 9}, {11, 9, 15, 10, 8}, {10, 10, 8, 7, 7}, {9, 9, 8, 9}, {7, 10, 9, 8},
        {11, 6, 6, 10}, {10, 5, 9}, {8, 7, 8}, {4, 10, 10, 13, 6, 6, 6, 6, 6, 9, 7, 6, 13, 9, 10, 7},
        {10, 10, 9, 12, 9, 7, 10, 8, 9, 6, 6, 4, 11}, {4, 5, 11, 8, 6, 10, 9, 7, 10, 8, 12},
        {7, 10, 7, 7, 7, 11, 4, 2, 5}, {9, 6, 8, 5, 5, 4, 8, 7, 15}, {6, 7, 8, 9, 9, 7, 9, 10, 10},
        {10, 10, 13, 14}, {4, 6, 11, 9, 7, 6, 7, 7, 12, 10}, {8, 11, 12, 12, 11, 8, 11, 9, 13, 6},
        {6, 14, 8, 9, 11, 8, 4, 8, 10, 8}, {6, 5, 8, 5, 5, 6, 11, 7, 6, 6, 6}, {10, 8, 16},
        {7, 5, 11, 13, 5, 7, 8, 6}, {14, 10, 12, 12, 7, 3, 9, 7}, {9, 7, 10, 12, 12}, {18, 16, 18, 22, 23, 11},
        {5, 7, 8}, {4, 5, 6, 6, 8, 7, 6, 12, 7, 8, 8, 6, 8, 10}, {4, 5, 7, 5, 9, 7, 6, 7, 9, 9, 9, 5, 11},
        {7, 10, 7, 7, 5, 7, 6, 6, 8, 4, 2, 5}, {7, 9, 4, 10, 6, 12, 7, 10, 8}, {4, 6, 5, 4, 6, 5, 5, 7, 8},
        {6, 3, 5, 4, 6, 5, 6}, {7, 6, 10, 3, 8, 9}, {4, 9, 8, 6, 5, 6}, {4, 5, 9, 3, 6, 3, 4}, {9, 6, 8, 7, 4},
        {4, 5, 6},
        {9, 8, 8, 4, 11, 4, 6, 11, 8, 8, 9, 8, 8, 8, 6, 8, 17, 9, 10, 7, 3, 10, 5, 17, 9, 9, 12, 10, 8, 4},
        {8, 7, 7, 3, 7, 7, 6, 6, 16, 7, 9, 8, 6, 7, 10, 5, 5, 10}, {6, 5, 8, 11, 5, 8, 5, 10, 3, 10, 12, 7, 12, 13},
        {4, 5, 11, 4, 9, 5, 12, 11, 9, 6, 9, 11}, {9, 8, 8, 13, 9, 10, 9, 9, 9, 8},
        {8, 10, 4, 5, 6, 11, 7, 5, 7, 8}, {7, 7, 7, 7, 9, 14, 5, 4, 11, 8}, {6, 11, 8, 10, 11, 8}, {6, 4, 3, 7, 12},
        {5, 8, 6, 7}, {5, 4, 5, 8}, {6, 10, 12}
    };

    /** Rambam Mishneh Torah sections, English names. */
    static final String[] RAMBAM = {
        "Transmission of the Oral Law",
        "Positive Mitzvot",
        "Negative Mitzvot",
        "Overview of Mishneh Torah Contents",
        "Foundations of the Torah",
        "Human Dispositions",
        "Torah Study",
        "Foreign Worship and Customs of the Nations",
        "Repentance",
        "Reading the Shema",
        "Prayer and the Priestly Blessing",
        "Tefillin, Mezuzah and the Torah Scroll",
        "Fringes",
        "Blessings",
        "Circumcision",
        "The Order of Prayer",
        "Sabbath",
        "Eruvin",
        "Rest on the Tenth of Tishrei",
        "Rest on a Holiday",
        "Leavened and Unleavened Bread",
        "Shofar, Sukkah and Lulav",
        "Sheqel Dues",
        "Sanctification of the New Month",
        "Fasts",
        "Scroll of Esther and Hanukkah",
        "Marriage",
        "Divorce",
        "Levirate Marriage and Release",
        "Virgin Maiden",
        "Woman Suspected of Infidelity",
        "Forbidden Intercourse",
        "Forbidden Foods",
        "Ritual Slaughter",
        "Oaths",
        "Vows",
        "Nazariteship",
        "Appraisals and Devoted Property",
        "Diverse Species",
        "Gifts to the Poor",
        "Heave Offerings",
        "Tithes",
        "Second Tithes and Fourth Year's Fruit",
        "First Fruits and other Gifts to Priests Outside the Sanctuary",
        "Sabbatical Year and the Jubilee",
        "The Chosen Temple",
        "Vessels of the Sanctuary and Those who Serve Therein",
        "Admission into the Sanctuary",
        "Things Forbidden on the Altar",
        "Sacrificial Procedure",
        "Daily Offerings and Additional Offerings",
        "Sacrifices Rendered Unfit",
        "Service on the Day of Atonement",
        "Trespass",
        "Paschal Offering",
        "Festival Offering",
        "Firstlings",
        "Offerings for Unintentional Transgressions",
        "Offerings for Those with Incomplete Atonement",
        "Substitution",
        "Defilement by a Corpse",
        "Red Heifer",
        "Defilement by Leprosy",
        "Those Who Defile Bed or Seat",
        "Other Sources of Defilement",
        "Defilement of Foods",
        "Vessels",
        "Immersion Pools",
        "Damages to Property",
        "Theft",
        "Robbery and Lost Property",
        "One Who Injures a Person or Property",
        "Murderer and the Preservation of Life",
        "Sales",
        "Ownerless Property and Gifts",
        "Neighbors",
        "Agents and Partners",
        "Slaves",
        "Hiring",
        "Borrowing and Deposit",
        "Creditor and Debtor",
        "Plaintiff and Defendant",
        "Inheritances",
        "The Sanhedrin and the Penalties within their Jurisdiction",
        "Testimony",
        "Rebels",
        "Mourning",
        "Kings and Wars"
    };

    /** Rambam Hebrew names, same order as RAMBAM. */
    static final String[] RAMBAM_HE = {
        "מסירת תורה שבעל פה", "מצוות עשה", "מצוות לא תעשה", "תוכן החיבור", "הלכות יסודי התורה",
        "הלכות דעות", "הלכות תלמוד תורה", "הלכות עבודה זרה וחוקות הגויים", "הלכות תשובה", "הלכות קריאת שמע",
        "הלכות תפילה וברכת כהנים", "הלכות תפילין ומזוזה וספר תורה", "הלכות ציצית", "הלכות ברכות",
        "הלכות מילה", "סדר התפילה", "הלכות שבת", "עירובין", "הלכות שביתת עשור", "הלכות שביתת יום טוב",
        "הלכות חמץ ומצה", "הלכות שופר וסוכה ולולב", "הלכות שקלים", "הלכות קידוש החודש",
        "הלכות תעניות", "הלכות מגילה וחנוכה", "הלכות אישות", "הלכות גירושין", "הלכות יבום וחליצה",
        "הלכות נערה בתולה", "הלכות סוטה", "הלכות איסורי ביאה", "הלכות מאכלות אסורות",
        "הלכות שחיטה", "הלכות שבועות", "הלכות נדרים", "הלכות נזירות", "הלכות ערכים וחרמין",
        "הלכות כלאים", "הלכות מתנות עניים", "הלכות תרומות", "הלכות מעשרות", "הלכות מעשר שני ונטע רבעי",
        "הלכות ביכורים ושאר מתנות כהונה שבגבולין", "הלכות שמיטה ויובל", "הלכות בית הבחירה", "הלכות כלי המקדש והעובדין בו",
        "הלכות ביאת מקדש", "הלכות איסורי המזבח", "הלכות מעשה הקרבנות", "הלכות תמידים ומוספין",
        "הלכות פסולי המוקדשין", "הלכות עבודת יום הכפורים", "הלכות מעילה", "הלכות קרבן פסח",
        "הלכות חגיגה", "הלכות בכורות", "הלכות שגגות", "הלכות מחוסרי כפרה",
        "הלכות תמורה", "הלכות טומאת מת", "הלכות פרה אדומה", "הלכות טומאת צרעת",
        "הלכות מטמאי משכב ומושב", "הלכות שאר אבות הטומאות", "הלכות טומאת אוכלים", "הלכות כלים",
        "הלכות מקואות", "הלכות נזקי ממון", "הלכות גניבה", "הלכות גזילה ואבידה",
        "הלכות חובל ומזיק", "הלכות רוצח ושמירת נפש", "הלכות מכירה", "הלכות זכייה ומתנה",
        "הלכות שכנים", "הלכות שלוחין ושותפין", "הלכות עבדים", "הלכות שכירות",
        "הלכות שאלה ופיקדון", "הלכות מלווה ולווה", "הלכות טוען ונטען", "הלכות נחלות",
        "הלכות סנהדרין והעונשין המסורין להם",
        "הלכות עדות", "הלכות ממרים", "הלכות אבל", "הלכות מלכים ומלחמות"
    };

    /** Chapters per Rambam section, same order as RAMBAM. */
    static final int[] RAMBAM_CHAPTERS = {
        3, 3, 3, 3, 10, 7, 7, 12, 10, 4, 15, 10, 3, 11, 3, 4,
        30, 8, 3, 8, 9, 8, 4, 19, 5, 4, 25, 13, 8, 3, 4, 22,
        17, 14, 12, 13, 10, 8, 10, 10, 15, 14, 11, 12, 13, 8, 10, 9, 7,
        19, 10, 19, 5, 8, 10, 3, 8, 15, 5,
        4, 25, 15, 16, 13, 20, 16, 28, 11, 14, 9, 18, 8, 13, 30,
        12, 14, 10, 9, 13, 8, 27, 16, 11, 26, 22, 7, 14, 12
    };
}
