package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Chabad daily learning cycles and zmanim shitos, offered together as one item.
 */
final class ChabadPack {

    /** Chumash, Tehillim, Tanya, Rambam and Hayom Yom. */
    static final List<String> LEARNING = Arrays.asList(
            DailyLearning.Cycle.CHUMASH_CHITAS.name(),
            DailyLearning.Cycle.TEHILLIM.name(),
            DailyLearning.Cycle.TANYA.name(),
            DailyLearning.Cycle.RAMBAM_3.name(),
            DailyLearning.Cycle.HAYOM_YOM.name());

    /**
     * These three values are compared as exact strings against the saved shitos.
     */
    static final String ALOS = "deg:16.9";

    static final String TZEIS = "deg:6";

    static final String DAY = "amiti";

    private ChabadPack() {
    }

    /** Whether Chumash of Chitas is already among the chosen learning cycles. */
    static boolean hasLearning(Context context) {
        // Only Chumash of Chitas is checked, so the other four cycles may still be missing.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("daily_learning", Collections.emptySet())
                .contains(DailyLearning.Cycle.CHUMASH_CHITAS.name());
    }

    /** Adds the learning pack and leaves the rest of the chosen cycles alone. */
    static void addLearning(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Copied because the set returned by SharedPreferences must not be modified.
        Set<String> cycles = new HashSet<>(prefs.getStringSet(
                "daily_learning", Collections.emptySet()));
        // Cycles that are already chosen are absorbed by the set.
        cycles.addAll(LEARNING);
        prefs.edit().putStringSet("daily_learning", cycles).apply();
    }

    /** Whether the zmanim shitos are already the pack's. */
    static boolean usesAlterRebbeZmanim(Context context) {
        // A shita that was never saved reads as "" and never matches.
        return ALOS.equals(MyPreferenceManager.loadString(context, "shita_alos", ""))
                && TZEIS.equals(MyPreferenceManager.loadString(context, "shita_tzeis", ""))
                && DAY.equals(MyPreferenceManager.loadString(context, "shita_day", ""));
    }

    /**
     * Whether to offer the pack after a change from {@code before} to {@code after}: only when the
     * change is to Chabad and the pack is not in use yet.
     */
    static boolean shouldOffer(String before, String after, boolean alreadyHasLearning) {
        // A null before counts as not Chabad. Only the learning is checked here, not the zmanim.
        return !alreadyHasLearning && "chabad".equals(after)
                && !"chabad".equals(before);
    }
}
