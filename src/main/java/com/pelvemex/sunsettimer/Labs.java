/*
 * Keeps experimental features switched on or off through one boolean preference per Feature, keyed
 * by its pref, and lists the ones switched on. Feature declares no constants, so turnedOn returns
 * an empty list and describe returns "none".
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class Labs {

    enum Feature {
        ;

        final String pref;
        /**
         * title and summary are string resource IDs that LabsActivity shows on each feature's
         * switch.
         */
        final int title;
        final int summary;

        Feature(String pref, int title, int summary) {
            this.pref = pref;
            this.title = title;
            this.summary = summary;
        }
    }

    private Labs() { }

    static boolean isOn(Context context, Feature feature) {
        // A feature never toggled reads as off.
        return MyPreferenceManager.loadBoolean(context, feature.pref, false);
    }

    static void set(Context context, Feature feature, boolean on) {
        MyPreferenceManager.save(context, feature.pref, on);
    }

    static List<Feature> turnedOn(Context context) {
        List<Feature> on = new ArrayList<>();
        for (Feature feature : Feature.values())
            if (isOn(context, feature))
                on.add(feature);
        return on;
    }

    static String describe(Context context) {
        List<Feature> on = turnedOn(context);
        if (on.isEmpty())
            return "none";
        StringBuilder out = new StringBuilder();
        for (Feature feature : on) {
            if (out.length() > 0)
                out.append(", ");
            // Joins the enum names with ", ", as in "A, B".
            out.append(feature.name());
        }
        return out.toString();
    }
}
