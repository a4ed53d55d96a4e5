/*
 * Runs a six-step first-run wizard whose answers live in the activity's fields until the last
 * step's button writes them to preferences. onCreate fills the fields either from the saved
 * instance state or from the current preferences. It then wires the skip, back and next buttons
 * and registers a receiver for in-app location-change broadcasts. onResume and every step change
 * call show(), which clears the content area and rebuilds the current step's views from the
 * fields, so the radio buttons and switches only ever update fields. save() writes the preference
 * keys, adds pack items, reschedules alarms, broadcasts a location change within the package and
 * refreshes widgets; Skip, or Back on the first step, marks onboarding done without saving.
 */
package com.pelvemex.sunsettimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-run setup: location, community, Yom Tov days, zmanim, the wait after meat and the
 * alarm permissions, each on a screen of its own. Finishing writes the answers to the preference
 * keys the rest of the app reads and reschedules the alarms.
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Steps run in numeric order: Next adds one, Back subtracts one, and show() picks the screen
     * by this value. A new step therefore needs a constant here, a case in show(), and STEPS still
     * following the last one.
     */
    private static final int STEP_LOCATION = 0;
    private static final int STEP_COMMUNITY = 1;
    private static final int STEP_YOM_TOV = 2;
    private static final int STEP_ZMANIM = 3;
    private static final int STEP_MEAT = 4;
    private static final int STEP_PERMISSIONS = 5;
    /**
     * Six steps in all; show() sets the progress to step + 1 out of this, so the first screen
     * reads 1 of 6 and the last fills the bar.
     */
    private static final int STEPS = STEP_PERMISSIONS + 1;

    // Indexes into ZMANIM_PRESETS.
    private static final int RAV_OVADIA = 3;
    private static final int ALTER_REBBE = 5;
    private static final int ISRAELI = 4;

    /**
     * The Shabbos-end values save() writes for Rabbeinu Tam; isRabbeinuTam counts a stored end as
     * Rabbeinu Tam only on an exact match with one of these two.
     */
    private static final String RABBEINU_TAM = "min:72";
    private static final String RABBEINU_TAM_SEASONAL = "zmn:72";

    /**
     * Bundle keys for onSaveInstanceState and onCreate. Every answer field has one, and a new
     * field needs both a put and a get or it silently resets when the activity is recreated.
     */
    private static final String STATE_STEP = "step";
    private static final String STATE_COMMUNITY = "community";
    private static final String STATE_ISRAELI_DAYS = "israeli_days";
    private static final String STATE_DAYS = "days";
    private static final String STATE_ZMANIM = "zmanim";
    private static final String STATE_RT = "rabbeinu_tam";
    private static final String STATE_DAYS_GUESSED = "days_guessed";
    private static final String STATE_MEAT = "meat_wait";
    private static final String STATE_WHY = "show_why";
    private static final String STATE_TRANSLITERATION = "transliteration";
    private static final String STATE_CHITAS = "chitas";
    private static final String STATE_YAHRZEITS = "rebbe_yahrzeits";
    private static final String STATE_TIKKUN = "tikkun_chatzos";

    /**
     * Parallel to MeatTimer.MEAT_CHOICES by position: showMeat reads MEAT_NOTES[i] for each choice
     * i, so this needs at least as many entries as there are choices. A 0 entry means that choice
     * gets no note, because addChoice skips a zero note.
     */
    private static final int[] MEAT_NOTES = {R.string.onboarding_meat_6_note, 0,
        R.string.onboarding_meat_3_note, R.string.onboarding_meat_1_note};

    /** alos, tzeis, daily start, per {@link #ZMANIM_PRESET_NAMES}. */
    private static final String[][] ZMANIM_PRESETS = {
        {"min:72", "min:50", "sunrise"},
        {"min:90", "min:72", "sunrise"},
        {"deg:16.1", "deg:8.5", "sunrise"},
        {"zmn:72", "zmn:13.5", "sunrise"},
        {"deg:16.1", "deg:6.45", "sunrise"},
        {"deg:16.9", "deg:6", "amiti"},
    };
    /**
     * Entry i names ZMANIM_PRESETS[i]; showZmanim indexes this array by preset number, so both
     * arrays must keep the same order and length.
     */
    private static final int[] ZMANIM_PRESET_NAMES = {R.string.onboarding_zmanim_standard,
        R.string.onboarding_zmanim_stricter, R.string.onboarding_zmanim_degrees,
        R.string.onboarding_zmanim_rav_ovadia, R.string.onboarding_zmanim_israeli,
        R.string.onboarding_zmanim_chabad};

    /**
     * The answers under edit; nothing reaches preferences until save(). zmanim is a preset index,
     * or -1 when the stored settings match no preset. meatWait is in minutes, and is -1 when a
     * restored bundle had no value.
     */
    private int step;
    private String community;
    private String yomTovDays;
    private String israeliDays;
    private int zmanim;
    private boolean rabbeinuTam;
    private boolean daysGuessed;
    private int meatWait;
    private boolean showWhy;
    private boolean transliteration;
    private boolean chitas;
    private boolean yahrzeits;
    private boolean tikkunChatzos;

    /**
     * Both launchers are created at construction because registerForActivityResult must run before
     * the activity starts. This callback ignores the result: granted or not, it refreshes the
     * device location, resyncs the follower and redraws.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                DeviceLocation.refresh(getApplicationContext(), true);
                LocationFollower.sync(getApplicationContext());
                show();
            });

    /**
     * The grant result is ignored because show() rebuilds the permission rows from the live state
     * either way.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> show());

    /** Repairs for the health rows on the permissions step. */
    private final HealthFixer fixer = new HealthFixer(this, notificationPermission,
        locationPermission, this::show);

    /**
     * The only way shown to build an intent for this screen; it carries no extras, since all
     * answers are read from preferences.
     */
    static Intent intent(Context context) {
        return new Intent(context, OnboardingActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate and the content view; padTopAndBottom then
        // insets the root so its top and bottom stay clear of the system bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        SystemBars.padTopAndBottom(findViewById(R.id.onboarding_root));

        // A recreated activity takes the in-progress answers from the bundle rather than from
        // preferences, so unsaved edits survive rotation; a fresh start reads the stored settings
        // instead.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt(STATE_STEP);
            community = savedInstanceState.getString(STATE_COMMUNITY);
            israeliDays = savedInstanceState.getString(STATE_ISRAELI_DAYS);
            yomTovDays = savedInstanceState.getString(STATE_DAYS);
            zmanim = savedInstanceState.getInt(STATE_ZMANIM);
            rabbeinuTam = savedInstanceState.getBoolean(STATE_RT);
            daysGuessed = savedInstanceState.getBoolean(STATE_DAYS_GUESSED);
            // The -1 default counts as no wait, and save() writes the wait only when it is
            // positive.
            meatWait = savedInstanceState.getInt(STATE_MEAT, -1);
            transliteration = savedInstanceState.getBoolean(STATE_TRANSLITERATION);
            chitas = savedInstanceState.getBoolean(STATE_CHITAS);
            yahrzeits = savedInstanceState.getBoolean(STATE_YAHRZEITS);
            tikkunChatzos = savedInstanceState.getBoolean(STATE_TIKKUN);
            showWhy = savedInstanceState.getBoolean(STATE_WHY);
        } else {
            loadCurrentAnswers();
        }

        // Skip saves no answer but still marks onboarding done through close().
        findViewById(R.id.onboarding_skip).setOnClickListener(v -> close());
        findViewById(R.id.onboarding_back).setOnClickListener(v -> back());
        // On the last step Next acts as Done: save() runs first, then close(), which finishes the
        // activity.
        findViewById(R.id.onboarding_next).setOnClickListener(v -> {
            if (step == STEP_PERMISSIONS) {
                save();
                close();
            } else {
                step++;
                show();
            }
        });
        // System back takes the same path as the on-screen back button: one step back, or leaving
        // setup from the first step.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                back();
            }
        });
        // The receiver is not exported, so only broadcasts from within the app arrive; save()
        // itself sends this action with its package set.
        ContextCompat.registerReceiver(this, locationChanged,
            new IntentFilter("LOCATION_CHANGED_UPDATE_ZMANIM"),
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate draws nothing itself, so this first call builds the current step. Later calls
        // rebuild it whenever the user returns, which picks up permission changes made in system
        // settings.
        show();
    }

    /** A new location may change the guessed Yom Tov days and the location step's readout. */
    private final BroadcastReceiver locationChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only a guessed answer follows the location. Once the user picks days, chooseDays
            // clears daysGuessed and later location changes leave the choice alone.
            if (daysGuessed) {
                yomTovDays = guessDays();
            }
            // Only the location step is redrawn here; other steps show the new days the next time
            // show() runs.
            if (step == STEP_LOCATION) {
                show();
            }
        }
    };

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_STEP, step);
        out.putString(STATE_COMMUNITY, community);
        out.putString(STATE_ISRAELI_DAYS, israeliDays);
        out.putString(STATE_DAYS, yomTovDays);
        out.putInt(STATE_ZMANIM, zmanim);
        out.putBoolean(STATE_RT, rabbeinuTam);
        out.putBoolean(STATE_DAYS_GUESSED, daysGuessed);
        out.putInt(STATE_MEAT, meatWait);
        out.putBoolean(STATE_WHY, showWhy);
        out.putBoolean(STATE_TRANSLITERATION, transliteration);
        out.putBoolean(STATE_CHITAS, chitas);
        out.putBoolean(STATE_YAHRZEITS, yahrzeits);
        out.putBoolean(STATE_TIKKUN, tikkunChatzos);
    }

    @Override protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(locationChanged);
        super.onDestroy();
    }

    /** An existing user re-running setup should see what he already set, not the app's defaults. */
    private void loadCurrentAnswers() {
        community = Minhag.community(this);
        israeliDays = IsraeliDays.choice(this);
        String stored = MyPreferenceManager.loadString(this, "yom_tov_days", "");
        // An empty or missing stored value counts as never chosen, so the days are guessed from
        // the location and keep following it. A stored value is normalized before use.
        daysGuessed = stored == null || stored.isEmpty();
        yomTovDays = daysGuessed ? guessDays() : Minhag.normalizeDays(stored);

        String alos = MyPreferenceManager.loadString(this, "shita_alos", ZMANIM_PRESETS[0][0]);
        String tzeis = MyPreferenceManager.loadString(this, "shita_tzeis", ZMANIM_PRESETS[0][1]);
        String day = MyPreferenceManager.loadString(this, "shita_day", "sunrise");
        // A preset is chosen only when all three stored values match its row. If none matches, -1
        // remains, which showZmanim offers as keeping the current settings. Example: alos
        // "zmn:72", tzeis "zmn:13.5" and day "sunrise" give 3; the same values with tzeis "deg:7"
        // give -1.
        zmanim = -1;
        for (int i = 0; i < ZMANIM_PRESETS.length; i++) {
            if (ZMANIM_PRESETS[i][0].equals(alos) && ZMANIM_PRESETS[i][1].equals(tzeis)
                    && ZMANIM_PRESETS[i][2].equals(day)) {
                zmanim = i;
            }
        }

        rabbeinuTam = isRabbeinuTam(MyPreferenceManager.loadString(this, "shita_shabbos_end", "same"));
        meatWait = MeatTimer.waitMinutes(this, MeatTimer.Kind.MEAT);
        showWhy = Explanations.isOn(this);
        // Any stored pronunciation other than "off" counts as on.
        transliteration = !"off".equals(MyPreferenceManager.loadString(this, "transliteration", "off"));
        chitas = ChabadPack.hasLearning(this);
        yahrzeits = ChassidishPack.showsYahrzeits(this);
        // The Tikkun Chatzos switch always starts off.
        tikkunChatzos = false;
    }

    /**
     * True only for an exact match with one of the two Rabbeinu Tam ends; "same" or any other end
     * gives false.
     */
    private static boolean isRabbeinuTam(String shabbosEnd) {
        return RABBEINU_TAM.equals(shabbosEnd) || RABBEINU_TAM_SEASONAL.equals(shabbosEnd);
    }

    /** Israel's days if the current location is in Israel, otherwise the days abroad. */
    private String guessDays() {
        return DeviceLocation.getCurrentLocation(this).isInIsrael()
            ? "israel" : "abroad";
    }

    private void back() {
        // Back on the first step leaves setup the way Skip does, also without saving.
        if (step == 0) {
            close();
        } else {
            step--;
            show();
        }
    }

    private void close() {
        // Skip, Back on the first step and Done all end here, so onboarding is marked complete
        // whether or not save() ran.
        MyPreferenceManager.save(this, "onboarded", true);
        finish();
    }

    /** Writes the answers through the keys the rest of the app already reads. */
    private void save() {
        Context app = getApplicationContext();
        MyPreferenceManager.save(app, "minhag", community);
        MyPreferenceManager.save(app, "yom_tov_days", yomTovDays);
        MyPreferenceManager.save(app, "israeli_days", israeliDays);
        MyPreferenceManager.save(app, "show_why", showWhy);
        // The pack switches only add things; switching one off removes nothing.
        if ("chabad".equals(community) && chitas) { ChabadPack.addLearning(app); }
        // The yahrzeits setting and the Tikkun Chatzos alarm apply only to "sefard". The existence
        // check keeps a second Tikkun Chatzos alarm from being added.
        if ("sefard".equals(community)) {
            MyPreferenceManager.save(app, "rebbe_yahrzeits", yahrzeits);
            if (tikkunChatzos && !ChassidishPack.hasTikkunChatzosAlarm(app)) {
                ChassidishPack.addTikkunChatzosAlarm(app);
            }
        }
        // Turning transliteration on keeps an already chosen pronunciation.
        String pronunciation = MyPreferenceManager.loadString(app, "transliteration", "off");
        // Off always writes "off". On writes "auto" only when the stored value is "off"; any other
        // stored pronunciation is kept as it is.
        if (!transliteration) { MyPreferenceManager.save(app, "transliteration", "off"); }
        else if ("off".equals(pronunciation)) {
            MyPreferenceManager.save(app, "transliteration", "auto");
        }
        // With -1 (keep), none of the three zmanim keys is written, so custom settings stay
        // untouched.
        if (zmanim >= 0) {
            MyPreferenceManager.save(app, "shita_alos", ZMANIM_PRESETS[zmanim][0]);
            MyPreferenceManager.save(app, "shita_tzeis", ZMANIM_PRESETS[zmanim][1]);
            MyPreferenceManager.save(app, "shita_day", ZMANIM_PRESETS[zmanim][2]);
        }
        // A wait that is not positive leaves the stored meat wait unchanged.
        if (meatWait > 0) { MeatTimer.setWait(app, MeatTimer.Kind.MEAT, meatWait); }

        // Rabbeinu Tam is seasonal minutes with Rav Ovadia's preset, or when the kept settings
        // already use them; turning it off only resets an end that was Rabbeinu Tam.
        String holyEnd = MyPreferenceManager.loadString(app, "shita_shabbos_end", "same");
        // Example: preset 3 stores "zmn:72" and preset 0 stores "min:72"; -1 with a stored
        // "zmn:72" keeps "zmn:72". rabbeinuTamText applies the same test for its label, so the two
        // must change together.
        if (rabbeinuTam) {
            String rt = zmanim == RAV_OVADIA || (zmanim < 0 && RABBEINU_TAM_SEASONAL.equals(holyEnd))
                ? RABBEINU_TAM_SEASONAL : RABBEINU_TAM;
            MyPreferenceManager.save(app, "shita_shabbos_end", rt);
        } else if (isRabbeinuTam(holyEnd)) {
            MyPreferenceManager.save(app, "shita_shabbos_end", "same");
        }

        // Runs after all the writes: alarms are rescheduled from the new settings, the broadcast
        // is limited to this package so in-app listeners recompute zmanim, and widgets redraw.
        AlarmStore.rescheduleAll(app);
        Intent intent = new Intent("LOCATION_CHANGED_UPDATE_ZMANIM");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        ZmanimWidget.updateAll(app);
    }

    private void show() {
        LinearProgressIndicator progress = findViewById(R.id.onboarding_progress);
        progress.setMax(STEPS);
        progress.setProgress(step + 1);
        // INVISIBLE rather than GONE keeps the back button's space in the layout on the first
        // step.
        findViewById(R.id.onboarding_back).setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
        ((Button) findViewById(R.id.onboarding_next)).setText(
            step == STEP_PERMISSIONS ? R.string.onboarding_done : R.string.onboarding_next);

        LinearLayout content = findViewById(R.id.onboarding_content);
        // Content is rebuilt from the fields on every call, so no view from a previous step
        // lingers and each step reflects the current answers.
        content.removeAllViews();
        switch (step) {
            case STEP_LOCATION: showLocation(content); break;
            case STEP_COMMUNITY: showCommunity(content); break;
            case STEP_YOM_TOV: showYomTov(content); break;
            case STEP_ZMANIM: showZmanim(content); break;
            case STEP_MEAT: showMeat(content); break;
            // The default branch covers STEP_PERMISSIONS and any step value outside the listed
            // cases.
            default: showPermissions(content); break;
        }
    }

    private void setHeader(int title, int body) {
        ((TextView) findViewById(R.id.onboarding_title)).setText(title);
        ((TextView) findViewById(R.id.onboarding_body)).setText(body);
    }

    private void showLocation(LinearLayout content) {
        setHeader(R.string.onboarding_welcome_title, R.string.onboarding_welcome_body);
        sectionLabel(content, R.string.pref_location_title);
        MaterialButton location = (MaterialButton) getLayoutInflater()
            .inflate(R.layout.view_onboarding_location, content, false);
        location.setText(DayZmanim.locationName(this));
        // The location launcher is handed to LocationPicker; its callback redraws this step, so
        // the button label shows the new location's name.
        location.setOnClickListener(v -> LocationPicker.show(this, locationPermission));
        content.addView(location);
    }

    /** The pack switches show only for the community they belong to. */
    private void showCommunity(LinearLayout content) {
        setHeader(R.string.onboarding_community_title, R.string.onboarding_community_body);
        // The switches are built before the choices so each choice's listener can capture them,
        // but they are added after the group so they sit below it.
        RadioGroup group = radioGroup(content);
        // The fields hold these answers, not the switches' own saved state.
        MaterialSwitch chitasSwitch = (MaterialSwitch) getLayoutInflater()
            .inflate(R.layout.view_onboarding_switch, content, false);
        chitasSwitch.setText(R.string.onboarding_chitas);
        chitasSwitch.setChecked(chitas);
        chitasSwitch.setOnCheckedChangeListener((button, isOn) -> chitas = isOn);

        MaterialSwitch yahrzeitsSwitch = (MaterialSwitch) getLayoutInflater()
            .inflate(R.layout.view_onboarding_switch, content, false);
        yahrzeitsSwitch.setText(R.string.onboarding_rebbe_yahrzeits);
        yahrzeitsSwitch.setChecked(yahrzeits);
        yahrzeitsSwitch.setOnCheckedChangeListener((button, isOn) -> yahrzeits = isOn);

        MaterialSwitch tikkunSwitch = (MaterialSwitch) getLayoutInflater()
            .inflate(R.layout.view_onboarding_switch, content, false);
        tikkunSwitch.setText(R.string.onboarding_tikkun_chatzos);
        tikkunSwitch.setChecked(tikkunChatzos);
        tikkunSwitch.setOnCheckedChangeListener((button, isOn) -> tikkunChatzos = isOn);
        tikkunSwitch.setSaveEnabled(false);
        chitasSwitch.setSaveEnabled(false);
        yahrzeitsSwitch.setSaveEnabled(false);

        // Each choice gets community as its checkId, so the stored community starts checked; a
        // community missing from this list leaves no choice checked.
        addChoice(group, "ashkenaz", R.string.minhag_ashkenaz,
            R.string.onboarding_community_ashkenaz_note, community,
            v -> chooseCommunity("ashkenaz", chitasSwitch, yahrzeitsSwitch, tikkunSwitch));
        addChoice(group, "sefard", R.string.minhag_sefard,
            R.string.onboarding_community_sefard_note, community,
            v -> chooseCommunity("sefard", chitasSwitch, yahrzeitsSwitch, tikkunSwitch));
        addChoice(group, "sephardi", R.string.minhag_sephardi,
            R.string.onboarding_community_sephardi_note, community,
            v -> chooseCommunity("sephardi", chitasSwitch, yahrzeitsSwitch, tikkunSwitch));
        addChoice(group, "edot_hamizrach", R.string.minhag_edot_hamizrach,
            R.string.onboarding_community_edot_note, community,
            v -> chooseCommunity("edot_hamizrach", chitasSwitch, yahrzeitsSwitch, tikkunSwitch));
        addChoice(group, "chabad", R.string.minhag_chabad,
            R.string.onboarding_community_chabad_note, community,
            v -> chooseCommunity("chabad", chitasSwitch, yahrzeitsSwitch, tikkunSwitch));
        content.addView(chitasSwitch);
        content.addView(yahrzeitsSwitch);
        content.addView(tikkunSwitch);

        // Sets the initial switch visibility for the current community; chooseCommunity updates it
        // on each tap without a full redraw.
        showPackSwitches(chitasSwitch, yahrzeitsSwitch, tikkunSwitch);
        // For a community that is not listed.
        MaterialButton missingCustom = (MaterialButton) getLayoutInflater()
            .inflate(R.layout.view_onboarding_link, content, false);
        missingCustom.setText(R.string.community_request_title);
        missingCustom.setOnClickListener(v -> CommunityRequest.ask(this, "Setup"));
        content.addView(missingCustom);

        MaterialSwitch whySwitch = (MaterialSwitch) getLayoutInflater()
            .inflate(R.layout.view_onboarding_switch, content, false);
        whySwitch.setText(R.string.onboarding_show_why);
        whySwitch.setChecked(showWhy);
        whySwitch.setOnCheckedChangeListener((button, isOn) -> showWhy = isOn);
        content.addView(whySwitch);
        note(content, R.string.onboarding_show_why_note);

        // A Hebrew reader has no use for transliteration.
        if (!AppLocale.isHebrew(this)) {
        MaterialSwitch transliterationSwitch = (MaterialSwitch) getLayoutInflater()
            .inflate(R.layout.view_onboarding_switch, content, false);
        transliterationSwitch.setText(R.string.onboarding_transliteration);
        transliterationSwitch.setChecked(transliteration);
        transliterationSwitch.setOnCheckedChangeListener((button, isOn) -> transliteration = isOn);
        content.addView(transliterationSwitch);
        note(content, R.string.onboarding_transliteration_note);
        }
    }

    private void chooseCommunity(String choice,
                                 MaterialSwitch chitasSwitch, MaterialSwitch yahrzeitsSwitch,
                                 MaterialSwitch tikkunSwitch) {
        // Only the field and the switch visibility change; the radio group already shows the tap,
        // so the step is not rebuilt.
        community = choice;
        showPackSwitches(chitasSwitch, yahrzeitsSwitch, tikkunSwitch);
    }

    private void showPackSwitches(MaterialSwitch chitasSwitch, MaterialSwitch yahrzeitsSwitch,
                                  MaterialSwitch tikkunSwitch) {
        boolean chabad = "chabad".equals(community);
        boolean chassidish = "sefard".equals(community);
        // "chabad" shows the Chitas switch; "sefard" shows the yahrzeits switch and, when no alarm
        // exists yet, the Tikkun Chatzos switch; any other community shows none of them. A hidden
        // switch keeps its field value, and save() ignores that value outside its community.
        chitasSwitch.setVisibility(chabad ? View.VISIBLE : View.GONE);
        yahrzeitsSwitch.setVisibility(chassidish ? View.VISIBLE : View.GONE);
        // An existing Tikkun Chatzos alarm hides its switch.
        tikkunSwitch.setVisibility(chassidish && !ChassidishPack.hasTikkunChatzosAlarm(this)
            ? View.VISIBLE : View.GONE);
    }

    private void showYomTov(LinearLayout content) {
        setHeader(R.string.onboarding_yom_tov_title, R.string.onboarding_yom_tov_body);
        RadioGroup group = radioGroup(content);
        addChoice(group, "israel", R.string.yom_tov_days_israel,
            R.string.onboarding_yom_tov_israel_note, yomTovDays,
            v -> chooseDays("israel"));
        addChoice(group, "abroad", R.string.yom_tov_days_abroad,
            R.string.onboarding_yom_tov_abroad_note, yomTovDays,
            v -> chooseDays("abroad"));
        // "auto" is stored as is; livesInIsrael resolves it from the location when the zmanim step
        // is ordered.
        addChoice(group, "auto", R.string.yom_tov_days_auto,
            R.string.onboarding_yom_tov_auto_note, yomTovDays,
            v -> chooseDays("auto"));

        sectionLabel(content, R.string.pref_israeli_days_title);
        // sectionLabel appends the label, so the last child is that label. Its top margin is
        // widened here to set this section apart from the Yom Tov choices.
        View israeliLabel = content.getChildAt(content.getChildCount() - 1);
        ((ViewGroup.MarginLayoutParams) israeliLabel.getLayoutParams()).topMargin =
            getResources().getDimensionPixelSize(R.dimen.space_xl);
        RadioGroup israeliGroup = radioGroup(content);
        String[] values = getResources().getStringArray(R.array.israeli_days_values);
        String[] labels = getResources().getStringArray(R.array.israeli_days_entries);
        // values and labels are parallel resource arrays read by the same index; a value without a
        // case below gets no note.
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            int note = 0;
            if ("bracha".equals(value)) { note = R.string.onboarding_israeli_days_bracha_note; }
            else if ("usual".equals(value)) { note = R.string.onboarding_israeli_days_usual_note; }
            else if ("hidden".equals(value)) { note = R.string.onboarding_israeli_days_hidden_note; }
            // value is declared inside the loop, so each listener stores its own option.
            addChoice(israeliGroup, value, labels[i], note, israeliDays, v -> israeliDays = value);
        }
    }

    private void chooseDays(String choice) {
        // An explicit choice ends guessing, so later location broadcasts no longer overwrite it.
        yomTovDays = choice;
        daysGuessed = false;
    }

    private void showZmanim(LinearLayout content) {
        setHeader(R.string.onboarding_zmanim_title, R.string.onboarding_zmanim_body);
        RadioGroup group = radioGroup(content);
        // Preset choices use their index as their value, so the stored index (or "-1") is the one
        // that starts checked.
        String checkId = String.valueOf(zmanim);
        MaterialSwitch rabbeinuTamSwitch = (MaterialSwitch) getLayoutInflater()
            .inflate(R.layout.view_onboarding_switch, content, false);

        // Every preset is offered; those that fit the community and place come first.
        boolean sephardi = Minhag.isSephardi(community);
        // Example: for community "chabad" with Yom Tov days "israel", the order is 5, 4, then 0,
        // 1, 2, 3. The contains check skips presets already placed.
        List<Integer> options = new ArrayList<>();
        if (sephardi) { options.add(RAV_OVADIA); }
        if ("chabad".equals(community)) { options.add(ALTER_REBBE); }
        if (livesInIsrael()) { options.add(ISRAELI); }
        for (int i = 0; i < ZMANIM_PRESETS.length; i++) {
            if (!options.contains(i)) { options.add(i); }
        }

        for (int preset : options) {
            int note = 0;
            if (preset == ISRAELI) { note = R.string.onboarding_zmanim_israeli_note; }
            else if (preset == ALTER_REBBE) { note = R.string.onboarding_zmanim_chabad_note; }
            else if (preset == RAV_OVADIA) {
                note = sephardi ? R.string.onboarding_zmanim_rav_ovadia_note_sephardi
                    : R.string.onboarding_zmanim_rav_ovadia_note;
            }
            addChoice(group, String.valueOf(preset), ZMANIM_PRESET_NAMES[preset], note, checkId,
                v -> {
                    zmanim = preset;
                    // The label is refreshed because whether Rabbeinu Tam is shown as seasonal
                    // depends on the chosen preset.
                    rabbeinuTamSwitch.setText(rabbeinuTamText());
                });
        }
        // Offered only when the current settings match no preset.
        if (zmanim < 0) {
            // Its value "-1" equals checkId whenever no preset matched, so this option starts
            // checked.
            addChoice(group, "-1", R.string.onboarding_zmanim_keep,
                                  R.string.onboarding_zmanim_keep_note, checkId, v -> {
                zmanim = -1;
                rabbeinuTamSwitch.setText(rabbeinuTamText());
            });
        }

        rabbeinuTamSwitch.setText(rabbeinuTamText());
        rabbeinuTamSwitch.setChecked(rabbeinuTam);
        // The listener is attached after setChecked, so setting the initial state does not go
        // through it.
        rabbeinuTamSwitch.setOnCheckedChangeListener((button, isOn) -> rabbeinuTam = isOn);
        content.addView(rabbeinuTamSwitch);
        note(content, R.string.onboarding_zmanim_more);
    }

    private boolean livesInIsrael() {
        // "auto" is resolved from the current location; "abroad", or any other value, counts as
        // not in Israel.
        if ("auto".equals(yomTovDays)) {
            return DeviceLocation.getCurrentLocation(this).isInIsrael();
        }
        return "israel".equals(yomTovDays);
    }

    /** Names Rabbeinu Tam in seasonal minutes when {@link #save} would store it that way. */
    private int rabbeinuTamText() {
        // Mirrors the condition in save(): preset 3, or kept settings whose stored Shabbos end is
        // already "zmn:72".
        boolean seasonal = zmanim == RAV_OVADIA || (zmanim < 0
            && RABBEINU_TAM_SEASONAL.equals(MyPreferenceManager.loadString(this,
            "shita_shabbos_end", "same")));
        return seasonal ? R.string.onboarding_zmanim_rabbeinu_tam_seasonal
            : R.string.onboarding_zmanim_rabbeinu_tam;
    }

    private void showMeat(LinearLayout content) {
        setHeader(R.string.onboarding_meat_title, R.string.onboarding_meat_body);
        RadioGroup group = radioGroup(content);
        // Choices use minutes as their value, so the stored wait starts checked; -1 matches no
        // choice.
        String checkId = String.valueOf(meatWait);
        for (int i = 0; i < MeatTimer.MEAT_CHOICES.length; i++) {
            int minutes = MeatTimer.MEAT_CHOICES[i];
            addChoice(group, String.valueOf(minutes), MeatTimer.waitText(this, minutes),
                MEAT_NOTES[i], checkId, v -> meatWait = minutes);
        }
        // A custom wait that is none of the choices can be kept.
        if (meatWait > 0 && MeatTimer.indexOf(MeatTimer.MEAT_CHOICES, meatWait) < 0) {
            addChoice(group, checkId, getString(R.string.onboarding_meat_keep,
                MeatTimer.waitText(this, meatWait)),
                0, checkId, v -> { /* re-choosing the current wait changes nothing */ });
        }
        note(content, R.string.onboarding_meat_more);
    }

    private void showPermissions(LinearLayout content) {
        LayoutInflater inflater = getLayoutInflater();
        if (!AlarmStore.anyOn(this)) {
            // No alarm on yet: only the notifications row is shown.
            setHeader(R.string.onboarding_permissions_title, R.string.onboarding_permissions_later_body);
            // All items are scanned and only the NOTIFICATIONS one is shown, whatever its state.
            for (AlarmHealth.Item item : AlarmHealth.all(this)) {
                if (item.check == AlarmHealth.Check.NOTIFICATIONS) {
                    content.addView(AlarmHealthActivity.row(inflater, content, item, fixer));
                }
            }
            return;
        }
        List<AlarmHealth.Item> problems = AlarmHealth.problems(this);
        // The first problem decides whether the body warns or only advises.
        int body;
        if (problems.isEmpty()) {
            body = R.string.onboarding_permissions_ok_body;
        } else if (problems.get(0).serious) {
            body = R.string.onboarding_permissions_body;
        } else {
            body = R.string.onboarding_permissions_advice_body;
        }
        setHeader(R.string.onboarding_permissions_title, body);
        // With no problems, the notifications row is still taken from all(), so it appears even
        // when its check passes.
        if (problems.isEmpty()) {
            for (AlarmHealth.Item item : AlarmHealth.all(this)) {
                if (item.check == AlarmHealth.Check.NOTIFICATIONS) {
                    content.addView(AlarmHealthActivity.row(inflater, content, item, fixer));
                }
            }
        }
        // One row per problem.
        for (AlarmHealth.Item item : problems) {
            // The fixer was built with show() as its callback, so each row's repair path can end
            // in a redraw that rebuilds this list.
            content.addView(AlarmHealthActivity.row(inflater, content, item, fixer));
        }
    }

    private void sectionLabel(LinearLayout content, int text) {
        // The four-argument constructor applies the section header style as the view's default
        // style.
        TextView label = new TextView(this, null, 0,
            R.style.Widget_HalachicAlarms_SectionHeader);
        label.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int side = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        // The side margins match the screen padding, and the small bottom margin separates the
        // label from what follows; showYomTov adjusts topMargin afterwards.
        params.setMargins(side, 0, side,
            getResources().getDimensionPixelSize(R.dimen.space_s));
        label.setLayoutParams(params);
        content.addView(label);
    }

    private RadioGroup radioGroup(LinearLayout content) {
        RadioGroup group = new RadioGroup(this);
        int side = getResources().getDimensionPixelSize(R.dimen.space_s);
        group.setPadding(side, 0, side, 0);
        content.addView(group);
        return group;
    }

    private void addChoice(RadioGroup group, String value, int title, int noteText,
                           String checkId, View.OnClickListener action) {
        // Resolves the string and delegates; showMeat calls the CharSequence overload directly for
        // its formatted wait text.
        addChoice(group, value, getString(title), noteText, checkId, action);
    }

    private void addChoice(RadioGroup group, String value, CharSequence title, int noteText,
                           String checkId, View.OnClickListener action) {
        MaterialRadioButton choice = (MaterialRadioButton) getLayoutInflater()
            .inflate(R.layout.view_onboarding_radio, group, false);
        // RadioGroup.check selects by view id, so each inflated choice gets a fresh unique id.
        choice.setId(View.generateViewId());
        choice.setText(title);
        group.addView(choice);
        // The option whose value is the current answer starts checked.
        if (value.equals(checkId)) {
            // The check is made before the click listener is attached, and check() does not call
            // click listeners, so drawing a step never runs a choice's action.
            group.check(choice.getId());
        }
        choice.setOnClickListener(action);

        // The note is added to the group right after its button; RadioGroup tracks only its
        // RadioButton children, so the note has no effect on which option is checked.
        if (noteText != 0) {
            TextView note = (TextView) getLayoutInflater()
                .inflate(R.layout.view_onboarding_note, group, false);
            note.setText(noteText);
            // Tapping the note chooses its option.
            note.setOnClickListener(v -> {
                // check() alone would not run the click listener, so the action is called directly
                // and the field updates just as a tap on the button would.
                group.check(choice.getId());
                action.onClick(choice);
            });
            group.addView(note);
        }
    }

    private void note(LinearLayout content, int text) {
        TextView note = (TextView) getLayoutInflater()
            .inflate(R.layout.view_onboarding_note, content, false);
        note.setText(text);
        // Only the start padding changes, to line the note up with the screen padding; top, end
        // and bottom keep the layout's values.
        note.setPaddingRelative(
            getResources().getDimensionPixelSize(R.dimen.screen_padding), note.getPaddingTop(),
            note.getPaddingEnd(), note.getPaddingBottom());
        content.addView(note);
    }
}
