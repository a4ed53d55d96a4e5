/*
 * Builds a snapshot of one civil day's zmanim for a place, then answers questions about it. The
 * constructor runs a TimeCalculator for the day and works out whether that day is the place's
 * today. From that result and the sunset instant it derives the Hebrew date, the holiday, the
 * parsha and the daf. It builds the sorted rows through rows(), filtered by the "displayed_zmanim"
 * preference. nextAfter, lastBefore and upcoming only read that sorted list, and upcoming builds
 * the following day on demand. Every time shown is formatted in the place's own zone, not the
 * phone's.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * One civil day's zmanim, dates and learning for a place, built once per render. Everything
 * follows the Location given, never the saved settings, so previews of unsaved ones work.
 */
public final class DayZmanim {

    /** One row: a stable key, its shown label, the instant and the opinion behind it. */
    public static final class Zman {
        public final String key;
        public final String label;
        public final long millis;
        /** Null when there is no opinion to show; such a row does not expand. */
        public final String opinion;

        /**
         * Package-private; upcoming uses it to make relabelled copies of the next day's rows.
         */
        Zman(String key, String label, long millis, String opinion) {
            this.key = key;
            this.label = label;
            this.millis = millis;
            this.opinion = opinion;
        }
    }

    /** The keys of R.array.infos_values, as stored in "displayed_zmanim". */
    static final String ALOS = "Alos";
    static final String SUNRISE = "Sunrise";
    static final String SHMA_MGA = "Shma_MGA";
    static final String SHMA_GRA = "Shma_GRA";
    static final String TEFILA = "Tefila";
    static final String CHATZOS = "Chatzos";
    static final String MINCHA_GEDOLA = "Mincha_Gedola";
    static final String MINCHA_KETANA = "Mincha_Ketana";
    static final String PLAG = "Plag";
    static final String CANDLES = "Candle_Lighting";
    static final String SUNSET = "Sunset";
    static final String TZEIS = "Tzeis";
    static final String CHATZOS_NIGHT = "Chatzos_Night";
    static final String PARSHA = "Parsha";
    static final String DAF_YOMI = "Daf_Yomi";

    /**
     * These are compared with TimeCalculator.getDOW(), so they follow its numbering, not
     * Calendar's constants, where SATURDAY is 7.
     */
    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;

    public final Location location;
    /** The civil day, in the location's zone. */
    public final Calendar day;
    public final boolean isToday;
    public final long sunsetMillis;
    public final boolean afterSunset;
    public final String hebrewDate;
    final String hebrewDayMonth;
    /** Null on an ordinary day. */
    public final String holiday;
    /** In time order. */
    public final List<Zman> zmanim;
    public final boolean showParsha;
    public final boolean showDaf;
    public final String parsha;
    public final String dafYomi;
    private final String formattedDay;

    private DayZmanim(Context context, Location loc, Calendar civilDay, long now) {
        location = loc;
        // Cloned so that later changes to the caller's calendar cannot move this day; upcoming
        // clones it again before adding a day.
        day = (Calendar) civilDay.clone();
        TimeCalculator td = new TimeCalculator(loc, day);
        Calendar nowThere = Calendar.getInstance(loc.getTimeZoneObject());
        nowThere.setTimeInMillis(now);
        // Today is judged by the place's date, not the phone's: at 21:00 in New York a Jerusalem
        // location is already on the next date, so that date counts as today.
        isToday = td.fixedDay() == HebDateTime.gregorianToFixed(nowThere.get(Calendar.YEAR),
                nowThere.get(Calendar.MONTH) + 1, nowThere.get(Calendar.DAY_OF_MONTH));
        sunsetMillis = td.getSunset().getTimeInMillis();
        // Only ever true for today; a past or future day is never marked as after sunset, whatever
        // the clock says.
        afterSunset = isToday && now >= sunsetMillis;

        // isToday, now and sunset are passed so the Hebrew date and holiday can depend on where
        // now falls against this day's sunset.
        HebDateTime evening = HebDateTime.forCivilDate(day, isToday, now, sunsetMillis);
        hebrewDate = AnniversaryText.hebrewDate(context, evening);
        hebrewDayMonth = AnniversaryText.dayAndMonth(context, evening);
        holiday = HebHolidays.describe(context, evening, loc.keepsOneDayYomTov(), loc.isJerusalem());

        boolean hebrew = AppLocale.isHebrew(context);
        // A null set means the preference was never saved, and every check below treats null as
        // showing everything.
        Set<String> shown = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("displayed_zmanim", null);
        parsha = HebParsha.getParshaString(day, hebrew, loc.isInIsrael());
        dafYomi = DafYomi.describe(day, hebrew);
        // Shown only when both selected and non-empty, so a day with no parsha string gets no
        // parsha line even if it is selected.
        showParsha = (shown == null || shown.contains(PARSHA)) && !parsha.isEmpty();
        showDaf = (shown == null || shown.contains(DAF_YOMI)) && !dafYomi.isEmpty();
        zmanim = rows(context, td, shown);

        Locale locale = Locale.getDefault();
        // The skeleton lets the locale choose the order of weekday, month and day. The zone is set
        // to the day's zone so the title names the place's date rather than shifting with the
        // phone's zone.
        SimpleDateFormat format = new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd"), locale);
        format.setTimeZone(day.getTimeZone());
        formattedDay = format.format(day.getTime());
    }

