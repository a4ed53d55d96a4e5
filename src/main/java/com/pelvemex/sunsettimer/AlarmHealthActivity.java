/*
 * Shows every alarm-health check from AlarmHealth.all as one row each, under a summary card
 * coloured by the worst result. Serious problems come first, then advice, then checks that pass.
 * Each onResume resyncs the background features and runs HealthWatch.check before render rebuilds
 * the list, so the screen shows the latest state whenever it comes back to the front. Failing rows
 * pass their check to a HealthFixer, which holds both permission launchers and render as a
 * callback. When MakerGuide knows this phone, a row for the maker's own settings follows the
 * checks, and whether its steps are done is kept in preferences.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/** The one screen where the user sees, and fixes, everything that might stop a morning alarm. */
public class AlarmHealthActivity extends AppCompatActivity {

    /** Permission prompts must be registered before the activity starts, so they all live here. */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> render());
    /**
     * The result map is ignored. The callback always refreshes the location with the true flag,
     * resyncs LocationFollower and then re-renders, whether or not anything was granted.
     */
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Granted or not, refresh the location and re-check.
                DeviceLocation.refresh(getApplicationContext(), true);
                LocationFollower.sync(getApplicationContext());
                render();
            });
    /**
     * Field initializers run in textual order, so both launchers above are already assigned when
     * they are handed to the fixer. Declaring this field above them would pass nulls.
     */
    private final HealthFixer fixer = new HealthFixer(this, notificationPermission, locationPermission, this::render);

    /**
     * Callers start this screen through this intent rather than building their own.
     */
    static Intent intent(Context context) {
        return new Intent(context, AlarmHealthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge drawing is turned on before the layout is set. That is why the toolbar and
        // the scroll view get system-bar padding just below.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_health);

        MaterialToolbar toolbar = findViewById(R.id.health_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        SystemBars.padTop(toolbar);
        SystemBars.padBottom(findViewById(R.id.health_scroll));

        // Opening this screen is the health check asked for after a restore.
        MyPreferenceManager.save(this, "health_check_after_restore", false);

        // Only schedules the test alarm and confirms it with a long toast. The list is not
        // re-rendered here.
        findViewById(R.id.health_test_ring).setOnClickListener(v -> {
            AlarmScheduler.scheduleTest(this);
            Toast.makeText(this, R.string.health_test_scheduled, Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.health_history).setOnClickListener(
                v -> startActivity(AlarmHistoryActivity.intent(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resync every feature that could be stuck before checking; each sync() decides for
        // itself whether anything needs doing.
        Context app = getApplicationContext();
        // ShabbosDnd is resynced only while it is enabled. The other features are resynced every
        // time.
        if (ShabbosDnd.isEnabled(app)) {
            ShabbosDnd.sync(app);
        }
        BeforeShabbos.sync(app);
        LocationFollower.sync(app);
        // The health watch runs after the syncs so it sees their outcome, and render comes last so
        // the rows reflect both.
        HealthWatch.check(app);
        render();
    }

    /**
     * Rebuilds the summary and the whole list from scratch on every call. This lets onResume, the
     * permission callbacks and the maker dialog all call it again.
     */
    private void render() {
        List<AlarmHealth.Item> items = AlarmHealth.all(this);

        // Serious problems first, then advice, then the checks that pass.
        List<AlarmHealth.Item> ordered = new ArrayList<>();
        // Serious items go to the front and advice goes after them, while passing items are
        // appended, so each group keeps its original order. A serious item is placed as serious
        // whatever its ok flag says. Trace [ok A, advice B, serious C, advice D]: A gives [A]; B
        // goes in at 0 to give [B, A]; C goes in at 0 to give [C, B, A]; D goes in at 1+1=2 to
        // give [C, B, D, A].
        int serious = 0, advice = 0;
        for (AlarmHealth.Item item : items) {
            if (item.serious) {
                ordered.add(serious++, item);
            } else if (!item.ok) {
                ordered.add(serious + advice++, item);
            } else {
                ordered.add(item);
            }
        }

        // The two counts alone decide the card's colour and wording.
        renderSummary(serious, advice);

        ViewGroup list = findViewById(R.id.health_list);
        // Without this clear, each call would add a second copy of every row.
        list.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (AlarmHealth.Item item : ordered) {
            list.addView(row(inflater, list, item, fixer));
        }
        // The maker's steps come after all the checks.
        MakerGuide maker = MakerGuide.forThisPhone();
        // MakerGuide returns null when it has no guide for this phone, and then no extra row is
        // added.
        if (maker != null) {
            list.addView(makerRow(inflater, list, maker));
        }
    }

    /**
     * One line per check - shown for every check, so the screen can reassure as well as warn. A
     * failing one carries its explanation and a button to fix it.
     */
    static View row(LayoutInflater inflater, ViewGroup list, AlarmHealth.Item item,
                    HealthFixer fixer) {
        // The parent is given only for layout parameters. The row is attached later by the
        // caller's addView.
        View row = inflater.inflate(R.layout.item_health_row, list, false);
        TextView title = row.findViewById(R.id.health_title);

        // A passing row gets only the check icon and the check's ok wording. The body and the
        // button are left as the layout has them.
        if (item.ok) {
            setIcon(row.findViewById(R.id.health_icon), R.drawable.ic_check, com.google.android.material.R.attr.colorPrimary);
            title.setText(item.check.ok);
            return row;
        }

        // Serious failures use the error colour, and advice uses the tertiary colour.
        setIcon(row.findViewById(R.id.health_icon), R.drawable.ic_warning,
                item.serious ? com.google.android.material.R.attr.colorError : com.google.android.material.R.attr.colorTertiary);
        title.setText(item.check.title);

        TextView body = row.findViewById(R.id.health_body);
        // The body can be special wording from problemBody rather than the check's default text.
        body.setText(problemBody(row.getContext(), item));
        body.setVisibility(View.VISIBLE);

        MaterialButton fix = row.findViewById(R.id.health_fix);
        // Turning the alarm up is one tap; the fix is worth naming.
        fix.setText(item.check == AlarmHealth.Check.ALARM_VOLUME ? R.string.health_turn_up : R.string.health_fix);
        // The lambda captures this row's check, so each button fixes its own item.
        fix.setOnClickListener(v -> fixer.fix(item.check));
        fix.setVisibility(View.VISIBLE);
        return row;
    }

    /** The manufacturer's own settings, as a row of their own at the bottom of the list. */
    private View makerRow(LayoutInflater inflater, ViewGroup list, MakerGuide maker) {
        View row = inflater.inflate(R.layout.item_health_row, list, false);
        // The flag defaults to false and is set only by the Done button in the maker dialog.
        boolean done = MyPreferenceManager.loadBoolean(this, "maker_steps_done", false);
        TextView title = row.findViewById(R.id.health_title);
        TextView body = row.findViewById(R.id.health_body);

        if (done) {
            setIcon(row.findViewById(R.id.health_icon), R.drawable.ic_check, com.google.android.material.R.attr.colorPrimary);
            title.setText(getString(R.string.health_maker_done_title, maker.displayName));
            body.setText(getString(R.string.health_maker_done_body, maker.displayName));
        } else {
            // Until the user marks the steps done, the row is neutral information, not a warning.
            setIcon(row.findViewById(R.id.health_icon), R.drawable.ic_info, com.google.android.material.R.attr.colorOnSurfaceVariant);
            title.setText(getString(R.string.health_maker_title, maker.displayName));
            body.setText(R.string.health_maker_body);
        }
        body.setVisibility(View.VISIBLE);

        // The fix button is reused here to open the maker's steps instead of a fix.
        MaterialButton steps = row.findViewById(R.id.health_fix);
        steps.setText(R.string.health_maker_steps);
        steps.setOnClickListener(v -> showMakerSteps(maker));
        steps.setVisibility(View.VISIBLE);
        return row;
    }

    private void showMakerSteps(MakerGuide maker) {
        // The dialog text is the maker's steps, then the note, then the test hint, separated by
        // blank lines.
        String message = maker.stepsText(this) + "\n\n"
                + getString(R.string.maker_dialog_note) + "\n\n"
                + getString(R.string.maker_test_hint);
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.maker_dialog_title, maker.displayName))
                .setMessage(message)
                .setPositiveButton(R.string.maker_open_settings,
                        (d, w) -> openFirst(maker.settingsIntents(this)))
                .setNegativeButton(R.string.maker_done, (d, w) -> {
                    // The flag is saved before render because makerRow reads it back to switch
                    // this row to its done state.
                    MyPreferenceManager.save(this, "maker_steps_done", true);
                    render();
                })
                .setNeutralButton(R.string.maker_online,
                        (d, w) -> fixer.open(maker.onlineHelpIntent()))
                .show();
    }

    /** Starts the first of the intents that opens on this phone. */
    private void openFirst(java.util.List<Intent> intents) {
        // The intents are tried in list order. The first that starts without a RuntimeException,
        // such as ActivityNotFoundException, ends the loop. With an empty list, or if none opens,
        // nothing happens and no message is shown.
        for (Intent intent : intents) {
            try {
                startActivity(intent);
                return;
            } catch (RuntimeException ignored) {
                // Not on this phone: try the next one.
            }
        }
    }

    /** Colours and words the summary card by the worst problem found. */
    private void renderSummary(int serious, int advice) {
        MaterialCardView card = findViewById(R.id.health_summary);
        ImageView icon = findViewById(R.id.health_summary_icon);
        TextView title = findViewById(R.id.health_summary_title);
        TextView body = findViewById(R.id.health_summary_body);

        int container;
        int onContainer;
        // Serious problems outrank advice, and advice outranks all-clear. With serious=2 and
        // advice=3, the card is error-coloured and titled with the serious plural for 2; the
        // advice count is not shown.
        if (serious > 0) {
            container = MaterialColors.getColor(card, com.google.android.material.R.attr.colorErrorContainer);
            onContainer = MaterialColors.getColor(card, com.google.android.material.R.attr.colorOnErrorContainer);
            icon.setImageResource(R.drawable.ic_warning);
            // The count both selects the plural form and fills its placeholder.
            title.setText(getResources().getQuantityString(R.plurals.health_summary_serious, serious, serious));
            body.setText(R.string.health_summary_serious_body);
        } else if (advice > 0) {
            container = MaterialColors.getColor(card, com.google.android.material.R.attr.colorTertiaryContainer);
            onContainer = MaterialColors.getColor(card, com.google.android.material.R.attr.colorOnTertiaryContainer);
            icon.setImageResource(R.drawable.ic_info);
            title.setText(R.string.health_summary_advice_title);
            body.setText(getResources().getQuantityString(R.plurals.health_summary_advice, advice, advice));
        } else {
            container = MaterialColors.getColor(card, com.google.android.material.R.attr.colorPrimaryContainer);
            onContainer = MaterialColors.getColor(card, com.google.android.material.R.attr.colorOnPrimaryContainer);
            icon.setImageResource(R.drawable.ic_check);
            title.setText(R.string.health_all_ok_title);
            body.setText(R.string.health_all_ok_body);
        }
        // The colours are applied once after the branch, so the icon, title and body always share
        // the container's on-colour.
        card.setCardBackgroundColor(container);
        icon.setImageTintList(ColorStateList.valueOf(onContainer));
        title.setTextColor(onContainer);
        body.setTextColor(onContainer);
    }

    /**
     * The rows use their check's own wording - except for a Do Not Disturb that is only advice,
     * battery restriction on Android 12 and later, and a clock that is off.
     */
    private static CharSequence problemBody(Context context, AlarmHealth.Item item) {
        // The checks run in a fixed order: non-serious Do Not Disturb, battery on API 31 and
        // later, then a clock that is off. Anything else falls through to the check's own body
        // text.
        if (item.check == AlarmHealth.Check.DO_NOT_DISTURB && !item.serious) {
            return context.getString(R.string.health_dnd_later_body);
        }
        if (item.check == AlarmHealth.Check.BATTERY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.getString(R.string.health_battery_body_12);
        }
        if (item.check == AlarmHealth.Check.CLOCK) {
            // If ClockCheck gives null, or a result that is not off, the clock row also falls
            // through to the default body.
            ClockCheck.Result clock = ClockCheck.check(context);
            if (clock != null && clock.isOff()) {
                // A positive offset picks the fast wording, and zero or negative picks slow. The
                // minutes go in three times: once as the plural quantity and twice as format
                // arguments. With 5 minutes and a positive offset, the fast plural gets quantity 5
                // and arguments 5 and 5.
                int minutes = (int) clock.minutes();
                return context.getResources().getQuantityString(
                        clock.offsetMillis > 0 ? R.plurals.health_clock_fast : R.plurals.health_clock_slow,
                        minutes, minutes, minutes);
            }
        }
        return context.getString(item.check.body);
    }

    /**
     * The colour attribute is resolved against the icon's own theme, then applied as a
     * single-colour tint.
     */
    private static void setIcon(ImageView icon, int drawable, int colorAttr) {
        icon.setImageResource(drawable);
        icon.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(icon, colorAttr)));
    }
}
