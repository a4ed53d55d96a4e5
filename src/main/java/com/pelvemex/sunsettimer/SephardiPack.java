/*
 * Decides whether to offer one pair of zmanim settings when the community changes. One check reads
 * whether both stored settings already equal the pack's values. The other combines that result
 * with the old and new community, so the offer comes only on entry into a Sephardi community.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

/**
 * Rav Ovadia's zmanim, offered once when the community is switched to a Sephardi one.
 */
final class SephardiPack {

    /**
     * The values stored under "shita_alos" and "shita_tzeis" when the pack is in use.
     */
    static final String ALOS = "zmn:72";
    static final String TZEIS = "zmn:13.5";

    private SephardiPack() { }

    /**
     * Both alos and tzeis must match; an unset preference loads as "" and so never matches.
     */
    static boolean usesRavOvadiaZmanim(Context context) {
        return ALOS.equals(MyPreferenceManager.loadString(context, "shita_alos", "")) &&
               TZEIS.equals(MyPreferenceManager.loadString(context, "shita_tzeis", ""));
    }

    /**
     * Only a change into a Sephardi community from a non-Sephardi one offers, so a switch between
     * Sephardi and Edot HaMizrach does not ask again. A null before counts as not Sephardi.
     */
    static boolean shouldOffer(String before, String after, boolean alreadyInUse) {
        // alreadyInUse is checked first, so when both settings already match, no offer is made
        // whatever the communities are.
        return !alreadyInUse && Minhag.isSephardi(after) && !Minhag.isSephardi(before);
    }
}
