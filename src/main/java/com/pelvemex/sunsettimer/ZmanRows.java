/*
 * Fills a vertical container with one inflated row per zman, showing its label and formatted time,
 * highlighting the row passed as next with a countdown, and optionally dimming rows whose time has
 * passed. A process-wide set of labels records which rows have their opinion note open. Tapping a
 * row that has an opinion toggles its label in that set and redraws the note through showNote, so
 * the choice survives later rebinds. Long-pressing a row reports a wrong time, and that action is
 * also named for accessibility services.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.color.MaterialColors;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Inflated rows for the Zmanim list. Expansion is kept per zman label. */
public final class ZmanRows {

    /** Labels of the rows whose opinion note is expanded. Resets on process death. */
    private static final Set<String> expanded = new HashSet<>();

    private ZmanRows() {}

    /** Build {@code zmanim} into {@code container} with theme colours resolved against it. */
    public static void bind(LinearLayout container, DayZmanim day,
                            List<DayZmanim.Zman> zmanim, DayZmanim.Zman next,
                            boolean dimPast, long now, boolean showSeconds) {
        Context context = container.getContext();
        // Clearing first means each call replaces the previous rows instead of appending to them.
        container.removeAllViews();
        int onSurface = MaterialColors.getColor(container, com.google.android.material.R.attr.colorOnSurface);
        int onSurfaceVariant = MaterialColors.getColor(container, com.google.android.material.R.attr.colorOnSurfaceVariant);
        int onPrimaryContainer = MaterialColors.getColor(container, com.google.android.material.R.attr.colorOnPrimaryContainer);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (DayZmanim.Zman zman : zmanim) {
            View row = inflater.inflate(R.layout.item_zman_row, container, false);
            TextView name = row.findViewById(R.id.zman_name);
            TextView time = row.findViewById(R.id.zman_time);
            TextView note = row.findViewById(R.id.zman_note);
            name.setText(zman.label);
            time.setText(day.format(context, zman.millis, showSeconds));

            // Reference comparison: only the exact object passed as next is highlighted, not an
            // equal zman from another list.
            boolean isNext = zman == next;
            // The countdown is fixed from now at bind time; the click listener reuses this string,
            // so it only changes on the next bind.
            String countdown = isNext
                    ? context.getString(R.string.zmanim_next) + " · "
                    + AlarmText.countdown(context, zman.millis, now) : null;
            if (isNext) {
                row.setBackgroundResource(R.drawable.bg_row_highlight);
                name.setTextColor(onPrimaryContainer);
                time.setTextColor(onPrimaryContainer);
                note.setTextColor(onPrimaryContainer);
            } else {
                // A row counts as past when its time is at or before now; the note keeps its
                // layout colour on these rows.
                int color = dimPast && zman.millis <= now ? onSurfaceVariant : onSurface;
                name.setTextColor(color);
                time.setTextColor(color);
            }
            showNote(note, countdown, zman);
            if (zman.opinion != null) {
                row.setOnClickListener(v -> {
                    // remove returns false when the label was absent, so this toggles: a present
                    // label is removed, an absent one is added.
                    if (!expanded.remove(zman.label)) expanded.add(zman.label);
                    showNote(note, countdown, zman);
                });
            }
            row.setOnLongClickListener(v -> {
                Feedback.wrongTime(context, day, zman);
                return true;
            });
            // With a null command the default long-click handling still runs the listener above;
            // only the spoken action label changes.
            ViewCompat.replaceAccessibilityAction(row,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                    context.getString(R.string.action_report_wrong_time), null);
            row.setContentDescription(zman.label + ", " + time.getText()
                    + (isNext ? ", " + countdown : "")
                    + (zman.opinion != null ? ", " + zman.opinion : ""));
            container.addView(row);
        }
    }

    /** The countdown (on the next row) and the opinion (when expanded). */
    private static void showNote(TextView note, String countdown, DayZmanim.Zman zman) {
        // The opinion shows only when the zman has one and its label is expanded; a null result
        // hides the note. For example, the next row when expanded shows the countdown, then the
        // opinion on a second line.
        boolean expandedRow = zman.opinion != null && expanded.contains(zman.label);
        String text = countdown == null ? (expandedRow ? zman.opinion : null)
                : expandedRow ? countdown + "\n" + zman.opinion : countdown;
        note.setText(text);
        note.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