    /** Today's zmanim at the saved place. */
    public static DayZmanim today(Context context) {
        Location loc = DeviceLocation.getCurrentLocation(context);
        // The day is taken in the location's zone, so it matches the isToday test in the
        // constructor.
        return forDay(context, loc, MyCalendar.today(loc.getTimeZoneObject()),
                System.currentTimeMillis());
    }

    /**
     * No caching: every call recomputes all rows and texts.
     */
    public static DayZmanim forDay(Context context, Location loc, Calendar day, long now) {
        return new DayZmanim(context, loc, day, now);
    }

    private static List<Zman> rows(Context context, TimeCalculator td, Set<String> shown) {
        ZmanOpinions why = new ZmanOpinions(context, td.getLocation());
        String[] keys = context.getResources().getStringArray(R.array.infos_values);
        // Row names follow the "language" preference, while parsha and daf follow
        // AppLocale.isHebrew, so the two can differ.
        boolean hebrewNames = "hebrew".equals(
                MyPreferenceManager.loadString(context, "language", "english"));
        String[] names = context.getResources().getStringArray(
                hebrewNames ? R.array.infos_entries_heb : R.array.infos_entries);
        List<Zman> out = new ArrayList<>();
        // When a row's label is null, its default name is found at the key's index in
        // infos_values. So such a key must appear there, and both entries arrays must keep the
        // same order. Special rows below reuse a base key, so they are shown or hidden with it,
        // and two rows may share one key.
        Rows add = (key, label, millis, opinion) -> {
            if (shown == null || shown.contains(key))
                out.add(new Zman(key, label != null ? label
                        : names[Arrays.asList(keys).indexOf(key)], millis, opinion));
        };

        add.row(ALOS, null, td.alosMillis(), why.alos());
        add.row(SUNRISE, null, td.getSunrise().getTimeInMillis(), why.sunrise());
        add.row(SHMA_MGA, null, td.mgaHourMillis(3), why.mgaHour("3"));
        // Hours are given on a clock where 6:00 starts the day: 9.0 pairs with graHour("3"), 12.0
        // with midday, and 16, 45 with 10¾.
        add.row(SHMA_GRA, null, hours(td, 9.0, 0.0), why.graHour("3"));
        add.row(TEFILA, null, hours(td, 10.0, 0.0), why.graHour("4"));
        add.row(CHATZOS, null, hours(td, 12.0, 0.0), why.midday());
        add.row(MINCHA_GEDOLA, null, hours(td, 12.0, 30.0), why.graHour("6½"));
        add.row(MINCHA_KETANA, null, hours(td, 15.0, 30.0), why.graHour("9½"));
        add.row(PLAG, null, hours(td, 16.0, 45.0), why.graHour("10¾"));
        add.row(SUNSET, null, td.getSunset().getTimeInMillis(), why.sunset());
        add.row(TZEIS, null, td.tzeisMillis(), why.tzeis());
        // Night chatzos comes from the next day's calculator and has no opinion, so its row does
        // not expand.
        add.row(CHATZOS_NIGHT, null, td.onDayOffset(1).chatzosNightMillis(), null);

        // Candles before sunset on the eve of a holy day and on Yom Tov that runs into Shabbos;
        // on a second holy day that follows, from the end of the first.
        TimeCalculator tomorrow = td.onDayOffset(1);
        boolean holyToday = HolyTime.isHolyDay(td);
        boolean holyTomorrow = HolyTime.isHolyDay(tomorrow);
        boolean shabbosTomorrow = tomorrow.getDOW() == SATURDAY;
        // On a Friday before an ordinary Shabbos, holyTomorrow is true and holyToday false, so
        // candles come before sunset. On Yom Tov on a Friday, shabbosTomorrow also allows this. On
        // Shabbos before a Sunday Yom Tov, both days are holy and tomorrow is not Saturday, so the
        // next branch lights after the end of Shabbos.
        if (holyTomorrow && (!holyToday || shabbosTomorrow)) {
            add.row(CANDLES, null, td.candleLightingMillis(), why.candles());
        } else if (holyToday && holyTomorrow) {
            add.row(CANDLES, context.getString(R.string.zman_candles_after_tzeis),
                    td.holyEndMillis(), why.holyEnd());
        }
        // On the last holy day, the end row's label depends on whether today itself is Saturday.
        if (holyToday && !holyTomorrow) {
            add.row(TZEIS, context.getString(td.getDOW() == SATURDAY
                    ? R.string.zman_shabbos_ends : R.string.zman_yom_tov_ends),
                    td.holyEndMillis(), why.holyEnd());
        }

        boolean israel = td.getLocation().keepsOneDayYomTov();
        HebDateTime h = HebDateTime.fromCalendar(td.getDateTime());
        Holiday fast = HebHolidays.fast(h, israel);
        if (fast != null && !fast.fastStartsTheEveningBefore()) {
            add.row(ALOS, context.getString(R.string.zman_fast_begins), td.alosMillis(), why.alos());
        }
        Holiday fastTomorrow = HebHolidays.fast(h.addDays(1), israel);
        if (fastTomorrow != null && fastTomorrow.fastStartsTheEveningBefore()) {
            add.row(SUNSET, context.getString(R.string.zman_fast_begins),
                    td.getSunset().getTimeInMillis(), why.sunset());
        }
        // Yom Kippur ends at the holy-day end time like Shabbos; other fasts end at ordinary
        // tzeis.
        if (fast == Holiday.YOM_KIPPUR) {
            add.row(TZEIS, context.getString(R.string.zman_fast_ends), td.holyEndMillis(),
                    why.holyEnd());
        } else if (fast != null) {
            add.row(TZEIS, context.getString(R.string.zman_fast_ends), td.tzeisMillis(), why.tzeis());
        }

        // Chametz: eaten until the end of the 4th hour and burned by the end of the 5th; when
        // erev Pesach is Shabbos the burning is on Friday.
        boolean erevPesach = h.getMonth() == HebMonth.Nisan && h.getDay() == 14;
        if (erevPesach) {
            add.row(SHMA_MGA, context.getString(R.string.zman_chametz_eat_mga),
                    td.mgaHourMillis(4), why.mgaHour("4"));
            add.row(TEFILA, context.getString(R.string.zman_chametz_eat_gra),
                    hours(td, 10.0, 0.0), why.graHour("4"));
        }
        // When erev Pesach falls on Saturday, only the eating rows appear that day, and Friday the
        // 13th gets the burning rows. hours 11.0 is the end of the 5th hour, matching
        // mgaHourMillis(5).
        if ((erevPesach && td.getDOW() != SATURDAY) || (h.getMonth() == HebMonth.Nisan
                && h.getDay() == 13 && td.getDOW() == FRIDAY)) {
            add.row(SHMA_MGA, context.getString(R.string.zman_chametz_burn_mga),
                    td.mgaHourMillis(5), why.mgaHour("5"));
            add.row(TEFILA, context.getString(R.string.zman_chametz_burn_gra),
                    hours(td, 11.0, 0.0), why.graHour("5"));
        }

        // Collections.sort is stable, so rows at equal times keep insertion order: a "fast begins"
        // row at alos stays after the plain Alos row.
        Collections.sort(out, (a, b) -> Long.compare(a.millis, b.millis));
        return Collections.unmodifiableList(out);
    }

