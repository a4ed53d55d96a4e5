/*
 * Defines the fixed list of optional reminder families and decides which of them are scheduled.
 * Each type's on/off flag is stored under its key. When no flag is stored, the answer comes from
 * onByDefault and from a comma-separated list of seen keys kept under PREF_SEEN. askAboutNew shows
 * unseen types in a checklist dialog, saves the choices, marks the types seen and calls
 * Reminders.schedule, as set does for a single change.
 */
package com.pelvemex.sunsettimer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The reminder types and the one-time question about types the user has not seen yet. */
final class ReminderTypes {

    private ReminderTypes() {}

    private static final String PREF_SEEN = "reminder_types_seen";

    /** One reminder family: the setting that gates it and the strings shown for it. */
    static final class Type {
        /**
         * Preference key for the on/off flag, and also the entry written into the seen list.
         */
        final String key;
        /**
         * String resource ids that are combined into each dialog label.
         */
        final int title;
        final int summary;
        /** Whether this type starts on. */
        final boolean onByDefault;

        Type(String key, int title, int summary) {
            this(key, title, summary, true);
        }

        Type(String key, int title, int summary, boolean onByDefault) {
            this.key = key;
            this.title = title;
            this.summary = summary;
            this.onByDefault = onByDefault;
        }
    }

    /**
     * Order here fixes the dialog order and the seen list written on first run. A key added later
     * is missing from an existing seen list, so unasked reports it.
     */
    static final Type[] ALL = {
            new Type("remind_omer", R.string.pref_remind_omer_title,
                    R.string.pref_remind_omer_summary),
            new Type("remind_chanukah", R.string.pref_remind_chanukah_title,
                    R.string.pref_remind_chanukah_summary),
            new Type("remind_kiddush_levana", R.string.pref_remind_kiddush_levana_title,
                    R.string.pref_remind_kiddush_levana_summary),
            new Type("remind_fasts", R.string.pref_remind_fasts_title,
                    R.string.pref_remind_fasts_summary),
            new Type("remind_shnayim_mikra", R.string.pref_remind_shnayim_mikra_title,
                    R.string.pref_remind_shnayim_mikra_summary),
            new Type("remind_elul_shofar", R.string.pref_remind_elul_title,
                    R.string.pref_remind_elul_summary),
            new Type("remind_selichos", R.string.pref_remind_selichos_title,
                    R.string.pref_remind_selichos_summary),
            new Type("remind_tashlich", R.string.pref_remind_tashlich_title,
                    R.string.pref_remind_tashlich_summary),
            new Type("remind_chametz", R.string.pref_remind_chametz_title,
                    R.string.pref_remind_chametz_summary),
            new Type("remind_bechoros", R.string.pref_remind_bechoros_title,
                    R.string.pref_remind_bechoros_summary, false),
            new Type("remind_lulav", R.string.pref_remind_lulav_title,
                    R.string.pref_remind_lulav_summary),
            new Type("remind_purim", R.string.pref_remind_purim_title,
                    R.string.pref_remind_purim_summary),
            new Type("remind_seder", R.string.pref_remind_seder_title,
                    R.string.pref_remind_seder_summary),
            new Type("remind_learning", R.string.pref_remind_learning_title,
                    R.string.pref_remind_learning_summary, false),
            new Type("remind_eruv_tavshilin", R.string.pref_remind_eruv_title,
                    R.string.pref_remind_eruv_summary),
            new Type("remind_tal_umatar", R.string.pref_remind_tal_umatar_title,
                    R.string.pref_remind_tal_umatar_summary),
            new Type("remind_ilanos", R.string.pref_remind_ilanos_title,
                    R.string.pref_remind_ilanos_summary),
            new Type("remind_shmita", R.string.pref_remind_shmita_title,
                    R.string.pref_remind_shmita_summary),
            new Type("remind_terumos", R.string.pref_remind_terumos_title,
                    R.string.pref_remind_terumos_summary, false),
    };

    /** Which type gates a reminder kind, or null if no type does. */
    static Type of(ReminderCalendar.Kind kind) {
        // Several kinds share one type; for example, the three Purim kinds map to remind_purim.
        // Kinds not listed fall through to the default and get null.
        switch (kind) {
            case OMER:
            case OMER_FOLLOW_UP:
                return find("remind_omer");
            case CHANUKAH:
                return find("remind_chanukah");
            case KIDDUSH_LEVANA_START:
            case KIDDUSH_LEVANA_LAST:
                return find("remind_kiddush_levana");
            case ERUV_TAVSHILIN:
                return find("remind_eruv_tavshilin");
            case TAL_UMATAR:
                return find("remind_tal_umatar");
            case ILANOS:
                return find("remind_ilanos");
            case FAST_EVE:
            case FAST_BEGINS:
                return find("remind_fasts");
            case SHNAYIM_MIKRA:
                return find("remind_shnayim_mikra");
            case ELUL_SHOFAR:
                return find("remind_elul_shofar");
            case SELICHOS:
                return find("remind_selichos");
            case TASHLICH:
                return find("remind_tashlich");
            case BEDIKAS_CHAMETZ:
            case BIUR_CHAMETZ:
            case CHAMETZ_SALE:
                return find("remind_chametz");
            case TAANIS_BECHOROS:
                return find("remind_bechoros");
            case LULAV:
                return find("remind_lulav");
            case PURIM_NIGHT:
            case PURIM_DAY:
            case PURIM_SEUDAH:
                return find("remind_purim");
            case SEDER:
                return find("remind_seder");
            case LEARNING:
                return find("remind_learning");
            case SHMITA_BEGINS:
            case PRUZBUL:
            case BIUR_MAASROS:
                return find("remind_shmita");
            case TERUMOS:
                return find("remind_terumos");
            default:
                return null;
        }
    }

