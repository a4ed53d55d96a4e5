package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes which reminders fall in a date range.
 */
public final class ReminderCalendar {

    static final long BEFORE_HOLY_MILLIS = 2 * 60 * 60 * 1000L;
    static final long CHAMETZ_LEAD_MILLIS = 60 * 60 * 1000L;
    static final long CHANUKAH_BEFORE_CANDLES_MILLIS = 20 * 60 * 1000L;
    static final long SEUDAH_BEFORE_SUNSET_MILLIS = 3 * 60 * 60 * 1000L;
    static final long TASHLICH_BEFORE_SUNSET_MILLIS = 2 * 60 * 60 * 1000L;
    /**
     * A fixed 24 hours, so day counts derived from millis ignore clock changes, and the division
     * truncates.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Which families the user wants. Mirrors the preference screen. */
    public static final class Options {
        public boolean omer;
        public boolean eruvTavshilin;
        public boolean talUmatar;
        public boolean ilanos;
        public boolean chanukah;
        public boolean kiddushLevana;
        public boolean fasts;
        public boolean elulShofar;
        public boolean selichos;
        public boolean sephardiSelichos;
        public boolean tashlich;
        public boolean chametz;
        public int chametzSaleDays = 7;
        public boolean bechoros;
        public boolean shnayimMikra;
        /** Day of week, 0 = Sunday, so 5 = Friday. */
        public int shnayimMikraDay = 5;
        public boolean lulav;
        /** Megillah night, Purim morning and the seudah. */
        public boolean purim;
        /** Reminder on Erev Pesach for the seder. */
        public boolean seder;
        public boolean shmita;
        public boolean terumos;
        public boolean learning;
        /**
         * Minutes after local midnight: 20 * 60 is 20:00, like morningMinute's 9 * 60 for 09:00.
         */
        public int learningMinute = 20 * 60;
        public int fastBeforeMinutes = 60;
        public MinorFast minorFast = MinorFast.EVENING;
        /** Weekday Chanukah reminder at nightfall rather than at sunset. */
        public boolean chanukahAtNightfall = true;
        public int kiddushLevanaDays = 3;
        /**
         * True: shift anything that would land on Shabbos or yom tov to before
         * it begins. False: fire at the usual time.
         */
        public boolean skipHoly = true;
        /** One morning time for everything that happens by day. */
        public int morningMinute = 9 * 60;
        /** Personal anniversaries: yahrzeits remind the morning before, birthdays on the day. */
        public List<Anniversary> anniversaries = new ArrayList<>();

        /** Anything at all to schedule? */
        public boolean any() {
            // Modifier fields such as sephardiSelichos, skipHoly and the minute settings do not
            // count. If only those are set, nothing is scheduled.
            if (omer || eruvTavshilin || talUmatar || ilanos || chanukah
                    || kiddushLevana || fasts || elulShofar || chametz
                    || bechoros || shnayimMikra || lulav || purim || seder
                    || learning
                    || shmita || terumos || selichos || tashlich) {
                return true;
            }
            for (Anniversary a : anniversaries) {
                if (a.remind) return true;
            }
            return false;
        }
    }

    /** Where the minor fasts announce themselves. */
    public enum MinorFast { EVENING, DAWN, BOTH, NONE;
        public static MinorFast parse(String s) {
            // Unknown text, including null, falls back to EVENING.
            for (MinorFast m : values()) if (m.name().equalsIgnoreCase(s)) return m;
            return EVENING;
        }
    }

    public enum Kind {
        OMER, OMER_FOLLOW_UP, ERUV_TAVSHILIN, TAL_UMATAR, ILANOS, CHANUKAH, KIDDUSH_LEVANA_START,
        KIDDUSH_LEVANA_LAST,
        /** Tonight. */
        YAHRZEIT,
        /** Today. */
        BIRTHDAY,
        /** The night before the fast. */
        FAST_EVE,
        /** Shortly before the fast begins. */
        FAST_BEGINS, ELUL_SHOFAR, SELICHOS, TASHLICH, BEDIKAS_CHAMETZ, BIUR_CHAMETZ,
        /** Mechiras chametz. */
        CHAMETZ_SALE, TAANIS_BECHOROS,
        /** The coming Shabbos has no reading of its own. */
        SHNAYIM_MIKRA, LULAV,
        /** Tonight's megillah. */
        PURIM_NIGHT,
        /** Megillat Esther plus matanot la'evyonim. */
        PURIM_DAY,
        /** The Purim seudah, before sunset. */
        PURIM_SEUDAH,
        /** Erev Pesach, for the seder night. */
        SEDER,
        /** Daily learning time. */
        LEARNING,
        /** Erev Rosh Hashanah before a Shmita year, in Israel. */
        SHMITA_BEGINS,
        /** A week before and on Erev Rosh Hashanah at the end of a Shmita year. */
        PRUZBUL,
        /** Erev Pesach of a biur year, in Israel. */
        BIUR_MAASROS,
        /** Friday reminder in Israel. */
        TERUMOS
    }

