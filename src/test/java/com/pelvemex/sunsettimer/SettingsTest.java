/*
 * Exercises the settings screen end to end under Robolectric. It covers rows that start other
 * screens, the Do Not Disturb access request, search and how it survives recreation, the preview
 * dialog and snackbar undo for an opinion change, the Sephardi offer, and theme, language and
 * dynamic colour. Each test opens a SettingsActivity through Screens, acts on preferences or
 * dialogs, idles the main looper, and checks stored preferences, started intents or broadcasts.
 * Static state outlives a test, so setup resets the preference handle, the undo singleton and
 * AppCompat's activity list, and teardown restores night mode and app locales.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.os.LocaleListCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.MaterialToolbar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J28 to J32: settings pages and their side effects, search, change preview and undo, packs, look. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        // Clears the static preferences handle so reads go to this test's application.
        MyPreferenceManager.mPrefs = null;
        // The process-wide undo listener of an earlier test listens to that test's app.
        Field instance = ChangeUndo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ChangeUndo.install(app);
        // Activities earlier tests left open would be recreated by the theme and language changes.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // AppCompatDelegate keeps its live delegates in a static collection. Emptying it means the
        // night mode and locale calls in a test reach only the activities that test creates.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void resetLook() {
        // Night mode and application locales are process-wide in AppCompat, so the values set in
        // themeColourAndLanguageApply would otherwise carry into the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    private static TextView snackbar(SettingsActivity activity) {
        // Finds the snackbar text in the decor view. The result is null when no snackbar is shown,
        // and the first check of the undo test relies on that.
        return activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    }

    private static SearchView search(SettingsActivity activity) {
        // The search field is not in the fragment; it is the action view of the search item in the
        // settings toolbar's menu.
        return (SearchView) ((MaterialToolbar) activity.findViewById(R.id.settings_toolbar)).getMenu()
                .findItem(R.id.settings_search).getActionView();
    }

    @Test
    public void rowsOpenTheToolScreensAndAskForAccess() {
        SettingsActivity settings = Screens.settings((String) null);
        // Clicking the setup row must start OnboardingActivity. getNextStartedActivity pops the
        // intent the shadow recorded.
        Screens.page(settings).findPreference("run_setup").performClick();
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The version row's summary is expected to end with the app's version name.
        assertTrue(Screens.page(settings).findPreference("about_version").getSummary().toString().endsWith("1.3.0"));

        // Shabbos quiet mode without Do Not Disturb access first sends the person to grant it.
        SettingsActivity shabbos = Screens.settings("page_shabbos");
        // Access is not granted in a fresh Robolectric run, so the click opens a dialog instead of
        // turning the switch on. Its positive button leads to the system access screen, and the
        // stored preference stays false.
        Screens.page(shabbos).findPreference("shabbos_dnd").performClick();
        Screens.idle();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MyPreferenceManager.loadBoolean(app, "shabbos_dnd", false));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(shabbos).getNextStartedActivity().getAction());
    }

    @Test
    public void searchJumpsToTheSettingsPage() {
        SettingsActivity settings = Screens.settings((String) null);
        Screens.page(settings).findPreference("settings_search").performClick();
        Screens.idle();
        // The query matches no setting, so the results screen holds one row whose title is the
        // none message with the query filled in. Passing false means the query is not submitted,
        // so the results follow the typed text.
        search(settings).setQuery("qwzx", false);
        PreferenceScreen results = ((SettingsActivity.SearchFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("search")).getPreferenceScreen();
        assertEquals(app.getString(R.string.settings_search_none, "qwzx"), results.getPreference(0).getTitle().toString());

        String snooze = app.getString(R.string.pref_snooze_title);
        search(settings).setQuery(snooze, false);
        Preference hit = results.getPreference(0);
        assertEquals(snooze, hit.getTitle().toString());
        // Clicking a hit opens the page that holds the setting, here page_alarms, and the search
        // field is no longer shown.
        hit.performClick();
        Screens.idle();
        assertEquals("page_alarms", Screens.page(settings).getPreferenceScreen().getKey());
        assertFalse(search(settings).isShown());
    }

    @Test
    public void searchResultsStayAfterARotation() {
        // The ActivityController is kept so that the test can recreate the activity, as a rotation
        // does.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.intent(app, null, null)).setup();
        Screens.page(screen.get()).findPreference("settings_search").performClick();
        Screens.idle();
        search(screen.get()).setQuery("qwzx", false);

        // recreate rebuilds the activity from its saved state. The results fragment must be looked
        // up again on the new activity and must still show the no-match row for the earlier query.
        screen.recreate();
        Screens.idle();
        PreferenceScreen results = ((SettingsActivity.SearchFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("search")).getPreferenceScreen();
        assertEquals(app.getString(R.string.settings_search_none, "qwzx"), results.getPreference(0).getTitle().toString());
    }

    @Test
    public void anOpinionChangeIsPreviewedThenUndone() {
        SettingsActivity settings = Screens.settings("page_minhag");
        // Runs posted work up to 400 ms ahead, so that a snackbar shown late would already be
        // there for the null check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull("showing the page's defaults is no change", snackbar(settings));
        ListPreference alos = Screens.page(settings).findPreference("shita_alos");

        // Calling the change listener directly stands in for picking a value. It returns false, so
        // the preference keeps min:72 for now while a preview dialog asks for confirmation.
        assertFalse(alos.callChangeListener("min:90"));
        Screens.idle();
        assertEquals("min:72", alos.getValue());
        String message = ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString();
        // The preview message begins with the change_preview_to text filled with the entry at
        // index 1, which this list pairs with min:90.
        assertTrue(message, message.startsWith(app.getString(R.string.change_preview_to, alos.getEntries()[1])));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Confirming stores min:90 and also sends a LocationPicker.ACTION_LOCATION_CHANGED
        // broadcast.
        assertEquals("min:90", MyPreferenceManager.loadString(app, "shita_alos", ""));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> LocationPicker.ACTION_LOCATION_CHANGED.equals(i.getAction())));

        // The undo snackbar is only checked after another 400 ms. Its text begins with
        // undo_changed filled with the setting's title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(snackbar(settings).getText().toString().startsWith(
                app.getString(R.string.undo_changed, app.getString(R.string.pref_shita_alos_title))));
        // Tapping the snackbar action must restore min:72 both in storage and in the on-screen
        // ListPreference, so undo has to update the preference view as well as the stored value.
        settings.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.idle();
        assertEquals("min:72", MyPreferenceManager.loadString(app, "shita_alos", ""));
        assertEquals("min:72", alos.getValue());
    }

    @Test
    public void aSephardiCommunityIsOfferedRavOvadiasZmanim() {
        SettingsActivity settings = Screens.settings("page_minhag");
        ListPreference minhag = Screens.page(settings).findPreference("minhag");
        // Unlike shita_alos, the minhag listener accepts the change, so the test sets the value
        // itself as the framework would. The offer dialog follows, and accepting it writes
        // SephardiPack's alos and tzeis values.
        assertTrue(minhag.callChangeListener("sephardi"));
        minhag.setValue("sephardi");
        Screens.idle();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SephardiPack.ALOS, MyPreferenceManager.loadString(app, "shita_alos", ""));
        assertEquals(SephardiPack.TZEIS, MyPreferenceManager.loadString(app, "shita_tzeis", ""));
        // Moving on to Edot HaMizrach is still Sephardi: nothing more is offered.
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        minhag.callChangeListener("edot_hamizrach");
        Screens.idle();
        assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void themeColourAndLanguageApply() {
        SettingsActivity settings = Screens.settings("page_display");
        SettingsActivity.SettingsFragment page = Screens.page(settings);
        ((ListPreference) page.findPreference("theme_mode")).setValue("dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) page.findPreference("app_language")).setValue(AppLocale.HEBREW);
        // AppLocale.HEBREW must give app locales whose first entry has the language code he.
        assertEquals("he", AppCompatDelegate.getApplicationLocales().get(0).getLanguage());
        // After the click the app must report dynamic colour off and must have sent an
        // UPDATE_THEME broadcast.
        page.findPreference("dynamic_color").performClick();
        Screens.idle();
        assertFalse(HalachicAlarmsApp.usesDynamicColor(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UPDATE_THEME".equals(i.getAction())));
    }
}
