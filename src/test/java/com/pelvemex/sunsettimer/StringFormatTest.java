/*
 * Formats every string and plural resource the app fills in, using the argument types its callers
 * pass, and checks that the output contains the text of each argument. strings() calls getString
 * on each id with one fixed argument array. plurals() builds a quantity-first array for three
 * quantities and calls getQuantityString. Both hand the result to shows(), which fails with the
 * resource's entry name and the formatted text. All resources come from the Robolectric
 * application through the single res field.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every string and plural the code formats takes arguments of the types its callers pass (a
 * wrong placeholder throws) and shows each of them (a missing placeholder drops one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringFormatTest {
    /**
     * Four distinct marker strings: each differs from the others and from the numbers used, so
     * finding one in the output proves its own placeholder was filled rather than a neighbour's.
     */
    private static final String S1 = "<a>", S2 = "<b>", S3 = "<c>", S4 = "<d>";
    /**
     * Resolved when the test instance is built, after Robolectric has set up the application.
     * Formatting through it throws when a conversion does not fit its argument, for example %d
     * given a String, which is the first half of what this test catches.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void stringsTakeTheirCallersArguments() {
        // Strings given one integer, which their placeholder may take as %d or %s; the check then
        // looks for "21" in the result.
        strings(new Object[]{21},
                R.string.dates_turns, R.string.duration_d, R.string.duration_h, R.string.duration_min,
                R.string.duration_sec, R.string.holiday_chanukah_day, R.string.holiday_omer_day,
                R.string.reminder_omer_follow_up_title, R.string.reminder_omer_title,
                R.string.ring_snooze, R.string.seasonal_omer_cd);
        // Strings given one String, so their placeholder must accept text; a %d here throws
        // instead of formatting.
        strings(new Object[]{S1},
                R.string.alarm_switch_cd, R.string.change_preview_title, R.string.change_preview_to,
                R.string.city_search_in_use, R.string.city_search_remove, R.string.city_search_removed,
                R.string.crash_body, R.string.dates_begins_evening, R.string.dates_error_leap,
                R.string.dates_error_plain, R.string.dates_hebrew_date, R.string.dates_kind_birthday,
                R.string.dates_kind_yahrzeit, R.string.dates_nth_yahrzeit,
                R.string.editor_ring_mode_vibrate_first_help, R.string.editor_shabbos_again_after,
                R.string.editor_shabbos_length, R.string.editor_shabbos_summary,
                R.string.editor_skips_holy, R.string.editor_zman_today, R.string.health_maker_done_body,
                R.string.health_maker_done_title, R.string.health_maker_title, R.string.history_due,
                R.string.history_stopped_by_itself, R.string.history_test,
                R.string.holiday_rosh_chodesh_month, R.string.in_duration, R.string.last_call_text,
                R.string.location_chip_cd, R.string.location_found_ago, R.string.luach_already_body,
                R.string.luach_app_says, R.string.luach_earlier, R.string.luach_follows,
                R.string.luach_implied_after_sunrise, R.string.luach_implied_after_sunset,
                R.string.luach_implied_before_sunrise, R.string.luach_implied_before_sunset,
                R.string.luach_later, R.string.luach_place, R.string.luach_sun_same,
                R.string.luach_switched, R.string.maker_dialog_title, R.string.meat_dairy_from,
                R.string.meat_meat_from, R.string.meat_wait_line, R.string.meat_wait_other_current,
                R.string.missed_alarm_text, R.string.missed_alarm_title, R.string.notif_shabbos_alarm,
                R.string.notif_shabbos_second_ring, R.string.notif_snoozed, R.string.notif_snoozed_now,
                R.string.onboarding_meat_keep, R.string.opinion_degrees, R.string.opinion_hour_gra,
                R.string.opinion_mga_end_degrees, R.string.opinion_min_after_sunset,
                R.string.opinion_min_before_sunrise, R.string.opinion_min_before_sunset,
                R.string.opinion_seasonal_after_sunset, R.string.opinion_seasonal_before_sunrise,
                R.string.pref_cheese_wait_summary, R.string.pref_meat_wait_summary,
                R.string.pref_version, R.string.rebbe_yahrzeit, R.string.reminder_bedikah_text,
                R.string.reminder_birthday_title, R.string.reminder_chanukah_friday,
                R.string.reminder_chanukah_motzei_shabbos, R.string.reminder_chanukah_text,
                R.string.reminder_eruv_text, R.string.reminder_fast_dawn_text,
                R.string.reminder_fast_eve_title, R.string.reminder_fast_sunset_text,
                R.string.reminder_kiddush_levana_until, R.string.reminder_lulav_title_early,
                R.string.reminder_pruzbul_text, R.string.reminder_pruzbul_text_today,
                R.string.reminder_purim_day_text, R.string.reminder_purim_meshulash_sunday_text,
                R.string.reminder_purim_seudah_text, R.string.reminder_purim_seudah_text_meshulash,
                R.string.reminder_seder_title_early, R.string.reminder_shnayim_mikra_title,
                R.string.reminder_tal_umatar_title_early, R.string.reminder_tashlich_text,
                R.string.reminder_tashlich_title_early, R.string.reminder_yahrzeit_title,
                R.string.reminders_turned_off_title, R.string.repeat_every,
                R.string.report_no_email_app, R.string.report_subject_bug,
                R.string.report_subject_community, R.string.report_subject_crash,
                R.string.report_subject_feature, R.string.report_subject_feedback,
                R.string.report_subject_history, R.string.report_subject_labs,
                R.string.report_subject_late, R.string.report_subject_luach,
                R.string.report_subject_stored, R.string.report_subject_wording, R.string.review_intro,
                R.string.review_source, R.string.ring_mode_default, R.string.ring_stops_in,
                R.string.rule_at, R.string.settings_page_location_summary,
                R.string.settings_page_minhag_summary, R.string.settings_search_none,
                R.string.snooze_shortened_holy, R.string.today_tomorrow_zman,
                R.string.travel_action_keep, R.string.travel_text_preset, R.string.travel_title,
                R.string.travel_warning_current, R.string.undo_changed, R.string.undo_location,
                R.string.whats_new_title_version, R.string.whats_new_version,
                R.string.widget_from_sunset, R.string.work_day_end_pick, R.string.work_day_start_pick,
                R.string.work_doc_early_note, R.string.work_doc_title, R.string.work_doc_whole_day,
                R.string.work_end_button, R.string.work_erev, R.string.work_erev_shabbos_and,
                R.string.work_leave_button, R.string.work_start_button, R.string.zmanim_from_sunset,
                R.string.zmanim_zone_note);
        // Two integers that differ, so a string showing the first argument twice, as %1$d and
        // %1$d, still fails because "32" is missing.
        strings(new Object[]{21, 32},
                R.string.duration_d_h, R.string.duration_h_min, R.string.duration_min_sec,
                R.string.review_progress, R.string.settings_page_reminders_summary);
        // The order matters: the integer comes first and the String second, so a %d in the second
        // slot throws.
        strings(new Object[]{21, S2},
                R.string.holiday_omer_day_middah);
        // The reverse order: a String first, then an integer.
        strings(new Object[]{S1, 32},
                R.string.reminder_birthday_text, R.string.reminder_chametz_sale_text,
                R.string.reminder_omer_title_early);
        // Two Strings, which must both appear; swapped placeholders still pass, since only
        // presence is checked.
        strings(new Object[]{S1, S2},
                R.string.alarm_set_toast, R.string.dates_error_day, R.string.editor_rings,
                R.string.feedback_wrong_time_body, R.string.location_with_age,
                R.string.luach_implied_degrees, R.string.luach_sun_differs, R.string.moon_date_time,
                R.string.moon_molad_at, R.string.moon_molad_chalakim, R.string.moon_night,
                R.string.moon_two_days, R.string.notice_one_missed, R.string.opinion_hour_amiti,
                R.string.opinion_hour_mga, R.string.reminder_birthday_title_early,
                R.string.reminder_fast_dawn_title, R.string.reminder_fast_eve_text,
                R.string.reminder_fast_sunset_text_shabbos, R.string.reminder_fast_sunset_title,
                R.string.reminder_fast_sunset_title_early, R.string.reminder_seder_text_one,
                R.string.reminder_yahrzeit_title_early, R.string.report_subject_review,
                R.string.ring_zman_at, R.string.rule_after, R.string.rule_before,
                R.string.summary_counts, R.string.summary_line_rings, R.string.summary_line_skipped,
                R.string.summary_line_stops, R.string.tefillah_row_cd, R.string.today_rule_with_label,
                R.string.travel_warning_preset, R.string.work_day_end, R.string.work_day_start,
                R.string.work_doc_leave_by, R.string.work_list_count, R.string.work_place);
        // One String, then two different integers, each looked for on its own.
        strings(new Object[]{S1, 32, 43},
                R.string.pref_review_summary_on, R.string.work_hebrew_year);
        // Three Strings, each a different marker.
        strings(new Object[]{S1, S2, S3},
                R.string.change_zman_moves, R.string.dates_next, R.string.luach_no_match_body,
                R.string.notice_one_late, R.string.reminder_seder_text_two,
                R.string.reminder_yahrzeit_text, R.string.widget_alarm_line);
        // Four Strings, using every marker once.
        strings(new Object[]{S1, S2, S3, S4},
                R.string.reminder_biur_friday_text, R.string.reminder_biur_text);

    }

    @Test
    public void pluralsTakeTheQuantityFirst() {
        // Plurals whose only argument is the quantity itself, passed both to choose the form and
        // as format argument 0.
        plurals(new Object[]{}, R.plurals.dates_in_days, R.plurals.health_pref_problems,
                R.plurals.health_summary_advice, R.plurals.health_summary_serious,
                R.plurals.history_late, R.plurals.history_snoozed, R.plurals.last_call_title_shabbos,
                R.plurals.last_call_title_yom_tov, R.plurals.meat_hours, R.plurals.moon_chalakim,
                R.plurals.notice_many, R.plurals.pref_labs_on, R.plurals.reminder_chanukah_title,
                R.plurals.reminder_elul_shofar_text, R.plurals.seasonal_menorah_cd,
                R.plurals.snoozed_toast, R.plurals.stored_body, R.plurals.summary_all_ring,
                R.plurals.summary_none_ring, R.plurals.summary_ring, R.plurals.summary_skip,
                R.plurals.work_days_count, R.plurals.change_alarms_changed);
        // The quantity first, then a String as the second argument.
        plurals(new Object[]{S2}, R.plurals.change_alarms_moved);
        // AlarmHealthActivity passes the minutes twice.
        plurals(new Object[]{null}, R.plurals.health_clock_fast, R.plurals.health_clock_slow);
    }

    /**
     * Every id in one call is formatted with the same args array, so the ids grouped together must
     * all take exactly that argument list.
     */
    private void strings(Object[] args, int... ids) {
        for (int id : ids) {
            shows(res.getString(id, args), id, args);
        }
    }

    /** Checks the one, two (Hebrew) and other forms; a null in rest repeats the quantity. */
    private void plurals(Object[] rest, int... ids) {
        // Each quantity may pick a different form, and every form is formatted and checked
        // separately; a form that drops the quantity fails only for the quantities that select it.
        for (int quantity : new int[]{1, 2, 5}) {
            // A fresh array is built per quantity because slot 0 and any repeated slots change:
            // for rest {null} and quantity 5 it is {5, 5}.
            Object[] args = new Object[rest.length + 1];
            args[0] = quantity;
            for (int i = 0; i < rest.length; i++) {
                // For example, rest {S2} with quantity 2 gives {2, "<b>"}.
                args[i + 1] = rest[i] == null ? quantity : rest[i];
            }
            for (int id : ids) {
                // getQuantityString picks the form from quantity and formats it with args, whose
                // first element is that same quantity.
                shows(res.getQuantityString(id, quantity, args), id, args);
            }
        }
    }

    /**
     * Fails unless the String.valueOf text of every argument occurs somewhere in the result. The
     * message names the resource entry rather than its numeric id and adds the text as it was
     * formatted.
     */
    private void shows(String text, int id, Object[] args) {
        for (Object arg : args) {
            assertTrue(res.getResourceEntryName(id) + ": " + text, text.contains(String.valueOf(arg)));
        }
    }
}
