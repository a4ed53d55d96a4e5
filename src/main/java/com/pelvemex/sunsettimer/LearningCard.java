/*
 * Fills the learning card from the preference set of chosen cycle values. The values and entries
 * arrays are parallel, so index i gives both the cycle name and its label. Each portion comes from
 * DailyLearning using the day's fixed day number, the Hebrew locale flag and whether the current
 * location is in Israel. The main row is shown from the parsha and daf tile states, so callers
 * must set those tiles' visibility before calling bind.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

/**
 * Fills the daily learning card: one row per chosen learning cycle, and hides the
 * main row, the extra card or the whole view when they have nothing to show.
 */
public final class LearningCard {

    public static final String PREF = "daily_learning";

    private LearningCard() { }

    public static void bind(View learning, Calendar day) {
        Context context = learning.getContext();
        View card = learning.findViewById(R.id.more_learning_card);
        ViewGroup rows = learning.findViewById(R.id.more_learning_rows);
        // A missing preference gives an empty set and no rows.
        Set<String> chosen = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(PREF, Collections.emptySet());
        // Cleared first so repeated binds don't stack rows.
        rows.removeAllViews();
        String[] values = context.getResources().getStringArray(R.array.daily_learning_values);
        String[] names = context.getResources().getStringArray(R.array.daily_learning_entries);
        int fixed = Anniversary.fixedOf(day);
        boolean hebrew = AppLocale.isHebrew(context);
        boolean israel = DeviceLocation.getCurrentLocation(context).isInIsrael();
        // Rows follow the array order, not the order of the set.
        for (int i = 0; i < values.length; i++) {
            if (!chosen.contains(values[i]))
                continue;
            View row = LayoutInflater.from(context).inflate(R.layout.item_learning_row, rows, false);
            ((TextView) row.findViewById(R.id.learning_cycle)).setText(names[i]);
            ((TextView) row.findViewById(R.id.learning_portion)).setText(
                    DailyLearning.describe(DailyLearning.Cycle.valueOf(values[i]), fixed,
                            hebrew, israel));
            rows.addView(row);
        }
        boolean hasMore = rows.getChildCount() > 0;
        card.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        boolean hasMain = learning.findViewById(R.id.parsha_tile).getVisibility() == View.VISIBLE
                || learning.findViewById(R.id.daf_tile).getVisibility() == View.VISIBLE;
        learning.findViewById(R.id.learning_main_row).setVisibility(hasMain ? View.VISIBLE : View.GONE);
        // The divider appears only with the main row.
        learning.findViewById(R.id.more_learning_divider).setVisibility(hasMain ? View.VISIBLE : View.GONE);
        learning.setVisibility(hasMain || hasMore ? View.VISIBLE : View.GONE);
    }
}