    private interface Rows {
        void row(String key, String label, long millis, String opinion);
    }

    private static long hours(TimeCalculator td, double hours, double minutes) {
        return td.getHalachicTime(hours, minutes).getTimeInMillis();
    }

    /** The first zman after now (one at exactly now has passed), or null. */
    public Zman nextAfter(long now) {
        for (Zman z : zmanim) if (z.millis > now) return z;
        return null;
    }

    /** The last zman at or before now, or null. */
    public Zman lastBefore(long now) {
        Zman last = null;
        // This relies on the sorted order. Among rows at the same instant, the one added last
        // wins.
        for (Zman z : zmanim) if (z.millis <= now) last = z;
        return last;
    }

    /** Up to {@code count} zmanim after now, going on into the next day, marked as tomorrow's. */
    public List<Zman> upcoming(Context context, long now, int count) {
        List<Zman> out = new ArrayList<>();
        // Today's rows come first, in time order.
        for (Zman z : zmanim) if (z.millis > now && out.size() < count) out.add(z);
        if (out.size() < count) {
            Calendar next = (Calendar) day.clone();
            next.add(Calendar.DATE, 1);
            // Only one extra day is built. If count exceeds today's remaining rows plus all of
            // tomorrow's, fewer rows are returned. For example, with count 3 and two rows left
            // today, one row is taken from tomorrow.
            for (Zman z : forDay(context, location, next, now).zmanim) {
                if (z.millis > now && out.size() < count)
                    out.add(new Zman(z.key, context.getString(R.string.today_tomorrow_zman, z.label),
                            z.millis, z.opinion));
            }
        }
        return out;
    }

