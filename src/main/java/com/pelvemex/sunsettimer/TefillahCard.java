package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;

import java.util.Arrays;
import java.util.List;

/** Binds the today/tonight tefillah card — what changes in davening today —
 *  showing only changed parts by default ({@link #PREF}). */
public final class TefillahCard {

    /** SharedPreferences key for the card's filter mode. */
    public static final String PREF = "tefillah_card";
    /** Show every part — the whole davening spelled out each day. */
    static final String ALL = "all";
    /** Show only the parts that change from a regular day's davening (the default). */
    static final String CHANGES = "changes";
    /** Hide the card entirely. */
    static final String OFF = "off";

    private TefillahCard() {}

    static String mode(Context context) {
        String mode = MyPreferenceManager.loadString(context, PREF, CHANGES);
        return (ALL.equals(mode) || OFF.equals(mode)) ? mode : CHANGES;
    }

    public static void bind(View card, DayZmanim shown, long now) {
        Context context = card.getContext();
        String mode = mode(context);
        if (OFF.equals(mode)) {
            card.setVisibility(View.GONE);
            return;
        }
        Tefillah t = Tefillah.of(
                HebDateTime.forCivilDate(shown.day, shown.isToday, now, shown.sunsetMillis),
                shown.location.keepsOneDayYomTov(), shown.location.isJerusalem(),
                Minhag.community(context), IsraeliDays.choice(context));

        List<Tefillah.Part> changed = t.changes();
        boolean all = ALL.equals(mode);
        if (!all && changed.isEmpty()) { card.setVisibility(View.GONE); return; }
        card.setVisibility(View.VISIBLE);

        TextView title = card.findViewById(R.id.tefillah_title);
        title.setText(shown.afterSunset ? R.string.tefillah_title_tonight
                : R.string.tefillah_title_today);

        ViewGroup host = card.findViewById(R.id.tefillah_rows);
        host.removeAllViews();
        // In ALL mode the parts that change are shown in the theme's primary color.
        int brand = MaterialColors.getColor(card, androidx.appcompat.R.attr.colorPrimary);
        boolean explain = Explanations.isOn(context);
        for (Tefillah.Part part : all ? Arrays.asList(Tefillah.Part.values()) : changed) {
            TextView valueView = TodayRow.add(host, context.getString(label(part)), value(context, t, part));
            if (all && changed.contains(part)) valueView.setTextColor(brand);
            int why = explain ? Explanations.forPart(t, part) : 0;
            if (why != 0) TodayRow.addNote(host, context.getString(why), Wording.name(context, why));
        }
    }

    private static int label(Tefillah.Part part) {
        switch (part) {
            case TACHANUN: return R.string.tefillah_tachanun;
            case HALLEL: return R.string.tefillah_hallel;
            case YAALEH_VYAVO: return R.string.tefillah_yaaleh_vyavo;
            case AL_HANISSIM: return R.string.tefillah_al_hanissim;
            case MUSSAF: return R.string.tefillah_mussaf;
            case TORAH: return R.string.tefillah_torah;
        }
        return R.string.tefillah_torah;
    }

    /** The card's summary line for one part of the day, in the current language. */
    static String value(Context context, Tefillah t, Tefillah.Part part) {
        switch (part) {
            case TACHANUN:
                return context.getString(t.tachanun == Tefillah.Tachanun.SAID ? R.string.tefillah_said
                        : t.tachanun == Tefillah.Tachanun.NOT_AT_MINCHA
                        ? R.string.tefillah_not_at_mincha : R.string.tefillah_not_said);
            case HALLEL:
                switch (t.hallel) {
                    case FULL: return context.getString(R.string.tefillah_hallel_full);
                    case FULL_NO_BRACHA: return context.getString(R.string.tefillah_hallel_full_no_bracha);
                    case FULL_AND_ARVIT: return context.getString(R.string.tefillah_hallel_full_arvit);
                    case HALF: return context.getString(R.string.tefillah_hallel_half);
                    case HALF_NO_BRACHA: return context.getString(R.string.tefillah_hallel_half_no_bracha);
                    case NONE: return context.getString(R.string.tefillah_none);
                }
                return context.getString(R.string.tefillah_none);
            case YAALEH_VYAVO:
                return context.getString(t.yaalehVyavo ? R.string.tefillah_said : R.string.tefillah_not_said);
            case AL_HANISSIM:
                return context.getString(t.alHanissim ? R.string.tefillah_said : R.string.tefillah_not_said);
            case MUSSAF:
                return context.getString(t.mussaf ? R.string.tefillah_yes : R.string.tefillah_no);
            case TORAH:
                return context.getString(torah(t.torah));
        }
        return "";
    }

    /** The summary line naming today's Torah reading, for the card at a glance. */
    private static int torah(Tefillah.Torah torah) {
        switch (torah) {
            case WEEKDAY: return R.string.tefillah_torah_weekday;
            case SHABBOS: return R.string.tefillah_torah_shabbos;
            case ROSH_CHODESH: return R.string.tefillah_torah_rosh_chodesh;
            case CHANUKAH: return R.string.tefillah_torah_chanukah;
            case CHANUKAH_ROSH_CHODESH: return R.string.tefillah_torah_chanukah_rosh_chodesh;
            case PURIM: return R.string.tefillah_torah_purim;
            case FAST: return R.string.tefillah_torah_fast;
            case CHOL_HAMOED: return R.string.tefillah_torah_chol_hamoed;
            case YOM_TOV: return R.string.tefillah_torah_yom_tov;
        }
        return R.string.tefillah_none;
    }
}
