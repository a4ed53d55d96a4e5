/*
 * Drives a banner view listing the serious problems that AlarmHealth reports. It offers a direct
 * fix when there is one problem and links to AlarmHealthActivity when there are several. A
 * HealthFixer does the fixing and is handed refresh as a callback, and the Later button hides the
 * banner until this object is replaced.
 */
package com.pelvemex.sunsettimer;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** The home-screen banner that shows serious alarm problems and offers to fix them. */
final class PermissionBanner {

    private final AppCompatActivity activity;
    private final View banner;

    /** "Later" hides the banner for as long as this object lives. */
    private boolean snoozed;

    private final HealthFixer fixer;

    PermissionBanner(AppCompatActivity activity, View banner, ActivityResultLauncher<String> requestNotifications) {
        this.activity = activity;
        this.banner = banner;
        // Hands refresh to HealthFixer as a callback, together with a null argument.
        fixer = new HealthFixer(activity, requestNotifications,
                null,
                this::refresh);
        banner.findViewById(R.id.banner_later).setOnClickListener(v -> {
            snoozed = true;
            banner.setVisibility(View.GONE);
        });
    }

    /** Shows only the serious problems; a single one gets its own fix button. */
    void refresh() {
        List<AlarmHealth.Item> problems =
                snoozed ? null : AlarmHealth.seriousProblems(activity);
        if (problems == null || problems.isEmpty()) {
            banner.setVisibility(View.GONE);
            return;
        }
        TextView title = banner.findViewById(R.id.banner_title);
        TextView body = banner.findViewById(R.id.banner_body);
        Button fix = banner.findViewById(R.id.banner_fix);
        if (problems.size() == 1) {
            AlarmHealth.Check c = problems.get(0).check;
            title.setText(c.title);
            body.setText(c.body);
            // Only the alarm volume check gets the turn-up label; every other single problem uses
            // the generic fix label.
            fix.setText(c == AlarmHealth.Check.ALARM_VOLUME
                    ? R.string.health_turn_up : R.string.perm_fix);
            fix.setOnClickListener(v -> fix(c));
        } else {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            title.setText(activity.getResources().getQuantityString(
                    R.plurals.health_summary_serious, problems.size(), problems.size()));
            body.setText(R.string.health_banner_body);
            fix.setText(R.string.health_banner_check);
            fix.setOnClickListener(v -> activity.startActivity(
                    AlarmHealthActivity.intent(activity)));
        }
        banner.setVisibility(View.VISIBLE);
    }

    private void fix(AlarmHealth.Check c) {
        fixer.fix(c);
    }

}
