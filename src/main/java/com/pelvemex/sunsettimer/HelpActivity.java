/*
 * Shows one collapsible question row per Help.Topic, in enum order, and remembers which rows are
 * open. The open set holds topic names. It is filled from saved state on recreation or from the
 * intent's topic on first creation, read when each row is built, and toggled by header taps. On
 * first creation the screen also scrolls to the requested topic. A row's button, present only when
 * its topic has a label, passes the topic's action to Help.run.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Questions and answers about how the app works. Each question opens its answer; some answers
 * have a button to the screen they talk about.
 */
public class HelpActivity extends AppCompatActivity {

    /**
     * Carries a topic's enum name, which Help.Topic.named turns back into a topic.
     */
    private static final String EXTRA_TOPIC = "topic";
    /**
     * Bundle key for the array of open topic names.
     */
    private static final String STATE_OPEN = "open";

    /** The help list with no question opened. */
    static Intent intent(Context context) {
        return new Intent(context, HelpActivity.class);
    }

    /** The help list with this question opened and scrolled to. */
    static Intent intent(Context context, Help.Topic topic) {
        // An extra naming no current topic makes named return null, so nothing opens or scrolls.
        return intent(context).putExtra(EXTRA_TOPIC, topic.name());
    }

    /** Names of the open questions. A set, because more than one can be open. */
    private final Set<String> open = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        MaterialToolbar toolbar = findViewById(R.id.help_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        SystemBars.padTop(toolbar);

        NestedScrollView scroll = findViewById(R.id.help_scroll);
        SystemBars.padBottom(scroll);

        // The question asked for in the intent; opened only when there is no saved state.
        Help.Topic start = Help.Topic.named(getIntent().getStringExtra(EXTRA_TOPIC));

        // Saved state wins over the intent, so after recreation the rows keep what the user opened
        // and closed instead of reopening the intent's topic. A missing array leaves the set
        // empty.
        if (savedInstanceState != null) {
            String[] saved = savedInstanceState.getStringArray(STATE_OPEN);
            if (saved != null) {
                Collections.addAll(open, saved);
            }
        } else if (start != null) {
            open.add(start.name());
        }

        ViewGroup list = findViewById(R.id.help_list);
        LayoutInflater inflater = getLayoutInflater();

        // On first creation, scroll to the question asked for.
        View scrollTo = null;
        // The requested topic's row is remembered even when restoring, but it is only scrolled to
        // when savedInstanceState is null.
        for (Help.Topic topic : Help.Topic.values()) {
            View row = row(inflater, list, topic);
            list.addView(row);
            if (topic == start) {
                scrollTo = row;
            }
        }
        if (scrollTo != null && savedInstanceState == null) {
            View target = scrollTo;
            // The scroll is posted so it runs after the new rows have had a chance to be laid out.
            // The target offset is the list's top plus the row's top within the list.
            scroll.post(() -> scroll.smoothScrollTo(0, list.getTop() + target.getTop()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array's order is whatever the HashSet yields; on restore only membership matters.
        outState.putStringArray(STATE_OPEN, open.toArray(new String[0]));
    }

    private View row(LayoutInflater inflater, ViewGroup parent, Help.Topic topic) {
        // attachToRoot is false because onCreate adds the row to the list itself.
        View row = inflater.inflate(R.layout.item_help_topic, parent, false);
        View header = row.findViewById(R.id.help_question_row);
        TextView question = row.findViewById(R.id.help_question);
        ImageView chevron = row.findViewById(R.id.help_chevron);
        View body = row.findViewById(R.id.help_body);
        TextView answer = row.findViewById(R.id.help_answer);
        MaterialButton action = row.findViewById(R.id.help_action);

        question.setText(topic.question);
        answer.setText(topic.answer);
        // Only a nonzero label sets the text and click handler and makes the button visible; for
        // other topics the button is left as inflated.
        if (topic.actionLabel != 0) {
            action.setText(topic.actionLabel);
            action.setOnClickListener(v -> Help.run(this, topic.action));
            action.setVisibility(View.VISIBLE);
        }

        // Screen readers announce the question as a heading.
        ViewCompat.setAccessibilityHeading(question, true);

        // Rows whose name is already in open start expanded.
        show(header, chevron, body, open.contains(topic.name()));

        Help.Topic self = topic;
        header.setOnClickListener(v -> {
            // remove returns true if the name was present, so nowOpen is true exactly when the row
            // was closed. The name is then added back, which toggles membership.
            boolean nowOpen = !open.remove(self.name());
            if (nowOpen) {
                open.add(self.name());
            }
            show(header, chevron, body, nowOpen);
        });
        return row;
    }

    private void show(View header, ImageView chevron, View body, boolean isOpen) {
        body.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        chevron.setRotation(isOpen ? 180f : 0f);
        // The state description and the click action label are reset on each call, so screen
        // readers announce open or closed and what a tap will do next.
        ViewCompat.setStateDescription(header,
                getString(isOpen ? R.string.help_state_open : R.string.help_state_closed));
        ViewCompat.replaceAccessibilityAction(header,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                getString(isOpen ? R.string.help_action_close : R.string.help_action_open),
                null);
    }
}