    public static final class Reminder {
        public final Kind kind;
        /** When to notify. */
        public final long millis;
        /** Omer day, Chanukah night, anniversary count and the like. */
        public final int number;
        /** The time the reminder is about, such as sunset. */
        public final long about;
        /** Moved ahead of Shabbos or yom tov. */
        public final boolean early;
        /** Hebrew year the reminder belongs to. */
        public final int hebrewYear;
        /** 0 except for personal anniversaries. */
        public final long anniversaryId;
        /** The day the anniversary falls on. */
        public final int fixedDay;
        /** The fast, and when it ends. */
        public final Holiday fast;
        public final long until;

        Reminder(Kind kind, long millis, int number, long about, boolean early, int hebrewYear) {
            this(kind, millis, number, about, early, hebrewYear, 0, 0);
        }

        Reminder(Kind kind, long millis, int number, long about, boolean early, int hebrewYear,
                 long anniversaryId, int fixedDay) {
            this(kind, millis, number, about, early, hebrewYear, anniversaryId, fixedDay, null, 0);
        }

        Reminder(Kind kind, long millis, long about, boolean early, int hebrewYear,
                 Holiday fast, long until) {
            this(kind, millis, 0, about, early, hebrewYear, 0, 0, fast, until);
        }

        private Reminder(Kind kind, long millis, int number, long about, boolean early,
                         int hebrewYear, long anniversaryId, int fixedDay, Holiday fast, long until) {
            this.kind = kind; this.millis = millis; this.number = number;
            this.about = about; this.early = early; this.hebrewYear = hebrewYear;
            this.anniversaryId = anniversaryId; this.fixedDay = fixedDay;
            this.fast = fast; this.until = until;
        }

        /** Identity for dismissal and for de-duplicating moved items. */
        public String key() {
            if (anniversaryId != 0) return kind + ":" + anniversaryId + ":" + fixedDay;
            if (fast != null) return kind + ":" + hebrewYear + ":" + fast;
            // These kinds can recur within a year, so their day is part of the key.
            boolean datePinned = kind == Kind.ERUV_TAVSHILIN || kind == Kind.TAL_UMATAR
                    || kind == Kind.TERUMOS
                    || kind.name().startsWith("KIDDUSH");
            // about / DAY_MILLIS counts whole days since the epoch in UTC, not local days, so two
            // times on one local date can still get different keys.
            return kind + ":" + hebrewYear + ":" + number
                    + (datePinned ? ":" + (about / DAY_MILLIS) : "");
        }

        @Override public String toString() {
            return key() + "@" + millis + (early ? " early" : "");
        }
    }

    private ReminderCalendar() {}

