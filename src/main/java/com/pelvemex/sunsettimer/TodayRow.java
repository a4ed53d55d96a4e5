package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.color.MaterialColors;

/**
 * Helpers for rows in the Today tab's tefillah list: long rows are switched to a vertical
 * layout for long text or large font settings.
 */
final class TodayRow {
    /** Rows with part + value up to this many characters stay in the one-line layout. */
    private static final int ONE_LINE = 30;

    /**
     * Static helpers only; never instantiated.
     */
    private TodayRow() {
    }

    /**
     * Inflate and add one "label | value" row; returns the value view.  Long rows, or rows
     * under large text, are stacked vertically with the value left-aligned below the label.
     */
    static TextView add(ViewGroup rows, CharSequence name, CharSequence value) {
        Context context = rows.getContext();
        LinearLayout row = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.item_tefillah_row, rows, false);
        TextView part = row.findViewById(R.id.tefillah_part);
        TextView text = row.findViewById(R.id.tefillah_value);
        part.setText(name);
        text.setText(value);
        // The threshold counts characters, not measured width. Large text forces stacking whatever
        // the length.
        if (name.length() + value.length() > ONE_LINE || LargeText.isLarge(context)) {
            // Too long to keep on one line: label on top, value wrapping below.
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // New layout params replace whatever the XML layout set for these views.
            part.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams under = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setLayoutParams(under);
            text.setGravity(Gravity.START);
            text.setTextColor(MaterialColors.getColor(text,
                    com.google.android.material.R.attr.colorOnSurfaceVariant));
        }
        // A single description for the whole row, so screen readers read the label and the value
        // together.
        row.setContentDescription(context.getString(R.string.tefillah_row_cd, name, value));
        rows.addView(row);
        return text;
    }

    /**
     * Explanatory note line under a row: a small, variant-colored line.
     */
    static void addNote(ViewGroup rows, CharSequence text, String longPressDescription) {
        Context context = rows.getContext();
        TextView note = new TextView(context);
        TextViewCompat.setTextAppearance(note,
                com.google.android.material.R.style.TextAppearance_Material3_BodySmall);
        note.setTextColor(MaterialColors.getColor(rows,
                com.google.android.material.R.attr.colorOnSurfaceVariant));
        note.setText(text);
        // The same indent is used at start and end. Relative padding mirrors in right-to-left
        // layouts.
        int indent = context.getResources().getDimensionPixelSize(R.dimen.space_s)
                + context.getResources().getDimensionPixelSize(R.dimen.space_l);
        note.setPaddingRelative(indent, 0, indent,
                context.getResources().getDimensionPixelSize(R.dimen.space_s));
        // A null description leaves the note without a long-press action.
        if (longPressDescription != null) Wording.onLongPress(note, longPressDescription);
        rows.addView(note);
    }
}
