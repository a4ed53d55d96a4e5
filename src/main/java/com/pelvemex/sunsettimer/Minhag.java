/*
 * Reads the stored community and Yom Tov day choice and turns them into what other code needs: the
 * Sephardi grouping, the Adar for a yahrzeit and the Omer nusach.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

import androidx.annotation.Nullable;

/** The community and Yom Tov choices, as saved by onboarding and settings. */
final class Minhag {

    static final String PREF = "minhag";
    static final String ASHKENAZ = "ashkenaz";
    static final String SEFARD = "sefard";
    static final String SEPHARDI = "sephardi";
    static final String EDOT_HAMIZRACH = "edot_hamizrach";

    static final String PREF_DAYS = "yom_tov_days";
    static final String DAYS_AUTO = "auto";
    static final String DAYS_ISRAEL = "israel";
    static final String DAYS_ABROAD = "abroad";

    private Minhag() { }

    /** The stored community; a blank value gives Ashkenaz. */
    static String community(Context context) {
        String value = MyPreferenceManager.loadString(context, PREF, ASHKENAZ);
        // Whitespace-only values also give ashkenaz; any other string is returned as stored, even
        // one no constant here names.
        return value == null || value.trim().isEmpty() ? ASHKENAZ : value;
    }

    static boolean isSephardi(@Nullable String community) {
        return SEPHARDI.equals(community) || EDOT_HAMIZRACH.equals(community);
    }

    static String yomTovDays(Context context) {
        return normalizeDays(MyPreferenceManager.loadString(context, PREF_DAYS, DAYS_AUTO));
    }

    /** "israel" or "abroad" as chosen; anything else, null included, is "auto". */
    static String normalizeDays(@Nullable String value) {
        // The comparison is exact and case-sensitive, so "Israel" falls back to auto.
        if (DAYS_ISRAEL.equals(value) || DAYS_ABROAD.equals(value)) return value;
        return DAYS_AUTO;
    }

    static boolean needsOnboarding(Context context) {
        // The key is read with a false default, so a fresh install needs onboarding until true is
        // saved under it.
        return !MyPreferenceManager.loadBoolean(context, "onboarded", false);
    }

    /** A death in Adar of a plain year is kept in Adar II by Sephardim, in Adar I by the rest. */
    static boolean plainAdarYahrzeitInAdarII(Context context) {
        return isSephardi(community(context));
    }

    static OmerText.Nusach omerNusach(Context context) {
        String community = community(context);
        // Sefard is checked first because it is outside isSephardi's group; unknown communities
        // fall through to Ashkenaz.
        if (SEFARD.equals(community)) return OmerText.Nusach.SEFARD;
        if (isSephardi(community)) return OmerText.Nusach.EDOT_HAMIZRACH;
        return OmerText.Nusach.ASHKENAZ;
    }
}