    /** Reminders fired in (start, end]. */
    public static List<Reminder> between(Location loc, long start, long end, Options opts) {
        List<Reminder> out = new ArrayList<>();
        // An empty or reversed range, or no family switched on, returns an empty list without
        // computing any times.
        if (!opts.any() || end <= start) return out;

        Calendar startCal = MyCalendar.getInstance();
        startCal.setTimeInMillis(start);
        TimeCalculator calc = new TimeCalculator(loc, startCal);

        int days = (int) ((end - start) / DAY_MILLIS) + 4;
        // Hebrew months touched by the range, for Kiddush Levana.
        java.util.Set<Long> moladMonths = new java.util.LinkedHashSet<>();

        // The day before start is included because some reminders built for one day fire on the
        // next, such as a minor fast's dawn reminder. The extra days past end leave room for a
        // reminder from a later day that is moved ahead of a multi-day holy time.
        for (int offset = -1; offset <= days; offset++) {
            TimeCalculator day = calc.onDayOffset(offset);
            addDay(out, day, opts);
            HebDateTime hd = HebDateTime.fromFixed(day.fixedDay());
            // Packs year and month as year * 100 + ordinal; for example 5785 with ordinal 6 gives
            // 578506. It is decoded with / 100 and % 100, so ordinals must stay below 100.
            moladMonths.add(hd.getYear() * 100L + hd.getMonth().ordinal());
        }

        // Kiddush Levana is computed per month; the month from 16 days before
        // the start is included so a window still open at the start is found.
        if (opts.kiddushLevana) {
            HebDateTime mid = HebDateTime.fromFixed(calc.fixedDay() - 16);
            moladMonths.add(mid.getYear() * 100L + mid.getMonth().ordinal());
            for (long key : moladMonths) {
                addKiddushLevana(out, calc, (int) (key / 100), HebMonth.values()[(int) (key % 100)], opts);
            }
        }

        // Keep what lies in the range, once per key, sorted by time.
        List<Reminder> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Reminder r : out) {
            // The range filter runs before de-duplication, so an out-of-range copy never hides an
            // in-range one. Among equal keys, the one added first is kept, from the earliest day
            // offset, whatever its time.
            if (r.millis <= start || r.millis > end) continue;
            if (seen.add(r.key())) result.add(r);
        }
        Collections.sort(result, (a, b) -> Long.compare(a.millis, b.millis));
        return result;
    }

    /**
     * Reminders at the earliest instant that has any, looking up to maxDays
     * ahead in 30-day steps. Everything at that instant is returned together.
     */
    public static List<Reminder> next(Location loc, long from, Options opts, int maxDays) {
        List<Reminder> soonest = new ArrayList<>();
        if (!opts.any()) return soonest;
        long horizon = from + maxDays * DAY_MILLIS;
        // Windows are (t, t + 30 days], so an item exactly at from is never returned. The last
        // window can reach up to 30 days past maxDays. A maxDays of zero or less returns an empty
        // list.
        for (long t = from; t < horizon; t += 30 * DAY_MILLIS) {
            List<Reminder> found = between(loc, t, t + 30 * DAY_MILLIS, opts);
            if (!found.isEmpty()) {
                // between() returns its list sorted, so the first item has the earliest time, and
                // everything at that same instant is taken.
                long at = found.get(0).millis;
                for (Reminder r : found) if (r.millis == at) soonest.add(r);
                return soonest;
            }
        }
        return soonest;
    }

    private static void addDay(List<Reminder> out, TimeCalculator day, Options o) {
        Location loc = day.getLocation();
        boolean israel = loc.isInIsrael();
        HebDateTime today = HebDateTime.fromFixed(day.fixedDay());
        // The Hebrew date that begins this evening; reminders about tonight use its year.
        HebDateTime tonight = today.addDays(1);
        boolean noMelacha = HolyTime.isHolyDay(day);

        if (o.omer) {
            int fromTonight = HebHolidays.omerDay(tonight);
            if (fromTonight > 0) {
                evening(out, Kind.OMER, day, fromTonight, tonight.getYear(), o);
            }
            // Daytime follow-up, except on holy days.
            int fromToday = HebHolidays.omerDay(today);
            if (fromToday > 0 && !noMelacha) {
                out.add(new Reminder(Kind.OMER_FOLLOW_UP, day.localTimeMillis(o.morningMinute),
                        fromToday, 0, false, today.getYear()));
            }
        }
        if (o.eruvTavshilin && needsEruvTavshilin(day)) {
            out.add(new Reminder(Kind.ERUV_TAVSHILIN, day.localTimeMillis(o.morningMinute),
                    0, day.getSunset().getTimeInMillis(), false, tonight.getYear()));
        }
        if (o.talUmatar && startsTalUmatar(day, tonight, israel)) {
            evening(out, Kind.TAL_UMATAR, day, 0, tonight.getYear(), o);
        }
        if (o.ilanos && today.getMonth() == HebMonth.Nisan && !noMelacha
                && (today.getDay() == 1 || (today.getDay() == 2
                        && HolyTime.isHolyDay(day.onDayOffset(-1))))) {
            out.add(new Reminder(Kind.ILANOS, day.localTimeMillis(o.morningMinute),
                    0, 0, false, today.getYear()));
        }
        if (!o.anniversaries.isEmpty()) addAnniversaries(out, day, today, tonight, o);
        if (o.fasts) addFast(out, day, tonight, o);

        if (o.bechoros
                && HebHolidays.fast(tonight, loc.keepsOneDayYomTov()) == Holiday.TAANIS_BECHOROS) {
            evening(out, Kind.TAANIS_BECHOROS, day, 0, tonight.getYear(), o);
        }
        if (today.getMonth() == HebMonth.Elul) addElul(out, day, today, tonight, noMelacha, o);
        if (o.tashlich && isTashlichDay(today)) {
            // Two hours before sunset.
            long sunset = day.getSunset().getTimeInMillis();
            Reminder r = new Reminder(Kind.TASHLICH, sunset - TASHLICH_BEFORE_SUNSET_MILLIS, 0,
                    sunset, false, today.getYear());
            morning(out, r, day, o);
        }
        if (o.chametz && today.getMonth() == HebMonth.Nisan && today.getDay() <= 14) {
            addChametz(out, day, today, o);
        }
        if (o.shnayimMikra && day.getDOW() == o.shnayimMikraDay) {
            // The coming Shabbos; remind only when it has no reading of its own.
            HebDateTime satDate = today.addDays(6 - day.getDOW());
            if (!HebParsha.hasOwnReading(satDate, israel)) {
                // The number is that Shabbos's fixed day, so each week's reminder has its own key.
                morning(out, new Reminder(Kind.SHNAYIM_MIKRA, day.localTimeMillis(o.morningMinute), satDate.getFixedDay(),
                        0, false, satDate.getYear()), day, o);
            }
        }
        if (o.lulav) addLulav(out, day, today, o);
        if (o.purim) addPurim(out, day, today, tonight, o);
        if (o.seder && today.getMonth() == HebMonth.Nisan && today.getDay() == 14) {
            long sunset = day.getSunset().getTimeInMillis();
            // The number of seder nights: 1 where one day of yom tov is kept, otherwise 2.
            int night = loc.keepsOneDayYomTov() ? 1 : 2;
            if (o.skipHoly) {
                // Two hours before yom tov begins.
                long start = HolyTime.startOf(loc, sunset);
                out.add(new Reminder(Kind.SEDER, start - BEFORE_HOLY_MILLIS,
                        night, sunset, true, today.getYear()));
            } else {
                out.add(new Reminder(Kind.SEDER, day.tzeisMillis(), night, sunset, false, today.getYear()));
            }
        }
        if (o.shmita) addShmita(out, day, today, israel, o);
        if (o.terumos && israel && day.getDOW() == 5 && !noMelacha) {
            out.add(new Reminder(Kind.TERUMOS, day.localTimeMillis(o.morningMinute), 0,
                    day.getSunset().getTimeInMillis(), false, today.getYear()));
        }
        if (o.learning) {
            // A learning time inside a holy time is dropped, not moved.
            long at = day.localTimeMillis(o.learningMinute);
            if (!(o.skipHoly && HolyTime.contains(loc, at)))
                out.add(new Reminder(Kind.LEARNING, at, day.fixedDay(), 0, false, today.getYear()));
        }
        if (o.chanukah) {
            int night = HebHolidays.chanukahDay(tonight);
            if (night > 0) {
                long at, until;
                // On Friday the lights come before Shabbos; on Saturday they come after it ends,
                // so each gets its own time.
                if (day.getDOW() == 5) {
                    // Twenty minutes before candle lighting.
                    until = day.candleLightingMillis();
                    at = until - CHANUKAH_BEFORE_CANDLES_MILLIS;
                } else if (day.getDOW() == 6) {
                    // When Shabbos ends.
                    until = day.holyEndMillis();
                    at = until;
                } else {
                    at = o.chanukahAtNightfall ? day.tzeisMillis() : day.getSunset().getTimeInMillis();
                    until = at;
                }
                out.add(new Reminder(Kind.CHANUKAH, at, night, until, false, tonight.getYear()));
            }
        }
    }

    /** Birthdays and yahrzeits. */
    private static void addAnniversaries(List<Reminder> out, TimeCalculator day,
                                         HebDateTime today, HebDateTime tonight, Options o) {
        int f = day.fixedDay();
        for (Anniversary a : o.anniversaries) {
            if (!a.remind) continue;
            if (a.yahrzeit && tonight.getYear() > a.hebrewYear
                    && a.fixedIn(tonight.getYear()) == f + 1) {
                morning(out, new Reminder(Kind.YAHRZEIT, day.localTimeMillis(o.morningMinute),
                        tonight.getYear() - a.hebrewYear, day.getSunset().getTimeInMillis(),
                        false, tonight.getYear(), a.id, f + 1), day, o);
            }
            if (!a.yahrzeit && today.getYear() > a.hebrewYear
                    && a.fixedIn(today.getYear()) == f) {
                Reminder r = new Reminder(Kind.BIRTHDAY, day.localTimeMillis(o.morningMinute),
                        today.getYear() - a.hebrewYear, 0, false, today.getYear(), a.id, f);
                // Moved ahead of Shabbos or yom tov if it falls on one.
                morning(out, r, day, o);
            }
        }
    }

    private static void addFast(List<Reminder> out, TimeCalculator day, HebDateTime tonight, Options o) {
        Holiday fast = HebHolidays.fast(tonight, day.getLocation().keepsOneDayYomTov());
        // Taanis bechoros is handled by its own option in addDay, so it is not also reported here.
        if (fast == null || fast == Holiday.TAANIS_BECHOROS) return;
        TimeCalculator onFast = day.onDayOffset(1);
        // Fasts that start the evening before remind ahead of sunset; the others
        // remind the evening before and/or ahead of dawn.
        long until = fast == Holiday.YOM_KIPPUR ? onFast.holyEndMillis() : onFast.tzeisMillis();
        long beforeFast = o.fastBeforeMinutes * 60 * 1000L;
        int year = tonight.getYear();
        // Fasts that start the evening before get only this reminder; the minorFast setting does
        // not apply to them.
        if (fast.fastStartsTheEveningBefore()) {
            long at = day.getSunset().getTimeInMillis();
            morning(out, new Reminder(Kind.FAST_BEGINS, at - beforeFast, at, false, year, fast, until), day, o);
            return;
        }
        long dawn = onFast.alosMillis();
        if (o.minorFast == MinorFast.EVENING || o.minorFast == MinorFast.BOTH) {
            long evening = HolyTime.eveningMillis(day);
            if (evening >= 0)
                out.add(new Reminder(Kind.FAST_EVE, evening, dawn, false, year, fast, until));
        }
        if (o.minorFast == MinorFast.DAWN || o.minorFast == MinorFast.BOTH) {
            // Passing onFast means a dawn reminder that falls in a holy time is moved relative to
            // the fast day's location and time.
            morning(out, new Reminder(Kind.FAST_BEGINS, dawn - beforeFast, dawn, false, year, fast, until), onFast, o);
        }
    }

    private static void addElul(List<Reminder> out, TimeCalculator day, HebDateTime today,
                                HebDateTime tonight, boolean noMelacha, Options o) {
        if (o.elulShofar && today.getDay() <= 28 && !noMelacha) {
            out.add(new Reminder(Kind.ELUL_SHOFAR, day.localTimeMillis(o.morningMinute),
                    today.getDay(), 0, false, today.getYear()));
        }
        if (o.selichos && day.fixedDay() == selichosEve(today.getYear(), o.sephardiSelichos)) {
            evening(out, Kind.SELICHOS, day, o.sephardiSelichos ? 1 : 0, tonight.getYear(), o);
        }
    }

    /**
     * The day on whose evening selichos begin. Sephardim: the evening that
     * begins 2 Elul, or Motzei Shabbos when 2 Elul is Shabbos. Ashkenazim:
     * the last Motzei Shabbos at least four days before Rosh Hashanah.
     */
    static int selichosEve(int elulYear, boolean sephardi) {
        if (sephardi) {
            int secondElul = HebDateTime.of(elulYear, HebMonth.Elul, 2).getFixedDay();
            // A remainder of 6 is Shabbos, as in the Erev Pesach test below. Moving 2 Elul to
            // Sunday makes the returned day the Shabbos itself, whose evening begins selichos.
            if (Math.floorMod(secondElul, 7) == 6) secondElul++;   // Shabbos
            return secondElul - 1;
        }
        int newYear = HebDateTime.newYear(elulYear + 1);
        // Starting from the day before Rosh Hashanah means that, when Rosh Hashanah itself is
        // Shabbos, that day is never chosen.
        int saturday = newYear - 1;
        while (Math.floorMod(saturday, 7) != 6) saturday--;
        // Counts the days strictly between that Saturday and Rosh Hashanah; fewer than four pushes
        // the start back a week. With Rosh Hashanah on Tuesday, only Sunday and Monday lie
        // between, which is 2, so the Saturday a week earlier is used. With Rosh Hashanah on
        // Thursday there are 4, and the nearer Saturday stands.
        if (newYear - saturday - 1 < 4) saturday -= 7;
        return saturday;
    }

    /** Shmita reminders around Elul and Erev Pesach. */
    private static void addShmita(List<Reminder> out, TimeCalculator day, HebDateTime today,
                                  boolean israel, Options o) {
        int y = today.getYear();
        if (today.getMonth() == HebMonth.Elul) {
            int erev = HebDateTime.newYear(y + 1) - 1;
            int daysBefore = erev - day.fixedDay();
            if (israel && daysBefore == 0 && ShmitaCycle.isShmita(y + 1)) {
                out.add(new Reminder(Kind.SHMITA_BEGINS, day.localTimeMillis(o.morningMinute), 0,
                        day.getSunset().getTimeInMillis(), false, y + 1));
            }
            // The number is the days left, 7 or 0, so the two pruzbul reminders have separate
            // keys.
            if ((daysBefore == 7 || daysBefore == 0) && ShmitaCycle.isShmita(y)) {
                long sunset = day.onDayOffset(daysBefore).getSunset().getTimeInMillis();
                morning(out, new Reminder(Kind.PRUZBUL, day.localTimeMillis(o.morningMinute),
                        daysBefore, sunset, false, y), day, o);
            }
        }
        if (israel && today.getMonth() == HebMonth.Nisan && today.getDay() == 14
                && ShmitaCycle.isBiurYear(y)) {
            morning(out, new Reminder(Kind.BIUR_MAASROS, day.localTimeMillis(o.morningMinute),
                    ShmitaCycle.yearOfCycle(y), 0, false, y), day, o);
        }
    }

    /** 1 Tishrei unless it is Shabbos, and 2 Tishrei when it is Sunday. */
    static boolean isTashlichDay(HebDateTime today) {
        if (today.getMonth() != HebMonth.Tishrei) return false;
        return (today.getDay() == 1 && today.getDayOfWeek() != 6)
                || (today.getDay() == 2 && today.getDayOfWeek() == 0);
    }

    private static void addChametz(List<Reminder> out, TimeCalculator day, HebDateTime today, Options o) {
        int erev = HebDateTime.of(today.getYear(), HebMonth.Nisan, 14).getFixedDay();
        // When Erev Pesach is Shabbos, bedikah moves to Thursday night and
        // biur to Friday.
        boolean shabbos = Math.floorMod(erev, 7) == 6;
        int f = day.fixedDay();
        int year = today.getYear();
        // Normally 13 Nisan. When 14 Nisan is Shabbos, this is 12 Nisan, a Thursday.
        if (f == erev - (shabbos ? 2 : 1)) {
            out.add(new Reminder(Kind.BEDIKAS_CHAMETZ, day.getSunset().getTimeInMillis(), 0,
                    day.tzeisMillis(), false, year));
        }
        if (f == erev - (shabbos ? 1 : 0)) {
            long[] times = chametzTimes(day);
            long safeSellBy = shabbos ? times[2] : times[0];
            // Uses the earlier of the morning time and one hour before the deadline. On the Friday
            // before an Erev Pesach that falls on Shabbos, the deadline is the fifth MGA hour;
            // otherwise it is the fourth.
            long at = Math.min(day.localTimeMillis(o.morningMinute), safeSellBy - CHAMETZ_LEAD_MILLIS);
            out.add(new Reminder(Kind.BIUR_CHAMETZ, at, shabbos ? 1 : 0,
                    day.localTimeMillis(12 * 60), false, year));
        }
        // A value of zero or less turns this off. Because addDay calls here only for 1 to 14
        // Nisan, values above 13 never match. The default of 7 fires on 7 Nisan.
        if (o.chametzSaleDays > 0 && f == erev - o.chametzSaleDays) {
            long sunset = day.onDayOffset(erev - f).getSunset().getTimeInMillis();
            morning(out, new Reminder(Kind.CHAMETZ_SALE, day.localTimeMillis(o.morningMinute),
                    o.chametzSaleDays, sunset, false, year), day, o);
        }
    }

    /**
     * Chametz deadlines for the day: MGA hour 4, halachic time 10, MGA hour 5
     * and halachic time 11.
     */
    static long[] chametzTimes(TimeCalculator day) {
        return new long[]{
            day.mgaHourMillis(4.0),
            day.getHalachicTime(10.0, 0.0).getTimeInMillis(),
            day.mgaHourMillis(5.0),
            day.getHalachicTime(11.0, 0.0).getTimeInMillis(),
        };
    }

    private static void addLulav(List<Reminder> out, TimeCalculator day, HebDateTime today, Options o) {
        int n = sukkosDay(today);
        // No lulav reminder is made on Shabbos.
        if (n == 0 || day.getDOW() == 6) return;
        long at = day.localTimeMillis(o.morningMinute);
        if (o.skipHoly && HolyTime.contains(day.getLocation(), at)) {
            // Already covered by the day before's reminder, moved ahead of the
            // same holy time.
            TimeCalculator prev = day.onDayOffset(-1);
            // The reminder for each day is moved to the same time, but each carries its own Sukkos
            // day number, so their keys differ and between() would keep both. This check drops the
            // later one.
            boolean prevYomTov = sukkosDay(today.addDays(-1)) > 0
                    && prev.getDOW() != 6
                    && HolyTime.contains(day.getLocation(), prev.localTimeMillis(o.morningMinute));
            if (prevYomTov) return;
        }
        morning(out, new Reminder(Kind.LULAV, at, n, at, false, today.getYear()), day, o);
    }

    /** Day of Sukkos, 1 to 7, or 0 outside it. */
    static int sukkosDay(HebDateTime d) {
        return d.getMonth() == HebMonth.Tishrei && d.getDay() >= 15 && d.getDay() <= 21
                ? d.getDay() - 14 : 0;
    }

    static int firstLulavDay(int tishreiYear) {
        // When 15 Tishrei is Shabbos, the lulav is first taken on the second day.
        return HebDateTime.of(tishreiYear, HebMonth.Tishrei, 15).getDayOfWeek()
                == 6 ? 2 : 1;
    }

    /**
     * Which kind of Purim day this is: weekday, Friday, or the Friday or Sunday
     * of Purim Meshulash; -1 on a day that is not Purim at all.
     */
    static int purimVariant(HebDateTime d, boolean jerusalem) {
        for (Holiday h : HebHolidays.on(d, false, jerusalem)) {
            if (h == Holiday.PURIM) {
                return d.getDayOfWeek() == 5 ? PURIM_FRIDAY : PURIM_WEEKDAY;
            }
            if (h == Holiday.PURIM_MESHULASH) {
                int meshulashDay = HebHolidays.purimMeshulashDay(d);
                // Other Purim Meshulash days, such as value 2, return nothing here and end as -1
                // unless another holiday matches.
                if (meshulashDay == 1) return PURIM_MESHULASH_FRIDAY;
                if (meshulashDay == 3) return PURIM_MESHULASH_SUNDAY;
            }
        }
        return -1;
    }

    /**
     * These values match what purimVariant returns: 1 and 3 are purimMeshulashDay values, and 5 is
     * the Friday day of week.
     */
    public static final int PURIM_WEEKDAY = 0;
    public static final int PURIM_MESHULASH_FRIDAY = 1;
    public static final int PURIM_MESHULASH_SUNDAY = 3;
    public static final int PURIM_FRIDAY = 5;

    private static void addPurim(List<Reminder> out, TimeCalculator day, HebDateTime today,
                                 HebDateTime tonight, Options o) {
        boolean jerusalem = day.getLocation().isJerusalem();
        // Megillah is read at night, so the night reminder fires the evening before.
        int nightVariant = purimVariant(tonight, jerusalem);
        // The Sunday of Purim Meshulash gets no night reminder.
        if (nightVariant == PURIM_WEEKDAY
                || nightVariant == PURIM_FRIDAY
                || nightVariant == PURIM_MESHULASH_FRIDAY) {
            evening(out, Kind.PURIM_NIGHT, day, 0, tonight.getYear(), o);
        }
        int variant = purimVariant(today, jerusalem);
        if (variant < 0) return;
        long sunset = day.getSunset().getTimeInMillis();
        out.add(new Reminder(Kind.PURIM_DAY, day.localTimeMillis(o.morningMinute), variant,
                sunset, false, today.getYear()));
        if (variant == PURIM_WEEKDAY || variant == PURIM_MESHULASH_SUNDAY) {
            // Three hours before sunset, but after the morning reminder.
            long earliest = day.localTimeMillis(o.morningMinute) + 60_000;
            // Example: sunset 17:50 and morning 09:00 give 14:50. If sunset minus three hours is
            // earlier than one minute after the morning reminder, the seudah goes one minute after
            // it, so it always sorts after the day reminder.
            long seudah = Math.max(earliest, sunset - SEUDAH_BEFORE_SUNSET_MILLIS);
            out.add(new Reminder(Kind.PURIM_SEUDAH, seudah, variant, sunset, false, today.getYear()));
        }
    }

    /**
     * Seder times: kiddush, then halachic midnight of the first and of the
     * second night.
     */
    static long[] sederTimes(TimeCalculator erevPesach) {
        long kiddush = erevPesach.getDOW() == 6
                ? erevPesach.holyEndMillis() : erevPesach.tzeisMillis();
        return new long[] {
            kiddush,
            chatzosNight(erevPesach),
            chatzosNight(erevPesach.onDayOffset(1))
        };
    }

    /** Halfway between this sunset and the next sunrise. */
    static long chatzosNight(TimeCalculator erevDay) {
        long from = erevDay.getSunset().getTimeInMillis();
        long to = erevDay.onDayOffset(1).getSunrise().getTimeInMillis();
        // Example: sunset 19:00 and next sunrise 06:00 give 00:30. Integer division drops an odd
        // millisecond.
        return from + (to - from) / 2;
    }

    /** A reminder that falls in a holy time moves to two hours before it begins, if asked to. */
    private static void morning(List<Reminder> out, Reminder r, TimeCalculator day, Options o) {
        if (o.skipHoly && HolyTime.contains(day.getLocation(), r.millis)) {
            long start = HolyTime.startOf(day.getLocation(), r.millis);
            // All fields except time and early are copied, so key() matches the unmoved reminder,
            // and de-duplication treats the two as the same.
            out.add(new Reminder(r.kind, start - BEFORE_HOLY_MILLIS, r.number,
                    r.about, true, r.hebrewYear, r.anniversaryId, r.fixedDay, r.fast, r.until));
        } else {
            out.add(r);
        }
    }

    /**
     * An evening reminder: at the day's evening time if there is one, else at
     * tzeis, or two hours before the holy time when skipping holy times.
     */
    private static void evening(List<Reminder> out, Kind kind, TimeCalculator day, int number,
                                int hebrewYear, Options o) {
        long eve = HolyTime.eveningMillis(day);
        if (eve >= 0) {
            out.add(new Reminder(kind, eve, number, eve, false, hebrewYear));
            return;
        }
        long tzeis = day.tzeisMillis();
        // A negative evening time means the day has none. Without skipHoly the reminder falls at
        // tzeis. With skipHoly it is always moved two hours before the holy time found for tzeis
        // and marked early, with no contains() check.
        if (!o.skipHoly) {
            out.add(new Reminder(kind, tzeis, number, tzeis, false, hebrewYear));
            return;
        }
        long start = HolyTime.startOf(day.getLocation(), tzeis);
        out.add(new Reminder(kind, start - BEFORE_HOLY_MILLIS, number,
                tzeis, true, hebrewYear));
    }

    /**
     * Whether today, itself not holy, is followed by yom tov on every day up
     * to Shabbos, so an eruv tavshilin is needed.
     */
    static boolean needsEruvTavshilin(TimeCalculator day) {
        // Shabbos itself is a holy day, so the loop always starts from a day before Saturday and
        // stops within six steps.
        if (HolyTime.isHolyDay(day)) return false;
        boolean israel = day.getLocation().keepsOneDayYomTov();
        int daysAhead = 1;
        TimeCalculator next = day.onDayOffset(daysAhead);
        while (next.getDOW() != 6) {
            if (!HebHolidays.isYomTov(HebDateTime.fromFixed(next.fixedDay()), israel)) {
                return false;
            }
            daysAhead++;
            next = day.onDayOffset(daysAhead);
        }
        // Example: on a Wednesday before yom tov on Thursday and Friday, the loop ends at 3 and
        // returns true. On a Friday, Saturday comes next, so the result is false.
        return daysAhead >= 2; // If Shabbos follows immediately, no eruv tavshilin.
    }

    /**
     * In Israel from the night of 7 Cheshvan; elsewhere from the evening of
     * December 4, or December 5 before a Gregorian leap year.
     */
    static boolean startsTalUmatar(TimeCalculator day, HebDateTime tonight, boolean israel) {
        if (israel) return tonight.getMonth() == HebMonth.Cheshvan && tonight.getDay() == 7;
        Calendar g = day.getDateTime();
        int year = g.get(Calendar.YEAR);
        // Tests the following Gregorian year. For December 2023, 2024 is a leap year, so the date
        // is December 5.
        boolean nextYearLeap = ((year + 1) % 4 == 0 && (year + 1) % 100 != 0) || (year + 1) % 400 == 0;
        return g.get(Calendar.MONTH) == Calendar.DECEMBER
                && g.get(Calendar.DAY_OF_MONTH) == (nextYearLeap ? 5 : 4);
    }

    private static void addKiddushLevana(List<Reminder> out, TimeCalculator anyDay,
                                         int year, HebMonth newMoonMonth, Options o) {
        long[] night = kiddushLevanaNights(anyDay, year, newMoonMonth, o.kiddushLevanaDays);
        if (night == null) return;
        // When only one night qualifies, eve equals last, and only the last-night reminder is
        // made.
        long eve = night[0], last = night[1], until = night[2];
        // A start reminder only when the first and last nights differ.
        if (eve != last)
            out.add(new Reminder(Kind.KIDDUSH_LEVANA_START, eve, 0, until, false, year));
        out.add(new Reminder(Kind.KIDDUSH_LEVANA_LAST, last, 0, until, false, year));
    }

    /**
     * The first and last nights a month's kiddush may be said, or null if no
     * night falls inside the window.
     */
    static long[] kiddushLevanaNights(TimeCalculator anyDay, int year, HebMonth newMoonMonth, int days) {
        long[] window = kiddushLevanaWindow(anyDay, year, newMoonMonth, days);
        long start = window[0], end = window[1];
        TimeCalculator moladDay = dayOf(anyDay, start).onDayOffset(-1);
        long eve = -1, last = -1;
        // Starts the day before the window opens. Days with no evening time are skipped, and the
        // loop stops at the first evening at or after the window's end, or after 20 days.
        for (int i = 0; i < 20; i++) {
            long tonight = HolyTime.eveningMillis(moladDay);
            if (tonight >= 0) {
                long tomorrowAlos = moladDay.onDayOffset(1).alosMillis();
                long from = Math.max(tonight, start);
                // The night counts if some of it, before dawn, lies in the window.
                if (from < Math.min(tomorrowAlos, end)) {
                    if (eve < 0) eve = from;
                    last = from;
                } else if (tonight >= end) break;
            }
            moladDay = moladDay.onDayOffset(1);
        }
        return eve < 0 ? null : new long[] {eve, last, end};
    }

    /** From molad plus days to halfway through the month, clipped by Yom Kippur and Tisha b'Av. */
    static long[] kiddushLevanaWindow(TimeCalculator anyDay, int year, HebMonth newMoonMonth, int days) {
        // With days = 3, the window opens 72 hours after the molad. The cast to long keeps the
        // product from overflowing int.
        long start = Molad.millis(year, newMoonMonth) + (long) days * 24 * 60 * 60 * 1000;
        long end = Molad.halfwayMillis(year, newMoonMonth);
        if (newMoonMonth == HebMonth.Tishrei) {
            // Not before Yom Kippur ends.
            TimeCalculator yomKippur = onFixed(anyDay,
                    HebDateTime.of(year, HebMonth.Tishrei, 10).getFixedDay());
            start = Math.max(start, yomKippur.holyEndMillis());
        } else if (newMoonMonth == HebMonth.Av) {
            // Not before Tisha b'Av ends; the fast moves to Sunday when the 9th is Shabbos.
            HebDateTime tishaBav = HebDateTime.of(year, HebMonth.Av, 9);
            int fastDay = tishaBav.getDayOfWeek() == 6
                    ? tishaBav.getFixedDay() + 1 : tishaBav.getFixedDay();
            start = Math.max(start, onFixed(anyDay, fastDay).tzeisMillis());
        }
        return new long[] {start, end};
    }

    private static TimeCalculator onFixed(TimeCalculator anyDay, int fixed) {
        return anyDay.onDayOffset(fixed - anyDay.fixedDay());
    }

    private static TimeCalculator dayOf(TimeCalculator anyDay, long millis) {
        Calendar c = MyCalendar.getInstance();
        c.setTimeInMillis(millis);
        return new TimeCalculator(anyDay.getLocation(), c);
    }

    /** The day whose evening begins omer day n. */
    static TimeCalculator omerEve(TimeCalculator anyDay, int hebrewYear, int n) {
        int firstNight = HebDateTime.of(hebrewYear, HebMonth.Nisan, 16).getFixedDay();
        // 16 Nisan begins on the evening of 15 Nisan, so n = 1 gives 15 Nisan, and each later
        // night moves one day on.
        return onFixed(anyDay, firstNight + n - 2);
    }
}
