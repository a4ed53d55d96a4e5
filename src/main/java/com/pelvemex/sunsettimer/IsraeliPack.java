/*
 * Tells whether both the alos and the tzeis choice match this pack's settings, and decides when to
 * offer switching to them.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

final class IsraeliPack {

    static final String ALOS = "deg:16.1";
    static final String TZEIS = "deg:6.45";
    static final String PREF_OFFERED = "israeli_zmanim_offered";

    private IsraeliPack() { }

    static boolean usesIsraeliZmanim(Context context) {
        // Both preferences must match. A missing one reads as empty and fails.
        return ALOS.equals(MyPreferenceManager.loadString(context, "shita_alos", "")) &&
               TZEIS.equals(MyPreferenceManager.loadString(context, "shita_tzeis", ""));
    }

    static boolean shouldOffer(String key, String value, boolean israeliInUse, boolean alreadyOffered) {
        // Never offers when the pack is already in use or was offered before.
        if (israeliInUse || alreadyOffered)
            return false;
        if ("yom_tov_days".equals(key))
            return "israel".equals(value);
        if ("israeli_days".equals(key))
            return IsraeliDays.HALLEL_BRACHA.equals(value) || IsraeliDays.HALLEL_NO_BRACHA.equals(value);
        return false;
    }

}
