/*
 * Lists the stored alarm history newest first, one row per entry. Each row has an icon chosen by
 * kind, a headline from kindText, and a body built from the alarm's title, when it happened, its
 * due time and a reason. Opening the screen marks the log as seen, so AlarmHistory.unseenProblems
 * then counts only later problems. The toolbar menu either emails a diagnostics summary or, after
 * a confirmation dialog, clears the log and redraws. render runs on every resume and rebuilds the
 * list from preferences.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

/** Everything recent alarms did - the answer to "did it wake me this morning?" */
public class AlarmHistoryActivity extends AppCompatActivity {

    /**
     * Callers open the history through this intent.
     */
    static Intent intent(Context context) {
        return new Intent(context, AlarmHistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_history);

        MaterialToolbar toolbar = findViewById(R.id.history_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.history_send) {
                // The report subject carries the app's version name, and the body is the
                // Diagnostics summary.
                Diagnostics.email(this, getString(R.string.report_subject_history, BuildConfig.VERSION_NAME),
                        Diagnostics.summary(this));
                return true;
            }
            if (item.getItemId() == R.id.history_clear) {
                // The log is cleared only from the positive button; cancel just closes the dialog.
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.history_clear)
                        .setPositiveButton(R.string.history_clear, (dialog, which) -> {
                            // Re-rendering after the clear shows the empty message straight away.
                            AlarmHistory.clear(this);
                            render();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
            // Returning false leaves any other menu item to default handling.
            return false;
        });
        SystemBars.padTop(toolbar);
        SystemBars.padBottom(findViewById(R.id.history_scroll));

        // Seeing the log is what stops the health check reminding after the fact.
        AlarmHistory.markSeen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    private void render() {
        List<AlarmHistory.Entry> entries = AlarmHistory.newestFirst(this);
        // The empty message shows only when there are no entries, and hides again once entries
        // exist.
        findViewById(R.id.history_empty).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);

        ViewGroup list = findViewById(R.id.history_list);
        list.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // The current time is taken once, so every row's day wording is measured against the same
        // moment.
        long now = System.currentTimeMillis();
        for (AlarmHistory.Entry entry : entries) {
            list.addView(row(inflater, list, entry, now));
        }
    }

    private View row(LayoutInflater inflater, ViewGroup list, AlarmHistory.Entry entry, long now) {
        View row = inflater.inflate(R.layout.item_health_row, list, false);
        ImageView icon = row.findViewById(R.id.health_icon);

        // LATE, NOT_RUNG and CRASH share the error warning. UNANSWERED and STOPPED_BY_ITSELF have
        // no case of their own, so they fall to the default primary alarm icon, the same as RANG.
        switch (entry.kind) {
            case LATE:
            case NOT_RUNG:
            case CRASH:
                setIcon(icon, R.drawable.ic_warning, com.google.android.material.R.attr.colorError);
                break;
            case REGISTERED_AGAIN:
                setIcon(icon, R.drawable.ic_info, com.google.android.material.R.attr.colorTertiary);
                break;
            case SNOOZED:
                setIcon(icon, R.drawable.ic_snooze, com.google.android.material.R.attr.colorOnSurfaceVariant);
                break;
            case DISMISSED:
                setIcon(icon, R.drawable.ic_close, com.google.android.material.R.attr.colorOnSurfaceVariant);
                break;
            case RANG:
            default:
                setIcon(icon, R.drawable.ic_alarm, com.google.android.material.R.attr.colorPrimary);
                break;
        }

        String title = kindText(this, entry);
        if (entry.test) {
            // Test entries keep their kind wording, wrapped in the test format string.
            title = getString(R.string.history_test, title);
        }
        ((TextView) row.findViewById(R.id.health_title)).setText(title);

        StringBuilder body = new StringBuilder();
        // The alarm's name is left out for test entries, because their stored title is only the
        // test alarm name.
        if (entry.title != null && !entry.test) {
            body.append(entry.title).append('\n');
        }
        body.append(when(this, entry.at, now));
        // The due time is shown only for these three kinds, and only when it was recorded. RANG
        // entries also store a due time but do not show it.
        if (entry.due > 0 && (entry.kind == AlarmHistory.Kind.LATE
                || entry.kind == AlarmHistory.Kind.NOT_RUNG
                || entry.kind == AlarmHistory.Kind.REGISTERED_AGAIN)) {
            body.append(" · ").append(getString(R.string.history_due, when(this, entry.due, now)));
        }
        // Only entries with a recorded reason get a third line; reasonText gives null otherwise.
        String reason = reasonText(this, entry);
        if (reason != null) {
            body.append('\n').append(reason);
        }

        TextView bodyView = row.findViewById(R.id.health_body);
        bodyView.setText(body);
        bodyView.setVisibility(View.VISIBLE);
        return row;
    }

    static String kindText(Context context, AlarmHistory.Entry entry) {
        switch (entry.kind) {
            case LATE:
                // At least 1 is shown, so a late record with 0 minutes never reads as zero minutes
                // late. A ring 30 seconds late, recorded through notRung, floors to 0 minutes and
                // is shown as 1.
                return context.getResources().getQuantityString(R.plurals.history_late,
                        Math.max(1, entry.minutes), Math.max(1, entry.minutes));
            case NOT_RUNG:
                return context.getString(R.string.history_not_rung);
            case CRASH:
                return context.getString(R.string.history_crash);
            case REGISTERED_AGAIN:
                return context.getString(R.string.history_registered_again);
            case SNOOZED:
                // A snooze stored with 0 minutes gets the dropped-snooze wording instead of a
                // plural.
                return entry.minutes == 0 ? context.getString(R.string.history_snooze_dropped)
                        : context.getResources().getQuantityString(R.plurals.history_snoozed,
                                entry.minutes, entry.minutes);
            case DISMISSED:
                return context.getString(R.string.history_dismissed);
            case UNANSWERED:
                return context.getString(R.string.history_unanswered);
            case STOPPED_BY_ITSELF:
                // The stored ring length in seconds is formatted by AlarmText.seconds.
                return context.getString(R.string.history_stopped_by_itself,
                        AlarmText.seconds(context, entry.seconds));
            // RANG, and any kind without a case above, reads as rang.
            case RANG:
            default:
                return context.getString(R.string.history_rang);
        }
    }

    static String reasonText(Context context, AlarmHistory.Entry entry) {
        // Null tells the caller to add no reason line.
        if (entry.reason == null) {
            return null;
        }
        return context.getString(entry.reason == AlarmHistory.Reason.PHONE_OFF
                ? R.string.history_reason_phone_off
                : R.string.history_reason_not_woken);
    }

    /** The day - "yesterday" where it fits - followed by the time. */
    static String when(Context context, long millis, long now) {
        // Both times are loaded into calendars so AlarmText.daysBetween can compare them. When it
        // returns -1 the day reads as yesterday; any other result uses AlarmText.day. The time
        // with AM/PM is always appended.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(millis);
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.setTimeInMillis(now);
        String date = AlarmText.daysBetween(today, day) == -1
                ? context.getString(R.string.day_yesterday)
                : AlarmText.day(context, millis, now);
        return date + " " + AlarmText.timeWithAmPm(context, millis);
    }

    /**
     * Same tinting as on the health screen: the theme attribute is resolved against the icon and
     * applied as a single-colour tint.
     */
    private static void setIcon(ImageView icon, int drawable, int colorAttr) {
        icon.setImageResource(drawable);
        icon.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(icon, colorAttr)));
    }
}
