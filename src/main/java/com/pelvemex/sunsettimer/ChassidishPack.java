package com.pelvemex.sunsettimer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Chassidish extras: the yahrzeits of chassidic rebbes (opt-in, default off) and the
 * Tikkun Chatzos alarm.
 */
final class ChassidishPack {

    /** The preference that turns the rebbe yahrzeits on. */
    static final String PREF_YAHRZEITS = "rebbe_yahrzeits";

    /** The repeat length, in days, of the Tikkun Chatzos alarm. */
    static final int TIKKUN_CHATZOS_DAYS = 63;

    private ChassidishPack() { }

    /** The rebbes whose yahrzeit falls on this date. */
    static List<Rebbe> yahrzeitsOn(HebDateTime d) {
        List<Rebbe> out = new ArrayList<>();
        for (Rebbe r : Rebbe.values()) {
            // Only years after the year of passing count, so the passing year itself gives no
            // yahrzeit.
            if (d.getYear() > r.year && r.fixedIn(d.getYear()) == d.getFixedDay()) out.add(r);
        }
        return out;
    }

    /** Whether the yahrzeits are opted in (default off). */
    static boolean showsYahrzeits(Context context) {
        return MyPreferenceManager.loadBoolean(context, PREF_YAHRZEITS, false);
    }

    /** The yahrzeit lines for this date; none when the yahrzeits aren't opted in. */
    static List<String> describeYahrzeits(Context context, HebDateTime d) {
        List<String> out = new ArrayList<>();
        // When opted out, this returns an empty list rather than null.
        if (!showsYahrzeits(context)) return out;
        for (Rebbe r : yahrzeitsOn(d)) {
            out.add(context.getString(R.string.rebbe_yahrzeit, context.getString(r.name)));
        }
        return out;
    }

    /** Whether an alarm based on night chatzos already exists. */
    static boolean hasTikkunChatzosAlarm(Context context) {
        for (AlarmData a : AlarmStore.all(context)) {
            // Any alarm based on night chatzos counts, whatever its name or other settings.
            if (a.baseTime == AlarmBaseTime.CHATZOS_NIGHT) return true;
        }
        return false;
    }

    /** A new, unsaved Tikkun Chatzos alarm at night chatzos, repeating for {@link #TIKKUN_CHATZOS_DAYS} days. */
    static AlarmData tikkunChatzosAlarm(Context context) {
        return new AlarmData(
                -1, 0, true,
                0, AlarmBeforeAfter.BEFORE, AlarmBaseTime.CHATZOS_NIGHT,
                System.currentTimeMillis(),
                AlarmText.repeatTypeForDays(TIKKUN_CHATZOS_DAYS),
                context.getString(R.string.chassidish_tikkun_chatzos_name));
    }

    /** Saves a new Tikkun Chatzos alarm. */
    static void addTikkunChatzosAlarm(Context context) {
        AlarmStore.save(context, tikkunChatzosAlarm(context));
    }

    /** Whether the chassidish extras should be offered: the setting just switched to sefard. */
    static boolean shouldOffer(String from, String to) {
        // This is true only on a change into sefard. A null or other from counts as not sefard,
        // and sefard to sefard is false.
        return "sefard".equals(to) && !"sefard".equals(from);
    }

    /** Chassidic rebbes with the Hebrew date and year of their passing. */
    enum Rebbe {
        /**
         * Each entry gives the Hebrew month and day of the passing and its Hebrew year.
         * yahrzeitsOn uses that year as a lower bound.
         */
        BAAL_SHEM_TOV(R.string.rebbe_baal_shem_tov, HebMonth.Sivan, 6, 5520),
        MAGGID(R.string.rebbe_maggid, HebMonth.Kislev, 19, 5533),
        NOAM_ELIMELECH(R.string.rebbe_noam_elimelech, HebMonth.Adar, 21, 5547),
        ZUSHA(R.string.rebbe_zusha, HebMonth.Shevat, 2, 5560),
        BERDITCHEV(R.string.rebbe_berditchev, HebMonth.Tishrei, 25, 5570),
        NACHMAN(R.string.rebbe_nachman, HebMonth.Tishrei, 18, 5571),
        BAAL_HATANYA(R.string.rebbe_baal_hatanya, HebMonth.Tevet, 24, 5573),
        KOZHNITZ(R.string.rebbe_kozhnitz, HebMonth.Tishrei, 14, 5575),
        RIMANOV(R.string.rebbe_rimanov, HebMonth.Iyar, 19, 5575),
        CHOZEH(R.string.rebbe_chozeh, HebMonth.Av, 9, 5575),
        APTA(R.string.rebbe_apta, HebMonth.Nisan, 5, 5585),
        BNEI_YISSASCHAR(R.string.rebbe_bnei_yissaschar, HebMonth.Tevet, 18, 5601),
        YISMACH_MOSHE(R.string.rebbe_yismach_moshe, HebMonth.Tammuz, 28, 5601),
        RUZHIN(R.string.rebbe_ruzhin, HebMonth.Cheshvan, 3, 5611),
        SAR_SHALOM(R.string.rebbe_sar_shalom, HebMonth.Elul, 27, 5615),
        KOTZK(R.string.rebbe_kotzk, HebMonth.Shevat, 22, 5619),
        CHIDDUSHEI_HARIM(R.string.rebbe_chiddushei_harim, HebMonth.Adar, 23, 5626),
        DIVREI_CHAIM(R.string.rebbe_divrei_chaim, HebMonth.Nisan, 25, 5636),
        SFAS_EMES(R.string.rebbe_sfas_emes, HebMonth.Shevat, 5, 5665),
        DIVREI_YOEL(R.string.rebbe_divrei_yoel, HebMonth.Av, 26, 5739),
        ;

        final int name;
        final HebMonth month;
        final int day;
        final int year;

        Rebbe(int name, HebMonth month, int day, int year) {
            this.name = name;
            this.month = month;
            this.day = day;
            this.year = year;
        }

        /**
         * Returns the fixed day of the yahrzeit in hebrewYear, which yahrzeitsOn compares with the
         * date's fixed day.
         */
        int fixedIn(int hebrewYear) {
            return Anniversary.yahrzeitIn(year, month, day, hebrewYear, true);
        }
    }
}