    static Type find(String key) {
        // Linear search over ALL that returns null for an unknown key.
        for (Type t : ALL) if (t.key.equals(key)) return t;
        return null;
    }

    /** Whether reminders of this type should be scheduled. Without a stored value,
     *  a type is on only if it is on by default and has already been seen. */
    static boolean isOn(Context ctx, String key) {
        Type t = find(key);
        // An unknown key defaults as if on, but it must still be in the seen list. Example: with
        // nothing stored, remind_bechoros reads false and remind_omer reads true once it has been
        // seen.
        boolean def = t == null || t.onByDefault;
        return MyPreferenceManager.loadBoolean(ctx, key, def && seen(ctx).contains(key));
    }

    static void set(Context ctx, String key, boolean on) {
        // The boolean save commits synchronously before Reminders.schedule is called.
        MyPreferenceManager.save(ctx, key, on);
        Reminders.schedule(ctx);
    }

    private static Set<String> seen(Context ctx) {
        String raw = MyPreferenceManager.loadString(ctx, PREF_SEEN, null);
        // A missing list means first run. Writing the full list back makes later calls return the
        // same set and keeps today's types out of unasked.
        if (raw == null) {
            // Nothing stored yet: every current type counts as seen.
            List<String> all = new ArrayList<>();
            for (Type t : ALL) all.add(t.key);
            raw = TextUtils.join(",", all);
            MyPreferenceManager.save(ctx, PREF_SEEN, raw);
        }
        // An empty stored string splits into a single empty element, which is why markSeen strips
        // "" before saving.
        return new HashSet<>(Arrays.asList(raw.split(",")));
    }

    private static void markSeen(Context ctx, List<Type> asked) {
        Set<String> s = seen(ctx);
        // The set ignores keys already present, so asking about a type again adds no duplicate
        // entry.
        for (Type t : asked) s.add(t.key);
        s.remove("");
        MyPreferenceManager.save(ctx, PREF_SEEN, TextUtils.join(",", s));
    }

    /** The reminder types the user has not been asked about yet. */
    static List<Type> unasked(Context ctx) {
        Set<String> seen = seen(ctx);
        List<Type> out = new ArrayList<>();
        for (Type t : ALL) if (!seen.contains(t.key)) out.add(t);
        return out;
    }

    /** Asks about unseen types unless later is set. Returns true if the dialog was shown. */
    static boolean askAboutNew(
            Activity activity, boolean later) {
        List<Type> asked = unasked(activity);
        if (asked.isEmpty() || later) return false;
        String[] labels = new String[asked.size()];
        boolean[] checked = new boolean[asked.size()];
        for (int i = 0; i < asked.size(); i++) {
            Type t = asked.get(i);
            labels[i] = activity.getString(t.title) + " \u00b7 " + activity.getString(t.summary);
            // Each box starts from the stored flag, defaulting to off rather than to onByDefault.
            checked[i] = MyPreferenceManager.loadBoolean(activity, t.key, false);
        }
        // Choices are kept only when the save button was pressed; any other
        // dismissal turns the asked types off. Either way they are marked seen.
        final boolean[] confirmed = {false};
        new MaterialAlertDialogBuilder(activity)
                .setTitle(asked.size() == 1
                        ? R.string.new_reminders_title_one : R.string.new_reminders_title)
                .setMultiChoiceItems(labels, checked,
                        (d, which, ok) -> checked[which] = ok)
                .setPositiveButton(R.string.new_reminders_save,
                        (d, w) -> confirmed[0] = true)
                .setOnDismissListener(d -> {
                    for (int i = 0; i < asked.size(); i++) {
                        // Every asked type gets an explicit stored value, so isOn no longer falls
                        // back to defaults for it.
                        MyPreferenceManager.save(activity, asked.get(i).key,
                                confirmed[0] && checked[i]);
                    }
                    markSeen(activity, asked);
                    // Reschedules once, after all flags and the seen list are saved.
                    Reminders.schedule(activity);
                })
                .show();
        // Returns while the dialog is still open, before the user has answered.
        return true;
    }
}
