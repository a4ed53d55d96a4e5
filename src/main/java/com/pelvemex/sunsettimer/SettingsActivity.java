package com.pelvemex.sunsettimer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//Settings displayed to user
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Registered as a field so it exists before the activity starts, which the result API
     * requires. Settings pages launch it through the host. The callback runs whatever was granted,
     * so alarms, zmanim and location are redone even on a denial.
     */
    final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                //The location may have changed, so everything that depends on it needs redoing
                AlarmStore.rescheduleAll(getApplicationContext());
                Intent refresh = new Intent("LOCATION_CHANGED_UPDATE_ZMANIM");
                // The package makes the broadcast explicit so the unexported receiver still gets
                // it.
                refresh.setPackage(getPackageName()); //Unexported receiver needs an explicit package
                sendBroadcast(refresh);
                DeviceLocation.refresh(getApplicationContext(), true);
            });

    private MaterialToolbar toolbar;
    private SearchView searchView;
    private MenuItem searchItem;

    /** Tag and back stack name of the search results page */
    private static final String TAG_SEARCH = "search";
    private static final String STATE_QUERY = "search_query";

    /** Set while the search page is being popped by us, so the listeners leave it alone */
    private boolean closingSearch;

    /** A settings page to open first. See {@link #intent}. */
    static final String EXTRA_PAGE = "settings_page";
    /** ...and a key to give a flash, once that page is showing */
    static final String EXTRA_HIGHLIGHT = "settings_highlight";

    /**
     * A null page opens the root, and a null highlight flashes nothing.
     */
    static Intent intent(Context context, String page, String highlight) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_PAGE, page).putExtra(EXTRA_HIGHLIGHT, highlight);
    }

    //Establish the preferences
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Establishing from shared preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Edge-to-edge is switched on before the content view exists, so the padding below applies
        // from the first layout.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        toolbar = findViewById(R.id.settings_toolbar);
        // The toolbar arrow goes through the same back route as the system button, so it pops
        // subpages and search first.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        SystemBars.padTop(toolbar); //appbar sits under the status bar
        SystemBars.padBottom(findViewById(R.id.settings)); //list sits over the nav bar
        setUpSearch();

        // Only on first creation. On recreation the fragment manager restores the pages and back
        // stack itself, and adding the root again would stack a duplicate.
        if (savedInstanceState == null) {
            // commitNow so the root page exists before openPage pushes a subpage over it or looks
            // it up.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commitNow();
            //Open on the page the caller asked for
            String page = getIntent().getStringExtra(EXTRA_PAGE);
            if (page != null) {
                openPage(page, getIntent().getStringExtra(EXTRA_HIGHLIGHT));
            }
        } else if (TAG_SEARCH.equals(topOfStack())) {
            //Rebuilt straight into the results - a rotation must not drop someone out of their search
            CharSequence query = savedInstanceState.getCharSequence(STATE_QUERY);
            // The results page is already on top, so the expand listener does not push a second
            // one. Submitting the restored query feeds it to that page through onQueryTextChange.
            searchItem.expandActionView();
            searchView.setQuery(query, true);
        }
        //Leaving search by any route closes it: back, or a result jumping to another page
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // While our own collapse is popping the results page, closingSearch keeps this from
            // collapsing again from inside that collapse.
            if (!closingSearch && !TAG_SEARCH.equals(topOfStack()) && searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
            }
        });

        //listener for shared pref change
        sp.registerOnSharedPreferenceChangeListener(spChanged);
    }

    /**
     * The query is saved every time. It is restored only when the results page is on top.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (searchView != null) {
            outState.putCharSequence(STATE_QUERY, searchView.getQuery());
        }
    }

    /** The name pinned to the page on top; null for the root */
    private String topOfStack() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The root page is added without addToBackStack, so an empty stack means the root is
        // showing.
        return count == 0 ? null : fm.getBackStackEntryAt(count - 1).getName();
    }

    /**
     * Show the page's name, so a person several screens down still knows where they are
     *
     * @param page preference screen title, or null for the root
     */
    void showTitle(CharSequence page) {
        toolbar.setTitle(page != null ? page : getString(R.string.title_activity_settings));
    }

    //A nested screen opens as its own page
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
        // Returning true tells the fragment this activity handled the navigation, so it does
        // nothing further.
        openPage(screen.getKey(), null);
        return true;
    }

    /**
     * Open a page by the key of its screen.
     *
     * @param page      screen key, or null for the root
     * @param highlight preference key to flash once there, or null
     */
    void openPage(String page, String highlight) {
        FragmentManager fm = getSupportFragmentManager();
        // A null page name with POP_BACK_STACK_INCLUSIVE pops every entry. The immediate pop makes
        // findFragmentById below return the root.
        if (page == null) {
            //Dropping to the root pops everything rather than pushing another root page
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment top = fm.findFragmentById(R.id.settings);
            if (highlight != null && top instanceof SettingsFragment) {
                ((SettingsFragment) top).highlight(highlight);
            }
            return;
        }
        // The back stack entry is named by the screen key, which is what topOfStack reports later.
        fm.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.settings, SettingsFragment.newInstance(page, highlight))
                .addToBackStack(page)
                .commit();
    }

    /**
     * Toolbar search: expanding it pushes the results page like a subpage, so back returns to
     * wherever you were searching from
     */
    private void setUpSearch() {
        toolbar.inflateMenu(R.menu.settings_menu);
        searchItem = toolbar.getMenu().findItem(R.id.settings_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.settings_search_hint));
        //Let the expanded view take the whole toolbar width
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding while results are already on top, as after a rotation, pushes nothing.
                if (!TAG_SEARCH.equals(topOfStack())) {
                    getSupportFragmentManager().beginTransaction()
                            .setReorderingAllowed(true)
                            .replace(R.id.settings, new SearchFragment(), TAG_SEARCH)
                            .addToBackStack(TAG_SEARCH)
                            .commit();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (TAG_SEARCH.equals(topOfStack())) {
                    //Take the results page off the stack along with the search view
                    closingSearch = true;
                    // finally resets the flag even if the pop throws, otherwise the listeners
                    // would stay muted for good.
                    try {
                        getSupportFragmentManager().popBackStackImmediate(TAG_SEARCH,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } finally {
                        closingSearch = false;
                    }
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //Results narrow as you type, so Enter only closes the keyboard
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Text changes that arrive while the results page is being popped are ignored, so
                // a page on its way out is not rebuilt.
                if (closingSearch) {
                    return true;
                }
                // The page is looked up by tag, not held in a field, because it may have been
                // recreated. Before the push transaction has run it is absent.
                // SearchFragment.onCreatePreferences then reads the query itself.
                Fragment results = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
                if (results instanceof SearchFragment) {
                    ((SearchFragment) results).show(query);
                }
                return true;
            }
        });
    }

    /** Show values changed outside this screen on the page now open */
    void reloadValues() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings);
        // The page may be detached while a change arrives from outside.
        if (fragment instanceof SettingsFragment && fragment.isAdded()) {
            ((SettingsFragment) fragment).reloadValues();
        }
    }

    void openSearch() {
        searchItem.expandActionView();
    }

    /** Close the search and go to where the chosen result lives */
    void openResult(SettingsSearch.Entry entry) {
        // Collapsing first pops the results page synchronously, so the chosen page is pushed onto
        // the page the search began from. Back then skips the results.
        searchItem.collapseActionView();
        // A result that is itself a page at root level (key like "page_alarms", no parent page)
        // opens that page. Any other result opens the page it lives on (null for the root) and
        // flashes its key there.
        if (entry.key.startsWith(SettingsFragment.PAGE_PREFIX) && entry.page == null) {
            openPage(entry.key, null);
        } else {
            openPage(entry.page, entry.key);
        }
    }

    /**
     * SharedPreferences keeps its change listeners only weakly, so this one lives in a field to
     * stay registered for as long as the activity does. A lambda passed straight to register could
     * be collected and silently stop firing. It is unregistered in onDestroy.
     */
    SharedPreferences.OnSharedPreferenceChangeListener spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() { //On pref change, the listener gives the key
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            //Refresh alarms and widgets with the new preference values
            if ("app_language".equals(key)) {
                // With no stored language, "system" is passed on.
                AppLocale.set(getApplicationContext(), sharedPreferences.getString(key, "system"));
                //Notifications are localised when their channels are built, so a new language needs new channels
                AlarmRingService.createChannels(getApplicationContext());
                TravelCheck.createChannel(getApplicationContext());
                Reminders.createChannel(getApplicationContext());
                HealthWatch.createChannel(getApplicationContext());
                BeforeShabbos.createChannels(getApplicationContext());
            }
            // The minhag changes which reminders apply, so it reschedules them as well.
            if (Reminders.isPref(key) || "reminder_morning".equals(key) || "minhag".equals(key)) {
                Reminders.schedule(getApplicationContext());
            }
            if ("theme_mode".equals(key)) HalachicAlarmsApp.applyThemeMode(getApplicationContext());
            if ("dynamic_color".equals(key)) {
                // Dynamic colour is read when the activity is created, so it has to be recreated.
                // Other screens hear of it through the broadcast.
                recreate();
                Intent retint = new Intent("UPDATE_THEME");
                retint.setPackage(getPackageName());
                sendBroadcast(retint);
            }
            if ("warn_alarm_problems".equals(key)) HealthWatch.check(getApplicationContext());
            if ("shabbos_dnd".equals(key)) ShabbosDnd.sync(getApplicationContext());
            if (BeforeShabbos.isPref(key)) BeforeShabbos.sync(getApplicationContext());
            if ("skip_holy_days".equals(key)) AlarmStore.rescheduleAll(getApplicationContext());
            if (Shitos.isPref(key)) {
                AlarmStore.rescheduleAll(getApplicationContext());
                //Zmanim shown elsewhere have to be recalculated
                Intent calc = new Intent("LOCATION_CHANGED_UPDATE_ZMANIM");
                calc.setPackage(getPackageName());
                sendBroadcast(calc);
            }
            if ("syncLocation".equals(key)) DeviceLocation.refresh(getApplicationContext());
            if ("syncLocation".equals(key) ||
                    "follow_location".equals(key) ||
                    "location".equals(key))
                LocationFollower.sync(getApplicationContext());

            //The location row shows the place, and sync/follow depend on it
            if ("location".equals(key)
                    && getSupportFragmentManager().findFragmentById(R.id.settings) instanceof SettingsFragment) {
                ((SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings)).showLocation();
            }

            // Widgets are refreshed after every change, whatever the key.
            ZmanimWidget.updateAll(getApplicationContext());
        }
    };

    @Override
    protected void onDestroy() {
        // This mirrors the registration in onCreate. Without it, the activity would keep receiving
        // changes after destruction.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(spChanged);
        super.onDestroy();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * If the list's stored value is not one of its entry values, replace it by the value whose
     * entry label matches it (ignoring case), or by the fallback
     *
     * @param fragment fragment holding the list preference
     * @param key      key of the list preference
     * @param fallback value used when nothing matches
     */
    private static void normalizeListPreference(PreferenceFragmentCompat fragment, String key, String fallback) {
        ListPreference pref = fragment.findPreference(key);
        if (pref == null) return;
        CharSequence[] valuesAvail = pref.getEntryValues();
        CharSequence[] entriesAvail = pref.getEntries();
        String value = pref.getValue();
        // A stored value already in the list is kept. Example: entries {"English","Hebrew"},
        // values {"english","hebrew"}. A stored "ENGLISH" is not a value, so the matching label
        // gives "english". A null or unmatched value gets the fallback.
        if (value != null && pref.findIndexOfValue(value) >= 0) return;
        String newValue = fallback;
        // Labels and values are read at the same index, so both arrays must be in the same order.
        for (int i = 0; (value != null) && i < entriesAvail.length; i++) {
            if (entriesAvail[i].toString().equalsIgnoreCase(value)) {
                newValue = valuesAvail[i].toString();
                break;
            }
        }
        pref.setValue(newValue);
    }

    //Preferences based on root_preferences.xml
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /** Argument naming a preference to flash once the page is showing */
        private static final String ARG_HIGHLIGHT = "highlight";

        static final String PAGE_PREFIX = "page_";

        /** DND permission is granted on a system screen, not via an activity result */
        private boolean awaitingDndAccess;

        /** The Shabbos sound chosen in the system's ringtone picker */
        private final ActivityResultLauncher<Intent> pickShabbosSound =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    // The picker result can arrive after the page has been detached. With no
                    // context there is nothing to save into or show.
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                            || getContext() == null) return;
                    android.net.Uri picked = result.getData().getParcelableExtra(
                            android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (picked == null) return;
                    MyPreferenceManager.save(requireContext(), "shabbos_sound", picked.toString());
                    showShabbosSound();
                });

        private void showShabbosSound() {
            Preference pref = findPreference("shabbos_sound");
            if (pref == null) return;
            String uri = MyPreferenceManager.loadString(requireContext(), "shabbos_sound", "");
            String title = null;
            // An empty stored URI means the app's own sound, shown by its own label.
            if (!TextUtils.isEmpty(uri)) {
                try {
                    android.media.Ringtone sound = android.media.RingtoneManager
                            .getRingtone(requireContext(), android.net.Uri.parse(uri));
                    if (sound != null) {
                        title = sound.getTitle(requireContext());
                    }
                } catch (RuntimeException e) {
                    title = null;
                }
            }
            pref.setSummary(TextUtils.isEmpty(uri) ? getString(R.string.pref_shabbos_sound_own)
                    : (title != null ? title : getString(R.string.pref_shabbos_sound_chosen)));
        }

        /** Offer the Shabbos sound choice: our own sound or one picked from the phone */
        private void chooseShabbosSound() {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.pref_shabbos_sound_title)
                    .setItems(new CharSequence[] {
                            getString(R.string.pref_shabbos_sound_own),
                            getString(R.string.pref_shabbos_sound_pick)
                    }, (dialog, which) -> {
                        if (which == 0) {
                            MyPreferenceManager.save(requireContext(), "shabbos_sound", "");
                            showShabbosSound();
                            return;
                        }
                        String current = MyPreferenceManager.loadString(requireContext(), "shabbos_sound", "");
                        Intent pick = new Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE,
                                        android.media.RingtoneManager.TYPE_ALARM)
                                .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE,
                                        getString(R.string.pref_shabbos_sound_title))
                                .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                                .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                        // The current choice is passed in so the picker opens with it selected.
                        if (!current.isEmpty()) {
                            pick.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    android.net.Uri.parse(current));
                        }
                        try {
                            pickShabbosSound.launch(pick);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(requireContext(), R.string.pref_shabbos_sound_no_picker,
                                    Toast.LENGTH_LONG).show();
                        }
                    }).show();
        }

        @Override
        public void onResume() {
            super.onResume();
            //A subpage shows its own title, the root the activity's
            String root = getArguments() == null ? null :
                    getArguments().getString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT);
            ((SettingsActivity) requireActivity()).showTitle(root == null ? null : getPreferenceScreen().getTitle());
            showPageSummaries();
            //DND access is granted or revoked outside the app, so match the switch to it
            androidx.preference.SwitchPreferenceCompat dnd =
                    findPreference("shabbos_dnd");
            if (dnd != null) {
                boolean granted = ShabbosDnd.hasAccess(requireContext());
                // A switch turned on while awaiting access is checked once access is really there.
                // A checked switch whose access was revoked is unchecked. The flag is cleared on
                // every resume, so a grant given later does not switch it on unasked.
                if (awaitingDndAccess && granted) {
                    dnd.setChecked(true);
                } else if (dnd.isChecked() && !granted) {
                    dnd.setChecked(false);
                }
                awaitingDndAccess = false;
            }
            //Permission revoked externally so gracefully stop
            if (MyPreferenceManager.loadBoolean(requireContext(), "follow_location", false)
                    && !LocationFollower.hasBackgroundPermission(requireContext())) {
                setFollow(false);
            }
            //Pick up values that were changed elsewhere
            for (String key : new String[] { "shita_alos", "shita_tzeis", "shita_candles", "shita_shabbos_end" }) {
                ListPreference picker = findPreference(key);
                // A page without this picker reads nothing and skips it.
                String saved = picker == null ? null : MyPreferenceManager.loadString(requireContext(), key, null);
                if (saved != null && !saved.equals(picker.getValue())) picker.setValue(saved);
            }
            updateReviewer();
            showMeatWaits();
            Preference labs = findPreference("labs");
            if (labs != null) {
                int on = Labs.turnedOn(requireContext()).size();
                labs.setSummary(on == 0 ? getString(R.string.pref_labs_summary)
                        : getResources().getQuantityString(R.plurals.pref_labs_on, on, on));
            }
            Preference healthCheck = findPreference("alarm_check");
            if (healthCheck != null) {
                int problems = AlarmHealth.problems(requireContext()).size();
                healthCheck.setSummary(problems == 0 ? getString(R.string.health_pref_summary)
                        : getResources().getQuantityString(R.plurals.health_pref_problems, problems, problems));
                healthCheck.setIcon(problems == 0 ? R.drawable.ic_check : R.drawable.ic_warning);
            }
        }

        private void showLearningTime() {
            Preference pref = findPreference("learning_time");
            if (pref == null) return;
            int minute = Reminders.learningMinute(requireContext());
            Calendar time = Calendar.getInstance();
            // The stored value is minutes since midnight. For example, 1290 is 21:30.
            time.set(Calendar.HOUR_OF_DAY, minute / 60);
            time.set(Calendar.MINUTE, minute % 60);
            pref.setSummary(AlarmText.timeWithAmPm(requireContext(), time.getTimeInMillis()));
        }

        private void pickLearningTime() {
            int minute = Reminders.learningMinute(requireContext());
            MaterialTimePicker picker = new MaterialTimePicker.Builder()
                    .setTimeFormat(DateFormat.is24HourFormat(requireContext())
                            ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                    .setHour(minute / 60)
                    .setMinute(minute % 60)
                    .setTitleText(R.string.pref_learning_time_title)
                    .build();
            picker.addOnPositiveButtonClickListener(v -> {
                MyPreferenceManager.save(requireContext(), "learning_time",
                        Integer.toString(picker.getHour() * 60 + picker.getMinute()));
                showLearningTime();
            });
            picker.show(getParentFragmentManager(), "learning_time");
        }

        /** Offer Rav Ovadia's zmanim, writing nothing unless they agree */
        private void offerRavOvadiaZmanim() {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.sephardi_zmanim_title)
                    .setMessage(R.string.sephardi_zmanim_body)
                    .setPositiveButton(R.string.sephardi_zmanim_use, (dialog, which) -> {
                        setList("shita_alos", "zmn:72");
                        setList("shita_tzeis", "zmn:13.5");
                        //Only a Shabbos end of 72 minutes is moved along with them
                        if ("min:72".equals(MyPreferenceManager.loadString(requireContext(), "shita_shabbos_end", "same"))) {
                            // Only an exact stored "min:72" moves. Any other Shabbos end,
                            // including the default "same", is left alone.
                            setList("shita_shabbos_end", "zmn:72");
                        }
                    })
                    .setNegativeButton(R.string.sephardi_zmanim_keep, null)
                    .show();
        }

        /** Offer the Israeli zmanim, writing nothing unless they agree */
        private void offerIsraeliZmanim() {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.israeli_zmanim_title)
                    .setMessage(R.string.israeli_zmanim_body)
                    .setPositiveButton(R.string.sephardi_zmanim_use, (dialog, which) -> {
                        setList("shita_alos", "deg:16.1");
                        setList("shita_tzeis", "deg:6.45");
                    })
                    .setNegativeButton(R.string.sephardi_zmanim_keep, null)
                    .show();
        }

        /** One dialog for the Chabad zmanim and learning, each part ticked when not yet in use */
        private void offerChabadPack() {
            Context context = requireContext();
            //A tick marks a proposed change, so a part already in use starts unticked
            boolean[] ticked = new boolean[] {
                    !ChabadPack.usesAlterRebbeZmanim(context),
                    !ChabadPack.hasLearning(context),
            };
            new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.chabad_pack_title)
                    .setMultiChoiceItems(new CharSequence[] {
                            getString(R.string.chabad_pack_zmanim),
                            getString(R.string.chabad_pack_learning),
                    }, ticked, (dialog, which, checked) -> ticked[which] = checked)
                    .setPositiveButton(R.string.chabad_pack_use, (dialog, which) -> {
                        if (ticked[0]) {
                            setList("shita_alos", "deg:16.9");
                            setList("shita_tzeis", "deg:6");
                            setList("shita_day", "amiti");
                        }
                        if (ticked[1]) {
                            ChabadPack.addLearning(context);
                            //The checklist on screen was read before the learning was added, so refresh it
                            androidx.preference.MultiSelectListPreference learning =
                                    findPreference("daily_learning");
                            if (learning != null) {
                                // The learning was written to shared preferences directly. The
                                // checklist is reloaded from there, keeping its current values if
                                // nothing is stored.
                                learning.setValues(PreferenceManager.getDefaultSharedPreferences(context)
                                        .getStringSet("daily_learning", learning.getValues()));
                            }
                        }
                    })
                    .setNegativeButton(R.string.chabad_pack_not_now, null)
                    .show();
        }

        /** Offer the Rebbes' yahrzeits and a Tikkun Chatzos alarm, whichever is not yet on */
        private void offerChassidishPack() {
            Context context = requireContext();
            boolean yahrzeits = ChassidishPack.showsYahrzeits(context);
            boolean tikkun = ChassidishPack.hasTikkunChatzosAlarm(context);
            // Both already in use: there is nothing to offer, so no dialog.
            if (yahrzeits && tikkun) return;
            //Only the items still missing are listed, all ticked
            List<CharSequence> offered = new ArrayList<>();
            if (!yahrzeits) offered.add(getString(R.string.chassidish_pack_yahrzeits));
            if (!tikkun) offered.add(getString(R.string.chassidish_pack_tikkun_chatzos));
            boolean[] ticked = new boolean[offered.size()];
            java.util.Arrays.fill(ticked, true);
            new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.chassidish_pack_title)
                    .setMultiChoiceItems(offered.toArray(new CharSequence[0]), ticked,
                            (dialog, which, checked) -> ticked[which] = checked)
                    .setPositiveButton(R.string.chabad_pack_use, (dialog, which) -> {
                        // i walks only the rows actually listed. If yahrzeits are already shown,
                        // the Tikkun Chatzos row is index 0. If both are missing, yahrzeits are 0
                        // and Tikkun Chatzos is 1. i moves on whether or not the yahrzeits row was
                        // ticked.
                        int i = 0;
                        if (!yahrzeits) {
                            if (ticked[i++]) {
                                androidx.preference.SwitchPreferenceCompat rebbes =
                                        findPreference(
                                                "rebbe_yahrzeits");
                                // Going through the switch updates the visible row and its
                                // listeners. Saving directly covers pages where the switch is not
                                // shown.
                                if (rebbes != null) rebbes.setChecked(true);
                                else MyPreferenceManager.save(context, "rebbe_yahrzeits", true);
                            }
                        }
                        if (!tikkun && ticked[i]) {
                            ChassidishPack.addTikkunChatzosAlarm(context);
                            Toast.makeText(context, R.string.chassidish_tikkun_chatzos_added,
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.chabad_pack_not_now, null)
                    .show();
        }

        /**
         * Show what a change would do before saving it, and save it only once confirmed
         *
         * @param apply run after the value is saved, or null
         * @return false to keep the value unsaved until the dialog confirms
         */
        private boolean previewChange(ListPreference pref, Object newValue, Runnable apply) {
            String value = String.valueOf(newValue);
            // Choosing the current value again saves without a dialog.
            if (value.equals(pref.getValue())) return true;
            Context context = requireContext();
            int i = pref.findIndexOfValue(value);
            // A value with no matching label is shown raw.
            CharSequence now = i >= 0 ? pref.getEntries()[i] : value;
            new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.change_preview_title, pref.getTitle()))
                    .setMessage(getString(R.string.change_preview_to, now) + "\n\n"
                            + ChangeEffect.ofSaving(context, pref.getKey(), value).describe(context))
                    .setPositiveButton(R.string.change_preview_apply, (d, w) -> {
                        // setValue does not call the change listener, so saving here does not open
                        // a second preview for the same change.
                        pref.setValue(value);
                        if (apply != null) apply.run();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Returning false stops the list from saving now. The value is written only by the
            // positive button above, and cancel leaves the old one in place.
            return false;
        }

        /** Reload settings if changed externally that do not need restarting */
        void reloadValues() {
            Context context = requireContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            for (String key : new String[] {
                    "shita_alos", "shita_tzeis", "shita_day",
                    "shita_candles", "shita_shabbos_end", "yom_tov_days"
            }) {
                ListPreference picker = findPreference(key);
                String saved = prefs.getString(key, null);
                if (picker != null && saved != null && !saved.equals(picker.getValue())) picker.setValue(saved);
            }
            androidx.preference.SwitchPreferenceCompat skip =
                    findPreference("skip_holy_days");
            // A missing stored value shows as on, the same default used elsewhere here.
            if (skip != null) skip.setChecked(prefs.getBoolean("skip_holy_days", true));
            showLocation();
            showPageSummaries();
        }

        /** Set a list-valued pref whether or not the fragment can reach it right now */
        private void setList(String key, String value) {
            ListPreference picker = findPreference(key);
            // Going through the picker updates the visible row. A key not on this page is written
            // directly.
            if (picker != null) picker.setValue(value);
            else MyPreferenceManager.save(requireContext(), key, value);
        }

        /** Both waits on the face of Settings, without opening either picker */
        private void showMeatWaits() {
            Preference meat = findPreference("meat_wait");
            Preference cheese = findPreference("cheese_wait");
            if (meat == null || cheese == null) return;
            int minutes = MeatTimer.waitMinutes(requireContext(), MeatTimer.Kind.MEAT);
            // A meat wait of 0 or less reads as not chosen. The cheese wait always shows its text.
            meat.setSummary(getString(R.string.pref_meat_wait_summary, minutes > 0
                    ? MeatTimer.waitText(requireContext(), minutes) : getString(R.string.meat_wait_not_chosen)));
            cheese.setSummary(getString(R.string.pref_cheese_wait_summary, MeatTimer.waitText(requireContext(),
                    MeatTimer.waitMinutes(requireContext(), MeatTimer.Kind.CHEESE))));
        }

        /** Word the reviewer row by whether reviewer mode is unlocked, with the progress made */
        private void updateReviewer() {
            //Always open: anyone may propose a wording, reviewer or not
            Preference suggest = findPreference("suggest_wording");
            if (suggest != null) suggest.setOnPreferenceClickListener(p -> {
                Wording.fromSettings(requireContext());
                return true;
            });

            Preference pref = findPreference("reviewer_mode");
            if (pref == null) return;
            // A reviewer id stored without a current reviewer is cleared by locking.
            if (Reviewer.current(requireContext()) == null) {
                //A stored id with no current reviewer is cleared
                if (MyPreferenceManager.loadString(requireContext(), "reviewer_id", null) != null) {
                    Reviewer.lock(requireContext());
                }
                pref.setSummary(R.string.pref_review_summary_off);
            } else {
                pref.setSummary(getString(R.string.pref_review_summary_on,
                        Reviewer.current(requireContext()).name,
                        Reviewer.reviewedCount(requireContext()), ReviewItems.all().size()));
            }
        }

        /** Ask for the reviewer code; the dialog stays open on a wrong one */
        private void askReviewerCode() {
            android.view.View pad = getLayoutInflater().inflate(R.layout.dialog_review_code, null);
            com.google.android.material.textfield.TextInputEditText code =
                    pad.findViewById(R.id.review_code);
            AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.review_title)
                    .setMessage(R.string.review_code_body)
                    .setView(pad)
                    .setPositiveButton(R.string.review_code_unlock, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // The click handler is replaced after show() because getButton is null before that,
            // and the default handler would dismiss the dialog even on a wrong code.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (Reviewer.unlock(requireContext(),
                        code.getText() == null ? "" : code.getText().toString()) == null) {
                    ((com.google.android.material.textfield.TextInputLayout)
                            pad.findViewById(R.id.review_code_layout)).setError(getString(R.string.review_code_wrong));
                    return;
                }
                dialog.dismiss();
                updateReviewer();
                startActivity(ReviewerActivity.intent(requireContext()));
            });
        }

        private void setFollow(boolean on) {
            androidx.preference.SwitchPreferenceCompat follow = findPreference("follow_location");
            if (follow == null) return;
            follow.setChecked(on);
        }

        /** The background location grant came back: turn following on, or say it was denied */
        private final ActivityResultLauncher<String> backgroundPermission =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                    // The grant can arrive after the page has been detached, when there is no
                    // context for the toast.
                    if (granted) setFollow(true);
                    else if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.follow_denied, Toast.LENGTH_LONG).show();
                    }
                });

        private final ActivityResultLauncher<String[]> foregroundPermission =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    //Background location can only be asked for once foreground location is granted
                    if (getContext() != null && LocationPicker.hasLocationPermission(getContext())) askBackground();
                });

        /** Asks for background if we don't have it already */
        private void askBackground() {
            if (LocationFollower.hasBackgroundPermission(requireContext())) {
                setFollow(true);
                return;
            }
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.follow_rationale_title)
                    .setIcon(R.drawable.ic_my_location)
                    .setMessage(R.string.follow_rationale_body)
                    .setPositiveButton(R.string.follow_rationale_continue,
                            (dialog, which) -> backgroundPermission.launch(
                                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            wrapTitles(getPreferenceScreen());
            // Run after inflation so the list's entries are loaded. A stored value outside them
            // would otherwise show no entry.
            normalizeListPreference(this, "language", "english"); //stored value must be one of the list's values
            normalizeListPreference(this, "transliteration", "off");

            hideUnused(requireContext(), getPreferenceScreen());

            Preference searchEntry = findPreference("settings_search");
            if (searchEntry != null) searchEntry.setOnPreferenceClickListener(pref -> {
                ((SettingsActivity) requireActivity()).openSearch();
                return true;
            });

            for (String key : new String[] {"yom_tov_days", "israeli_days"}) {
                ListPreference daysPicker = findPreference(key);
                if (daysPicker != null) daysPicker.setOnPreferenceChangeListener((pref, newValue) -> {
                    Runnable apply = () -> {
                        Context context = requireContext();
                        if (IsraeliPack.shouldOffer(pref.getKey(), String.valueOf(newValue),
                                IsraeliPack.usesIsraeliZmanim(context),
                                MyPreferenceManager.loadBoolean(context, "israeli_zmanim_offered", false))) {
                            MyPreferenceManager.save(context, "israeli_zmanim_offered", true);
                            offerIsraeliZmanim();
                        }
                    };
                    //Only a change that moves alarms is previewed first
                    if (ChangeEffect.movesAlarms(pref.getKey())) {
                        // Only a change that moves alarms is held for the preview. The Israeli
                        // offer then runs only after confirmation.
                        return previewChange((ListPreference) pref, newValue, apply);
                    }
                    // Other day settings save at once, after the offer check.
                    apply.run();
                    return true;
                });
            }

            for (String key : new String[] {
                    "shita_alos", "shita_tzeis", "shita_day",
                    "shita_candles", "shita_shabbos_end"
            }) { //The method pickers move every alarm, so each change is previewed
                ListPreference methodPicker = findPreference(key);
                if (methodPicker == null) continue;
                // Every method picker is previewed. Nothing needs to run after saving.
                methodPicker.setOnPreferenceChangeListener((pref, newValue) -> previewChange((ListPreference) pref, newValue, null));
            }

            ListPreference mnhgPref = findPreference("minhag");
            if (mnhgPref != null) {
                // This listener runs before the new value is persisted, so Minhag.community still
                // reads the previous community here. The packs compare old against new. At most
                // one offer is made, in this order, and the change itself always saves.
                mnhgPref.setOnPreferenceChangeListener((pref, newValue) -> {
                    //At most one offer, in this order
                    if (SephardiPack.shouldOffer(Minhag.community(requireContext()),
                            String.valueOf(newValue), SephardiPack.usesRavOvadiaZmanim(requireContext()))) {
                        offerRavOvadiaZmanim();
                    } else if (ChabadPack.shouldOffer(Minhag.community(requireContext()),
                            String.valueOf(newValue), ChabadPack.usesAlterRebbeZmanim(requireContext())
                            && ChabadPack.hasLearning(requireContext()))) {
                        offerChabadPack();
                    } else if (ChassidishPack.shouldOffer(Minhag.community(requireContext()),
                            String.valueOf(newValue))) {
                        offerChassidishPack();
                    }
                    return true; //Lets the setting save
                });
            }

            Preference pickSound = findPreference("shabbos_sound");
            if (pickSound != null) {
                pickSound.setOnPreferenceClickListener(pref -> {
                    chooseShabbosSound();
                    return true;
                });
                showShabbosSound();
            }

            //Turning it on without access sends the person to the settings screen where it is granted
            androidx.preference.SwitchPreferenceCompat dnd =
                    findPreference("shabbos_dnd");
            if (dnd != null) {
                dnd.setOnPreferenceChangeListener((pref, newValue) -> {
                    // Returning false leaves the switch off. It is checked in onResume once the
                    // person comes back with access granted.
                    if (Boolean.TRUE.equals(newValue) && !ShabbosDnd.hasAccess(requireContext())) {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.dnd_access_title)
                                .setIcon(R.drawable.ic_do_not_disturb)
                                .setMessage(R.string.dnd_access_body)
                                .setPositiveButton(R.string.follow_rationale_continue, (d, w) -> {
                                    awaitingDndAccess = true;
                                    startActivity(new Intent(
                                            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        return false; //Switched on in onResume once access is granted
                    }
                    return true;
                });
            }

            Preference meat = findPreference("meat_wait");
            if (meat != null) meat.setOnPreferenceClickListener(pref -> {
                MeatTimer.choose(requireContext(), MeatTimer.Kind.MEAT, this::showMeatWaits);
                return true;
            });
            Preference cheese = findPreference("cheese_wait");
            if (cheese != null) cheese.setOnPreferenceClickListener(pref -> {
                MeatTimer.choose(requireContext(), MeatTimer.Kind.CHEESE, this::showMeatWaits);
                return true;
            });
            showMeatWaits();

            Preference learningTime = findPreference("learning_time");
            if (learningTime != null) learningTime.setOnPreferenceClickListener(pref -> {
                pickLearningTime();
                return true;
            });
            showLearningTime();

            Preference askHelp = findPreference("community_request");
            if (askHelp != null) askHelp.setOnPreferenceClickListener(pref -> {
                CommunityRequest.ask(requireContext(), "Settings");
                return true;
            });

            //Runs the setup screens again
            Preference runSetup = findPreference("run_setup");
            if (runSetup != null) runSetup.setOnPreferenceClickListener(pref -> {
                startActivity(OnboardingActivity.intent(requireContext()));
                return true;
            });

            Preference health = findPreference("alarm_check");
            if (health != null) health.setOnPreferenceClickListener(pref -> {
                startActivity(AlarmHealthActivity.intent(requireContext()));
                return true;
            });

            Preference luach = findPreference("luach_match");
            if (luach != null) luach.setOnPreferenceClickListener(pref -> {
                startActivity(LuachMatchActivity.intent(requireContext()));
                return true;
            });

            Preference workCalendar = findPreference("work_calendar");
            if (workCalendar != null) workCalendar.setOnPreferenceClickListener(pref -> {
                startActivity(WorkCalendarActivity.intent(requireContext()));
                return true;
            });

            Preference history = findPreference("alarm_history");
            if (history != null) history.setOnPreferenceClickListener(pref -> {
                startActivity(AlarmHistoryActivity.intent(requireContext()));
                return true;
            });

            Preference helpPage = findPreference("help");
            if (helpPage != null) helpPage.setOnPreferenceClickListener(pref -> {
                startActivity(HelpActivity.intent(requireContext()));
                return true;
            });

            Preference feedback = findPreference("send_feedback");
            if (feedback != null) feedback.setOnPreferenceClickListener(pref -> {
                Feedback.choose(requireContext());
                return true;
            });

            Preference suggest = findPreference("suggest_wording");
            if (suggest != null) suggest.setOnPreferenceClickListener(pref -> {
                Wording.fromSettings(requireContext());
                return true;
            });

            Preference reviewerMode = findPreference("reviewer_mode");
            if (reviewerMode != null) reviewerMode.setOnPreferenceClickListener(pref -> {
                //Unlocked reviewers go straight in, everyone else is asked for the code
                if (Reviewer.current(requireContext()) != null) {
                    startActivity(ReviewerActivity.intent(requireContext()));
                } else {
                    askReviewerCode();
                }
                return true;
            });

            Preference labsPreference = findPreference("labs");
            if (labsPreference != null) labsPreference.setOnPreferenceClickListener(pref -> {
                startActivity(LabsActivity.intent(requireContext()));
                return true;
            });

            Preference whatsNew = findPreference("whats_new");
            if (whatsNew != null) whatsNew.setOnPreferenceClickListener(pref -> {
                WhatsNew.showAll(requireContext());
                return true;
            });

            //No shared-prefs value exists for the version, so the summary is set manually
            Preference versionPreference
                    = findPreference("about_version");
            if (versionPreference != null)
                versionPreference.setSummary(getString(R.string.pref_version, BuildConfig.VERSION_NAME));

            //Existing sync preference
            Preference syncLocation = findPreference("syncLocation");
            Preference followLocation = findPreference("follow_location");

            Preference location = findPreference("location");
            if (location != null) location.setOnPreferenceClickListener(pref -> {
                SettingsActivity host = (SettingsActivity) requireActivity();
                LocationPicker.show(requireActivity(), host.locationPermission);
                return true;
            });
            showLocation();

            //Turning follow-location on needs background location, asked for here first
            if (syncLocation != null && followLocation != null)
                followLocation.setOnPreferenceChangeListener((pref, newValue) -> {
                    // Switching off, or switching on with background location already granted,
                    // saves at once.
                    if (!Boolean.TRUE.equals(newValue)
                            || LocationFollower.hasBackgroundPermission(requireContext()))
                        return true; //Nothing for us to resolve so let it save

                    //Foreground location has to be granted before asking for background
                    if (LocationPicker.hasLocationPermission(requireContext())) askBackground();
                    else foregroundPermission.launch(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    });
                    // Returning false keeps the switch off. setFollow(true) checks it later, from
                    // the permission callbacks.
                    return false; //Switched on once permission is granted
                });

        }

        /** The "Location" preference wears the label of its current value, not the word "Location". */
        void showLocation() {
            // Called from the activity's preference listener, possibly when this page is not
            // attached.
            if (!isAdded()) return;
            Preference location = findPreference("location");
            if (location != null) location.setSummary(DayZmanim.locationName(requireContext()));
            //Sync and follow only apply when the current location is used
            boolean follows = "use_current".equals(MyPreferenceManager.loadString(
                    requireContext(), "location", ""));
            if (findPreference("syncLocation") != null)
                findPreference("syncLocation").setEnabled(follows);
            if (findPreference("follow_location") != null)
                findPreference("follow_location").setEnabled(follows);
        }

        /** What each page holds, on its own row in the list that takes you there */
        private void showPageSummaries() {
            Context context = requireContext();
            Preference place = findPreference("page_location");
            if (place != null) place.setSummary(
                    getString(R.string.settings_page_location_summary, DayZmanim.locationName(context)));

            Preference tradition = findPreference("page_minhag");
            ListPreference community = findPreference("minhag");
            // getEntry is null when the stored minhag is not one of the list's values, and the
            // summary is then left as it is.
            if (tradition != null && community != null && community.getEntry() != null) {
                tradition.setSummary(getString(R.string.settings_page_minhag_summary, community.getEntry()));
            }

            Preference reminders = findPreference("page_reminders");
            if (reminders != null) {
                int on = 0;
                for (ReminderTypes.Type type : ReminderTypes.ALL) {
                    if (ReminderTypes.isOn(context, type.key)) on++;
                }
                // For example, 3 of 8 reminder types turned on shows 3 and 8.
                reminders.setSummary(getString(R.string.settings_page_reminders_summary, on, ReminderTypes.ALL.length));
            }

            //The alarms page carries a warning icon when something is amiss
            Preference alarms = findPreference("page_alarms");
            if (alarms != null) {
                int problems = AlarmHealth.problems(context).size();
                alarms.setSummary(problems == 0 ? getString(R.string.settings_page_alarms_summary)
                        : getResources().getQuantityString(R.plurals.health_pref_problems, problems, problems));
                alarms.setIcon(problems == 0 ? R.drawable.ic_alarm : R.drawable.ic_warning);
            }
        }

        /** Let every preference title wrap instead of being cut to a single line, in all nested groups */
        private static void wrapTitles(androidx.preference.PreferenceGroup group) {
            // This recurses into every nested group, so titles on subpages wrap too.
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference pref = group.getPreference(i);
                pref.setSingleLineTitle(false);
                if (pref instanceof androidx.preference.PreferenceGroup) {
                    wrapTitles((androidx.preference.PreferenceGroup) pref);
                }
            }
        }

        /** Hide the settings that do nothing on this device or in this language */
        static void hideUnused(Context context, androidx.preference.PreferenceGroup screen) {
            Set<String> hide = hiddenKeys(context);
            for (String key : new String[] {"language",
                    "transliteration", "shabbos_dnd",
                    "dynamic_color"}) {
                Preference pref = screen.findPreference(key);
                // Listed keys not in the hidden set are made visible again, so visibility always
                // follows the current device and language.
                if (pref != null) pref.setVisible(!hide.contains(key));
            }
        }

        /** Settings that never change anything here */
        static Set<String> hiddenKeys(Context context) {
            Set<String> hide = new HashSet<>();
            if (AppLocale.isHebrew(context)) {
                hide.add("language");
                hide.add("transliteration");
            }
            // The notification-policy access that Shabbos DND relies on only exists from Android
            // M.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                hide.add("shabbos_dnd");
            }
            if (!DynamicColors.isDynamicColorAvailable()) {
                hide.add("dynamic_color");
            }
            return hide;
        }

        /** A page rooted at the given screen key, optionally flashing one preference */
        static SettingsFragment newInstance(String rootKey, String highlight) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            // A null root key gives the root screen, and a null highlight flashes nothing.
            args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
            args.putString(ARG_HIGHLIGHT, highlight);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            //Not on recreation: the highlight happens once, not on every rotation
            String key = getArguments() == null ? null : getArguments().getString(ARG_HIGHLIGHT);
            // savedInstanceState is null only on the first view creation, so a rotation does not
            // flash the row again.
            if (key != null && savedInstanceState == null) highlight(key);
        }

        /** Scroll a preference into view and give it a flash */
        void highlight(String key) {
            // Nothing happens when the key is not on this page or the list is not built yet.
            if (findPreference(key) == null || getListView() == null) return;
            scrollToPreference(key);
            androidx.recyclerview.widget.RecyclerView list = getListView();
            // The delay lets the scroll settle before the row's view holder is looked up. A key
            // with no adapter position finds no row, and nothing flashes.
            list.postDelayed(() -> {
                if (!isAdded() || !(list.getAdapter() instanceof
                        androidx.preference.PreferenceGroup.PreferencePositionCallback)) return;
                int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback)
                        list.getAdapter()).getPreferenceAdapterPosition(key);
                androidx.recyclerview.widget.RecyclerView.ViewHolder row =
                        list.findViewHolderForAdapterPosition(position);
                if (row != null) flash(row.itemView);
            }, 350); //Let the scroll finish first
        }

        /** Pulse the row in the theme's primary container colour */
        private void flash(android.view.View row) {
            int color = com.google.android.material.color.MaterialColors.getColor(row,
                    com.google.android.material.R.attr.colorPrimaryContainer);
            android.graphics.drawable.ColorDrawable wash = new android.graphics.drawable.ColorDrawable(color);
            // Bounds are fixed at the row's size now, since an overlay drawable is not sized by
            // its view.
            wash.setBounds(0, 0, row.getWidth(), row.getHeight());
            wash.setAlpha(0);
            //Over the row, not behind it
            row.getOverlay().add(wash);
            // Alpha runs 0 → 200 → 60 → 200 → 0 out of 255 over 1600 ms. That is two pulses, each
            // step taking 400 ms.
            android.animation.ValueAnimator pulse = android.animation.ValueAnimator.ofInt(0, 200, 60, 200, 0);
            pulse.setDuration(1600);
            pulse.addUpdateListener(animation -> {
                wash.setAlpha((int) animation.getAnimatedValue());
                row.invalidate();
            });
            pulse.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // The wash is removed at the end so the row does not keep an invisible
                    // drawable in its overlay.
                    row.getOverlay().remove(wash);
                }
            });
            pulse.start();
        }
    }

    /**
     * Search results: one row per matching setting, with a crumb saying where it lives.
     * Choosing a row opens the page it is on and flashes it there
     */
    public static class SearchFragment extends PreferenceFragmentCompat {

        private List<SettingsSearch.Entry> index;
        private String query = "";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            //An empty screen of our own: this fragment must never inflate the real settings file
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
            //Show results for whatever query is already in the search view. A page restored
            //before the activity has made its search view gets the query once onCreate restores it
            SearchView searchView = ((SettingsActivity) requireActivity()).searchView;
            show(searchView == null ? "" : searchView.getQuery().toString());
        }

        @Override
        public void onResume() {
            super.onResume();
            ((SettingsActivity) requireActivity()).showTitle(null);
        }

        /** Stack one row per match: breadcrumb under the title, so two identically-titled hits stay apart */
        void show(String newQuery) {
            query = newQuery == null ? "" : newQuery;
            PreferenceScreen screen = getPreferenceScreen();
            // show can be called from the query listener before onCreatePreferences has made the
            // screen.
            if (screen == null) return; //Not created yet - onCreatePreferences shows it
            // The index is built once per page instance and reused for every keystroke.
            if (index == null) index = SettingsSearch.build(requireActivity());
            // Rows are rebuilt from scratch for each query, so stale hits never linger.
            screen.removeAll();

            // A blank or whitespace-only query shows an empty page, not every setting.
            if (query.trim().isEmpty()) return; //Empty until there is something to look for

            List<SettingsSearch.Entry> hits = SettingsSearch.find(index, query);

            if (hits.isEmpty()) {
                Preference none = new Preference(requireContext());
                none.setTitle(getString(R.string.settings_search_none, query.trim()));
                none.setSelectable(false);
                none.setIconSpaceReserved(false);
                // Result rows are never written to shared preferences.
                none.setPersistent(false);
                screen.addPreference(none);
                return;
            }

            for (SettingsSearch.Entry hit : hits) {
                Preference row = new Preference(requireContext());
                row.setPersistent(false);
                row.setTitle(hit.title);
                row.setSummary(hit.crumb);
                row.setIcon(hit.icon);
                row.setSingleLineTitle(false);
                // Each row captures its own hit, so the click opens the entry it shows.
                row.setOnPreferenceClickListener(pref -> {
                    ((SettingsActivity) requireActivity()).openResult(hit);
                    return true;
                });
                screen.addPreference(row);
            }
        }
    }

}
