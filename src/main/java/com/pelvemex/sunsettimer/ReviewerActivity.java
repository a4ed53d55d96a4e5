/*
 * Shows the signed-in reviewer every review item, grouped by area, with an approve or
 * needs-a-change toggle and a note for each item, plus one general comment field. The answers live
 * in an in-memory map loaded from Reviewer in onCreate. A toggle change is written back at once,
 * note edits are written only on pause or send, and the general comment is written on each text
 * change. Sending saves the map and then mails the text report that Reviewer builds from the
 * stored answers.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;

/**
 * The checklist the reviewer works through.
 *
 * <p>Answers are kept on the phone, and the whole set can be mailed as one
 * document.</p>
 */
public class ReviewerActivity extends AppCompatActivity {

    /**
     * Maps item id to answer. It stays null when onCreate finishes early, which is why onPause
     * checks it.
     */
    private Map<String, Reviewer.Answer> answers;
    private Reviewer.Code reviewer;

    static Intent intent(Context context) {
        return new Intent(context, ReviewerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // This is null when no code is stored, or when the stored code is retired or no longer
        // listed. The screen then closes before any layout is set.
        reviewer = Reviewer.current(this);
        if (reviewer == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_reviewer);

        MaterialToolbar toolbar = findViewById(R.id.review_toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.review_menu_send) {
                send();
                return true;
            }
            if (item.getItemId() == R.id.review_menu_off) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.review_turn_off)
                        .setMessage(R.string.review_turn_off_body)
                        .setPositiveButton(R.string.review_turn_off, (dialog, which) -> {
                            Reviewer.lock(this);
                            finish();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
            return false;
        });
        SystemBars.padTop(toolbar);
        SystemBars.padBottom(findViewById(R.id.review_scroll));

        ((TextView) findViewById(R.id.review_intro))
                .setText(getString(R.string.review_intro, reviewer.name));

        // Reviewer.answers returns an empty map when nothing is stored or the stored JSON cannot
        // be parsed, so card() and updateProgress() can read it without a null check.
        answers = Reviewer.answers(this);
        EditText general = findViewById(R.id.review_general);
        // The text is set before the watcher is added, so filling the field does not save it
        // straight back.
        general.setText(Reviewer.general(this));
        general.addTextChangedListener(new AfterChange(text -> Reviewer.saveGeneral(this, text)));

        findViewById(R.id.review_send).setOnClickListener(view -> send());

        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Note edits only update the answers in memory, so save them here.
        if (answers != null) {
            Reviewer.save(this, answers);
        }
    }

    private void render() {
        ViewGroup list = findViewById(R.id.review_list);
        // The list is rebuilt from scratch. A header goes in whenever an item's area differs from
        // the previous item's area, so items of one area must be adjacent or their header repeats.
        // Because area starts as null, the first item always gets a header.
        list.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        String area = null;
        for (ReviewItems.Item item : ReviewItems.all()) {
            if (!item.area.equals(area)) {
                area = item.area;
                TextView header = (TextView) inflater.inflate(R.layout.item_review_header, list, false);
                header.setText(area);
                list.addView(header);
            }
            list.addView(card(inflater, list, item));
        }
        updateProgress();
    }

    private View card(LayoutInflater inflater, ViewGroup list, ReviewItems.Item item) {
        View card = inflater.inflate(R.layout.item_review, list, false);
        ((TextView) card.findViewById(R.id.review_item_title)).setText(item.title);
        ((TextView) card.findViewById(R.id.review_item_text)).setText(item.text);

        TextView source = card.findViewById(R.id.review_item_source);
        source.setText(item.source == null
                ? getString(R.string.review_no_source)
                : getString(R.string.review_source, item.source));

        Reviewer.Answer answer = answers.get(item.id);
        View changed = card.findViewById(R.id.review_item_changed);
        // The marker shows when a verdict exists but was given for an older hash, meaning the
        // wording changed after review. Such a verdict is also left unchecked in the toggle below.
        changed.setVisibility(
                answer != null && answer.approved != null && !Reviewer.isCurrent(answer, item)
                        ? View.VISIBLE : View.GONE);

        MaterialButtonToggleGroup choice = card.findViewById(R.id.review_item_choice);
        if (answer != null && answer.approved != null
                && Reviewer.isCurrent(answer, item)) {
            // The button is checked before the listener is attached, so restoring the state
            // neither saves nor stamps a new hash.
            choice.check(answer.approved ? R.id.review_item_ok : R.id.review_item_change);
        }
        choice.addOnButtonCheckedListener((group, id, isChecked) -> {
            Reviewer.Answer value = answerFor(item);
            // The group is read instead of isChecked because unchecking the only checked button
            // leaves NO_ID, which clears the verdict to null (not reviewed).
            int checked = group.getCheckedButtonId();
            value.approved = checked == View.NO_ID ? null : checked == R.id.review_item_ok;
            // Stamping the current hash makes this verdict count for the wording now shown.
            value.hash = item.hash;
            changed.setVisibility(View.GONE);
            Reviewer.save(this, answers);
            updateProgress();
        });

        EditText note = card.findViewById(R.id.review_item_note);
        if (answer != null && answer.note != null) {
            note.setText(answer.note);
        }
        // Typing a note creates an Answer whose verdict is null, and isCurrent does not count that
        // as reviewed.
        note.addTextChangedListener(new AfterChange(text -> answerFor(item).note = text));

        return card;
    }

    /**
     * Adds an entry to the shared map on first use, so the toggle and the note of one item edit
     * the same object.
     */
    private Reviewer.Answer answerFor(ReviewItems.Item item) {
        Reviewer.Answer answer = answers.get(item.id);
        if (answer == null) {
            answer = new Reviewer.Answer();
            answers.put(item.id, answer);
        }
        return answer;
    }

    private void updateProgress() {
        // Counts from the in-memory map using the same rule as Reviewer.reviewedCount, so the
        // progress line matches the report.
        int total = ReviewItems.all().size();
        int reviewed = 0;
        for (ReviewItems.Item item : ReviewItems.all()) {
            if (Reviewer.isCurrent(answers.get(item.id), item)) {
                reviewed++;
            }
        }
        ((TextView) findViewById(R.id.review_progress))
                .setText(getString(R.string.review_progress, reviewed, total));
    }

    private void send() {
        // The save must come first, because Reviewer.report rereads the answers from preferences
        // and would otherwise leave out unsaved note edits.
        Reviewer.save(this, answers);
        Diagnostics.email(this,
                getString(R.string.report_subject_review, BuildConfig.VERSION_NAME, reviewer.name),
                Reviewer.report(this, reviewer));
    }

    /** TextWatcher that only cares about the finished text. */
    private static final class AfterChange implements TextWatcher {
        interface Listener {
            void changed(String text);
        }

        private final Listener listener;

        AfterChange(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit hands the listener the whole current text of the field, not the changed
            // span.
            listener.changed(s.toString());
        }
    }
}
