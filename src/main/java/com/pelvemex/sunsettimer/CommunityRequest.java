package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The "I didn't see my community" helper: lets the reader pick the missing
 * communities, remembers the picks, and sends them by email with an optional
 * note and some app details.
 */
public final class CommunityRequest {

    /**
     * Holds the picks as a comma list of Choice keys, in Choice order.
     */
    static final String PREF = "community_requested";

    /** The offered choices, in the order they appear in the dialog. Each pairs
     * a stored key (never translated) with its display label. */
    enum Choice {
        ISRAELI("israeli", R.string.community_request_israeli),
        YESHIVISH("yeshivish", R.string.community_request_yeshivish),
        YEMENITE("yemenite", R.string.community_request_yemenite),
        MOROCCAN("moroccan", R.string.community_request_moroccan),
        YEKKE("yekke", R.string.community_request_yekke),
        BRESLOV("breslov", R.string.community_request_breslov);

        /**
         * Keys are stored, so renaming one drops earlier picks of it. Labels can change freely.
         */
        final String key;
        final int label;

        Choice(String key, int label) {
            this.key = key;
            this.label = label;
        }
    }

    private CommunityRequest() {
    }

    /**
     * Shows the "community not listed" dialog (one checkbox per community,
     * pre-checked with the earlier picks) and, on Send, stores the picks and
     * emails them beside the reader's optional note.
     *
     * @param where Where the request was made from, written into the email.
     */
    static void ask(Context context, String where) {
        View form = LayoutInflater.from(context).inflate(R.layout.dialog_community_request, null);
        LinearLayout checks = form.findViewById(R.id.community_request_list);
        TextInputEditText details = form.findViewById(R.id.community_request_other);
        Set<String> already = requested(context);
        List<MaterialCheckBox> boxes = new ArrayList<>();
        for (Choice choice : Choice.values()) {
            MaterialCheckBox box = new MaterialCheckBox(context);
            box.setText(choice.label);
            // The tag carries the key, so what is stored never depends on the translated label.
            box.setTag(choice.key);
            box.setChecked(already.contains(choice.key));
            // The checked state comes only from the stored picks, not from saved view state.
            box.setSaveEnabled(false);
            checks.addView(box);
            boxes.add(box);
        }
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.community_request_title)
                .setView(form)
                .setPositiveButton(R.string.wording_send, (d, w) -> {
                    // The picks are rebuilt from all boxes, so unchecking an earlier pick removes
                    // it. Nothing checked stores "".
                    LinkedHashSet<String> now = new LinkedHashSet<>();
                    for (MaterialCheckBox box : boxes) {
                        if (box.isChecked()) {
                            now.add((String) box.getTag());
                        }
                    }
                    MyPreferenceManager.save(context, PREF, String.join(",", now));
                    // The email is sent even with no box checked, and the body then says "Missing:
                    // -".
                    String extra = details.getText() == null ? "" : details.getText().toString();
                    Diagnostics.email(context,
                            context.getString(R.string.report_subject_community, BuildConfig.VERSION_NAME),
                            body(now, extra, where, details(context)));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The stored set (a comma list of {@link Choice#key}). */
    static Set<String> requested(Context context) {
        return parse(MyPreferenceManager.loadString(context, PREF, ""));
    }

    /** Parses a stored list ("israeli,yeshivish,...") into its keys, ignoring
     * anything empty. */
    static Set<String> parse(String stored) {
        Set<String> into = new LinkedHashSet<>();
        if (stored == null) {
            return into;
        }
        // Blank entries are skipped and duplicates collapse, so "israeli, ,israeli" gives
        // {israeli}. Unknown keys are kept.
        for (String key : stored.split(",")) {
            String trimmed = key.trim();
            if (!trimmed.isEmpty()) {
                into.add(trimmed);
            }
        }
        return into;
    }

    /** Whether this community was already asked for. */
    static boolean wasRequested(Context context, Choice choice) {
        return requested(context).contains(choice.key);
    }

    /** The optional free-text note, then the gathered details under a rule. */
    static String body(Set<String> communities, String details, String where,
            String rest) {
        StringBuilder body = new StringBuilder();
        // A blank note is left out, so the body starts at the rule.
        if (!details.trim().isEmpty()) {
            body.append(details.trim()).append("\n\n");
        }
        body.append("\n----\n");
        body.append("Missing: ")
                .append(communities.isEmpty() ? "-" : String.join(", ", communities))
                .append('\n');
        body.append("Where: ").append(where).append('\n');
        body.append(rest);
        return body.toString();
    }

    private static String details(Context context) {
        return "Community: " + Minhag.community(context) + "\n"
                + "Yom Tov days: " + Minhag.yomTovDays(context) + "\n"
                + "Language: " + (AppLocale.isHebrew(context) ? "Hebrew" : "English") + "\n"
                + "App: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n";
    }

    /** The raw keys in display order. */
    static List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Choice choice : Choice.values()) {
            keys.add(choice.key);
        }
        return keys;
    }
}
