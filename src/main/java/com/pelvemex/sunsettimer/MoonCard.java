/*
 * Fills the Today tab's moon card from one Hebrew date for the shown day. The molad rows look
 * ahead to the Shabbos that ends the week and, when it blesses the month, use Molad.announced for
 * the next month's first day. The Kiddush Levana rows use ReminderCalendar's nights for the
 * current month. The card hides itself when neither part adds a row.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Binds the Today tab's moon card: in the week ending with Shabbos Mevarchim, the coming month's
 * molad as announced and its Rosh Chodesh; from Rosh Chodesh, the Kiddush Levana window.
 */
public final class MoonCard {

    /** SharedPreferences switch for the card. */
    static final String PREF = "moon_card";

    private MoonCard() {}

    public static void bind(View card, DayZmanim shown, long now) {
        Context context = card.getContext();
        ViewGroup rows = card.findViewById(R.id.moon_rows);
        // Cleared first so that rebinding the same card does not pile up rows.
        rows.removeAllViews();
        if (MyPreferenceManager.loadBoolean(context, PREF, true)) {
            HebDateTime h = HebDateTime.forCivilDate(shown.day, shown.isToday, now, shown.sunsetMillis);
            addMolad(context, rows, h);
            addKiddushLevana(context, rows, shown, h, now);
        }
        // With the switch off, rows stays empty and the card is gone.
        card.setVisibility(rows.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The molad and Rosh Chodesh rows, while the coming Shabbos is Mevarchim. */
    private static void addMolad(Context context, ViewGroup rows, HebDateTime h) {
        // getDayOfWeek is 0 for Sunday, so 6 minus it reaches Shabbos; on Shabbos itself it adds
        // 0.
        HebDateTime shabbos = h.addDays(6 - h.getDayOfWeek());
        if (!SpecialShabbos.on(shabbos).contains(SpecialShabbos.MEVARCHIM)) return;
        int length = HebDateTime.daysInMonth(shabbos.getYear(), shabbos.getMonth());
        // Steps past the month's last day: on the 25th of a 29-day month it adds 5, landing on the
        // 1st of the next month.
        HebDateTime first = shabbos.addDays(length - shabbos.getDay() + 1);

        // first's year and month are passed, so a month after the end of a year takes the next
        // year's count.
        int[] molad = Molad.announced(first.getYear(), first.getMonth());
        // Hours and minutes are formatted as a UTC time of day, so no zone moves them.
        String time = AlarmText.timeWithAmPm(context, (molad[1] * 60L + molad[2]) * 60_000L,
                TimeZone.getTimeZone("UTC"));
        String at = context.getString(R.string.moon_molad_at, weekday(molad[0]), time);
        TodayRow.add(rows, context.getString(R.string.moon_molad), context.getString(
                R.string.moon_molad_chalakim, at, context.getResources().getQuantityString(
                        R.plurals.moon_chalakim, molad[3], molad[3])));

        // A 30-day month makes its 30th the first day of Rosh Chodesh.
        String days = length == 30
                ? context.getString(R.string.moon_two_days,
                        weekday(first.addDays(-1).getDayOfWeek()), weekday(first.getDayOfWeek()))
                : weekday(first.getDayOfWeek());
        TodayRow.add(rows, context.getString(R.string.moon_rosh_chodesh), days);
    }

    /** The first night and the end of this month's Kiddush Levana, from Rosh Chodesh until the
     *  window closes, by the reminder's rules. */
    private static void addKiddushLevana(Context context, ViewGroup rows, DayZmanim shown,
                                         HebDateTime h, long now) {
        // The 30th is already the coming month's Rosh Chodesh.
        HebDateTime month = h.getDay() == 30 ? h.addDays(1) : h;
        // The TimeCalculator is for the shown place and day; the day count comes from the user's
        // Kiddush Levana reminder setting.
        long[] nights = ReminderCalendar.kiddushLevanaNights(
                new TimeCalculator(shown.location, shown.day), month.getYear(), month.getMonth(),
                Reminders.kiddushLevanaDays(context));
        // No rows at all once now reaches the window's close in nights[2]; nights[0] is its first
        // night.
        if (nights == null || now >= nights[2]) return;
        TodayRow.add(rows, context.getString(R.string.moon_kiddush_levana_from),
                context.getString(R.string.moon_night, AlarmText.day(context, nights[0], now),
                        AlarmText.timeWithAmPm(context, nights[0])));
        TodayRow.add(rows, context.getString(R.string.moon_kiddush_levana_until),
                context.getString(R.string.moon_date_time, AlarmText.day(context, nights[2], now),
                        AlarmText.timeWithAmPm(context, nights[2])));
    }

    /** The weekday's full name, 0 = Sunday. */
    private static String weekday(int day) {
        // getWeekdays is indexed by Calendar constants, which start at 1 for Sunday and leave
        // index 0 empty, hence day + 1.
        return new DateFormatSymbols(Locale.getDefault()).getWeekdays()[day + 1];
    }
}
