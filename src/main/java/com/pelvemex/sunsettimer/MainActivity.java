/*
 * Runs the app's main screen: a toolbar and a bottom navigation bar driven by the navigation
 * controller, plus a permission banner and checks that keep alarms able to fire. onCreate seeds
 * default preferences on the first launch and listens for a theme broadcast that recreates the
 * screen. Only on a fresh creation does it act on the launch intent, reopen the post-restore alarm
 * check, and show at most one startup dialog. Later intents reach openTab through onNewIntent.
 * Each onResume refreshes the banner, the alarm permissions and the device location.
 */
package com.pelvemex.sunsettimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    public Menu optionsMenu;
    BroadcastReceiver receiver;
    /**
     * Whether the user grants or refuses, the callback refreshes the location (second argument
     * true) and syncs the follower. Like the other launcher, it is created as a field initializer
     * so it is registered before the activity starts.
     */
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        DeviceLocation.refresh(getApplicationContext(), true);
                        LocationFollower.sync(getApplicationContext());
                    });
    private PermissionBanner permissionBanner;
    private AlarmPermissions alarmPermissions;
    /**
     * The callback ignores the granted flag and only redraws the banner, which then reflects the
     * new permission state. The null check covers a result that arrives while the banner has not
     * been created.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        if (null != permissionBanner) permissionBanner.refresh();
                    });

    /**
     * Extra keys and values read by openTab. datesIntent and updateLocationIntent build intents
     * that carry them.
     */
    static final String EXTRA_TAB = "open_tab";
    static final String TAB_ALARMS = "alarms";
    static final String TAB_DATES = "dates";
    static final String EXTRA_UPDATE_LOCATION = "update_location";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // load if this is the first time the application is being used.
        // if it is, set displayed_zmanim prefs to defaults
        if (MyPreferenceManager.loadBoolean(getApplicationContext(), "isFirstTime", true)) {
            // The flag is cleared before the defaults are written, so this branch does not run
            // again on later launches.
            MyPreferenceManager.save(getApplicationContext(), "isFirstTime", false);
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            String[] displayed_infos_keys = getResources().getStringArray(R.array.infos_values);
            // Every value of the infos_values array starts out enabled. The HashSet drops any
            // duplicate values.
            Set<String> set = new HashSet<>(Arrays.asList(displayed_infos_keys));
            prefsEditor.putStringSet("displayed_zmanim", set);
            Log.d("Preferences", "Saved String set " + set);
            // commit writes synchronously, so the set is stored before the rest of onCreate runs.
            prefsEditor.commit();
        }

        // Instantiate the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_THEME");
        // Recreating the activity rebuilds it with the current theme. The recreated instance gets
        // a non-null savedInstanceState, so the startup dialogs and tab handling do not run again.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("UPDATE_THEME".equals(intent.getAction())) {
                    recreate();
                }
            }
        };

        // Not exported, so other apps cannot send the broadcast. onDestroy unregisters this same
        // receiver, so the two calls stay paired.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // EdgeToEdge.enable is called before super.onCreate. The toolbar is padded at the top
        // below, because content is drawn behind the system bars.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        AlarmStore.refresh(getApplicationContext());

        setContentView(R.layout.activity_main);
        SystemBars.padTop(findViewById(R.id.my_toolbar));
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_dashboard, R.id.navigation_home, R.id.navigation_notifications, R.id.navigation_dates)
                .build();
        // The four IDs are top-level destinations, so the action bar shows no Up arrow on any of
        // them.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // The action bar title and the bottom bar's selection both follow the controller's current
        // destination.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Permission banner and the checks that keep the alarms able to fire.
        permissionBanner = new PermissionBanner(this, findViewById(R.id.permission_banner),
                notificationPermission);
        // HealthFixer receives a callback that redraws the banner. It reads the field, so
        // permissionBanner must be assigned first, as it is on the line above.
        alarmPermissions = new AlarmPermissions(this, new HealthFixer(this, notificationPermission,
                null, () -> permissionBanner.refresh()));
        // On a fresh start, open the onboarding if it is still needed.
        boolean firstRun = savedInstanceState == null && Minhag.needsOnboarding(this);
        if (firstRun) startActivity(OnboardingActivity.intent(this));

        Log.d("AlarmData", "finished main oncreate");

        // Clicking the current tab's icon does nothing.
        navView.setOnItemReselectedListener(item -> { });

        // Skipped on recreation, so rotating the screen or changing the theme does not reopen tabs
        // or dialogs.
        if (savedInstanceState == null) {
            openTab(getIntent());
            openAlarmCheckAfterRestore();
            // At most one dialog at a time: a reliability notice first, then new reminder
            // types, then what's new.
            if (!showReliabilityNotice()
                    && !ReminderTypes.askAboutNew(this, firstRun)) {
                WhatsNew.showAfterUpdate(this, firstRun);
            }
        }
    }

    /**
     * Tells the user about a crash, data that was set aside, or alarms that were missed or late,
     * and lets them mail a report. Returns whether a dialog was shown.
     */
    private boolean showReliabilityNotice() {
        // A crash report takes priority over set-aside data, and set-aside data over alarm
        // problems. Only the first that applies produces a dialog.
        CrashLog.Report crash = CrashLog.last(this);
        if (crash != null) {
            long now = System.currentTimeMillis();
            // When the crash time is 0 or negative, an empty string is put into the message
            // instead of a time.
            String when = crash.at > 0 ? AlarmHistoryActivity.when(this, crash.at, now) : "";
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.crash_title)
                    .setIcon(R.drawable.ic_warning)
                    .setMessage(getString(R.string.crash_body, when))
                    .setPositiveButton(R.string.crash_send, (d, w) ->
                            Diagnostics.email(this,
                                    getString(R.string.report_subject_crash, BuildConfig.VERSION_NAME),
                                    crash.trace + "\n\n" + Diagnostics.summary(this)))
                    .setNegativeButton(R.string.crash_not_now, null)
                    .show();
            // The crash is cleared as soon as the dialog is shown, whatever the user picks. The
            // send button still works because its lambda holds the crash object it captured.
            CrashLog.clear(this);
            return true;
        }

        // Data that was set aside: offer to send or delete it.
        List<StoredData.Item> setAside = StoredData.unseen(this);
        // The data is marked seen before the dialog, so it is offered only once. It stays stored
        // unless the user picks delete.
        if (!setAside.isEmpty()) {
            StoredData.markSeen(this);
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.stored_title)
                    .setIcon(R.drawable.ic_warning)
                    .setMessage(getResources().getQuantityString(R.plurals.stored_body,
                            setAside.size(), setAside.size()))
                    .setPositiveButton(R.string.stored_send, (d, w) ->
                            Diagnostics.email(this,
                                    getString(R.string.report_subject_stored, BuildConfig.VERSION_NAME),
                                    StoredData.report(this) + Diagnostics.summary(this)))
                    .setNeutralButton(R.string.stored_delete, (d, w) -> StoredData.clear(this))
                    .setNegativeButton(R.string.crash_not_now, null)
                    .show();
            return true;
        }

        // An empty list means nothing needs reporting, so no dialog is shown and false is
        // returned.
        List<AlarmHistory.Entry> problems = AlarmHistory.unseenProblems(this);
        if (problems.isEmpty()) return false;
        // Marked seen before the dialog is built, so the same problems are not reported on the
        // next start.
        AlarmHistory.markSeen(this);

        String message;
        if (problems.size() == 1) {
            AlarmHistory.Entry e = problems.get(0);
            // The due time is used when it is set (greater than 0); otherwise the recorded time is
            // used.
            String time = AlarmText.timeWithAmPm(this, e.due > 0 ? e.due : e.at);
            if (e.kind == AlarmHistory.Kind.LATE) {
                // Math.max keeps the delay at 1 minute or more, so an entry with 0 minutes reads
                // as late by 1 minute.
                message = getString(R.string.notice_one_late, time, e.title,
                        AlarmText.duration(this, Math.max(1, e.minutes)));
            } else {
                message = getString(R.string.notice_one_missed, time, e.title);
            }
            // Add the reason, if one is known.
            String reason = AlarmHistoryActivity.reasonText(this, e);
            // A null reason adds nothing; otherwise it follows the message after a blank line.
            if (reason != null) message += "\n\n" + reason;
        } else {
            // With two or more problems, only their count is shown; the history button lists the
            // details.
            message = getResources().getQuantityString(R.plurals.notice_many, problems.size(), problems.size());
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notice_title)
                .setIcon(R.drawable.ic_warning)
                .setMessage(message)
                .setPositiveButton(R.string.notice_check,
                        (d, w) -> startActivity(AlarmHealthActivity.intent(this)))
                .setNeutralButton(R.string.notice_history,
                        (d, w) -> startActivity(AlarmHistoryActivity.intent(this)))
                .setNegativeButton(android.R.string.ok, null)
                .show();
        return true;
    }

    /**
     * The intents built below use CLEAR_TOP and SINGLE_TOP, so a running instance receives them
     * here instead of in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTab(intent);
    }

    /** Open the 'Dates' tab. */
    static Intent datesIntent(Context c) {
        // NEW_TASK lets a context that is not an activity start this intent. CLEAR_TOP with
        // SINGLE_TOP brings back an existing instance through onNewIntent instead of stacking a
        // new one.
        return new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_TAB, TAB_DATES);
    }

    /** Open the app and start a location update. */
    static Intent updateLocationIntent(Context c) {
        return new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_UPDATE_LOCATION, true);
    }

    /** Something just got turned on: ask for the permissions it needs. */
    public void onAlarmOn() {
        // Each helper is null-checked, since either may not exist yet if this is called before
        // onCreate has built it.
        if (alarmPermissions != null) alarmPermissions.afterAlarmOn();
        if (permissionBanner != null) permissionBanner.refresh();
    }

    /** After a restore, open the alarm check until it finds no problems. */
    private void openAlarmCheckAfterRestore() {
        // The flag stays set until a check finds no problems. Until then, every fresh start opens
        // the check again.
        if (!MyPreferenceManager.loadBoolean(this, "health_check_after_restore", false)) {
            return;
        }
        if (AlarmHealth.problems(this).isEmpty()) {
            // Nothing is wrong: stop asking.
            MyPreferenceManager.save(this, "health_check_after_restore", false);
        } else {
            startActivity(AlarmHealthActivity.intent(this));
        }
    }

    /** Handle an intent's extras (e.g. the bottom nav jumping to a specific tab). */
    private void openTab(@Nullable Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_UPDATE_LOCATION, false)) {
            // Removing the extra means a later pass over this same intent will not ask for the
            // location a second time.
            intent.removeExtra(EXTRA_UPDATE_LOCATION); // once
            // Cancel the pending travel check before asking for a new location.
            TravelCheck.cancel(this);
            LocationPicker.update(this, locationPermission);
        }
        // The alarms tab corresponds to the navigation_notifications menu item. Selecting the item
        // makes the bottom bar navigate to it.
        if (intent != null && TAB_ALARMS.equals(intent.getStringExtra(EXTRA_TAB))) {
            BottomNavigationView navView = findViewById(R.id.nav_view);
            navView.setSelectedItemId(R.id.navigation_notifications);
        }
        // The two tab checks are independent. An intent carries a single tab value, so at most one
        // of them matches.
        if (intent != null && TAB_DATES.equals(intent.getStringExtra(EXTRA_TAB))) {
            BottomNavigationView navView = findViewById(R.id.nav_view);
            navView.setSelectedItemId(R.id.navigation_dates);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a public field so other code can reach the inflated menu items.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_help) {
            startActivity(HelpActivity.intent(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshed on every resume, because permissions can change in system settings while the
        // app is in the background.
        if (null != permissionBanner) permissionBanner.refresh();
        if (null != alarmPermissions) alarmPermissions.onResume();
        DeviceLocation.refresh(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