    /** The date title, e.g. "Friday, June 21". */
    public String formatDay() {
        return formattedDay;
    }

    String format(Context context, long millis) {
        return format(context, millis, false);
    }

    /** The time in the place's zone, which is how every zman of the place is shown. */
    String format(Context context, long millis, boolean showSeconds) {
        TimeZone zone = location.getTimeZoneObject();
        // Without seconds, AlarmText does the formatting.
        if (!showSeconds) return AlarmText.timeWithAmPm(context, millis, zone);
        // The pattern follows the phone's 24-hour setting; the zone is still the place's.
        SimpleDateFormat fmt = new SimpleDateFormat(
                DateFormat.is24HourFormat(context) ? "H:mm:ss" : "h:mm:ss a", Locale.getDefault());
        fmt.setTimeZone(zone);
        return fmt.format(millis);
    }

    /** Coordinates and zone, with a note when the place's clock differs from the phone's. */
    public String locationDetails(Context context) {
        TimeZone zone = location.getTimeZoneObject();
        String details = String.format(Locale.getDefault(), "%.4f, %.4f · %s",
                location.getLattitude(), location.getLongitude(), zone.getID());
        long now = System.currentTimeMillis();
        // Offsets are compared at this moment, not zone IDs. Two zones that agree now get no note,
        // and zones whose offsets differ only part of the year show it only then.
        if (zone.getOffset(now) != TimeZone.getDefault().getOffset(now))
            details += "\n" + context.getString(R.string.zmanim_zone_note, zone.getID());
        return details;
    }

    /** The name of the saved place. */
    public static String locationName(Context context) {
        // Run before reading the key so an older stored form of the place can be found.
        SavedPlaces.migrate(context);
        String value = MyPreferenceManager.loadString(context, "location", "new_york");
        if (DeviceLocation.USE_CURRENT.equals(value))
            return context.getString(R.string.location_current);
        SavedPlaces.Place place = SavedPlaces.find(context, value);
        if (place != null) return place.displayName(AppLocale.isHebrew(context));
        // Used when the saved key matches no place, including the default "new_york" when none is
        // saved.
        return AppLocale.isHebrew(context) ? "\u05e0\u05d9\u05d5 \u05d9\u05d5\u05e8\u05e7" : "New York";
    }

    /**
     * Whether times show seconds: "always", or "today" for the Today tab's card only.
     */
    public static boolean showSeconds(Context context, boolean onTodayTab) {
        String choice = MyPreferenceManager.loadString(context, "zman_seconds", "never");
        // The default is "never". With "today", seconds show only when onTodayTab is true, and
        // "always" ignores the tab.
        return "always".equals(choice) || ("today".equals(choice) && onTodayTab);
    }
}
