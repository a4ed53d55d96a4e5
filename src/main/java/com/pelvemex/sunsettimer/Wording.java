package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Suggests better wording for text the app shows.
 *
 * Long-press a line of text and say what sounds better. The suggestion is sent by
 * email together with where the text was shown and the current setup (language,
 * community, app version).
 */
public final class Wording {

    private Wording() {
    }

    /** Opens the suggestion box. [where] names the screen or the output the text is on. */
    static void suggest(Context context, String where, CharSequence shown) {
        // Null shown text is treated as empty, and surrounding spaces are dropped.
        String current = shown == null ? "" : shown.toString().trim();
        boolean blank = current.isEmpty();

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_suggest_wording, null);
        TextInputEditText suggestion = content.findViewById(R.id.wording_suggestion);
        TextInputEditText note = content.findViewById(R.id.wording_note);
        // The field starts with the shown text, so the user edits it rather than retyping it.
        suggestion.setText(current);
        if (blank) {
            ((TextInputLayout) content.findViewById(R.id.wording_suggestion_layout))
                    .setHint(R.string.wording_suggestion_hint_blank);
        }

        // The fields are read when Send is pressed, not when the dialog opens.
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.wording_title)
                .setIcon(R.drawable.ic_edit)
                .setMessage(blank ? R.string.wording_body_blank : R.string.wording_body)
                .setView(content)
                .setPositiveButton(R.string.wording_send, (dialog, which) ->
                        Diagnostics.email(context,
                                context.getString(R.string.report_subject_wording, BuildConfig.VERSION_NAME),
                                body(text(suggestion), text(note), where, current, details(context))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Hooks the long press onto a text view; the text is read at the time of the press. */
    public static void onLongPress(TextView view, String where) {
        view.setOnLongClickListener(v -> {
            suggest(v.getContext(), where, view.getText());
            // Returning true consumes the long press, so no other long-press handling runs.
            return true;
        });
    }

    /** From the Settings screen, with no shown text. */
    public static void fromSettings(Context context) {
        suggest(context, "Settings", null);
    }

    /** The resource name behind a string. */
    static String name(Context context, int stringRes) {
        // An id that is not a resource throws Resources.NotFoundException.
        return context.getResources().getResourceEntryName(stringRes);
    }

    static String body(String suggestion, String note, String where, String shown, String details) {
        StringBuilder body = new StringBuilder();
        // An unchanged suggestion for shown text is marked instead of repeated.
        boolean changed = shown.trim().isEmpty() || !suggestion.trim().equals(shown.trim());
        // For example, shown "Candle lighting" with suggestion " Candle lighting " is sent as
        // "(text not changed)". With blank shown text the suggestion is always sent.
        body.append(changed ? suggestion.trim() : "(text not changed)").append("\n\n");
        // A blank note adds nothing.
        if (!note.trim().isEmpty()) {
            body.append(note.trim()).append("\n\n");
        }
        body.append("\n----\n");
        body.append("Where: ").append(where).append('\n');
        // The Shown section is left out for blank text. The extra newline still keeps the details
        // apart from the separator block.
        if (!shown.trim().isEmpty()) {
            body.append("Shown:\n").append(shown).append("\n\n");
        } else {
            body.append('\n');
        }
        body.append(details);
        return body.toString();
    }

    private static String details(Context context) {
        return "Language: " + (AppLocale.isHebrew(context) ? "Hebrew" : "English")
                + "\nCommunity: " + Minhag.community(context)
                + "\nEnglish letters: " + MyPreferenceManager.loadString(context,
                "transliteration", "off")
                + "\nShow the why: " + Explanations.isOn(context)
                + "\nApp: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n";
    }

    private static String text(TextInputEditText field) {
        // getText() may return null; that is sent as empty text.
        return field.getText() == null ? "" : field.getText().toString();
    }
}
