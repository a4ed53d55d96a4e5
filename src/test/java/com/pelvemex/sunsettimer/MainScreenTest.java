/*
 * Launches MainActivity under Robolectric with different intents and checks where each one leads.
 * It covers the first run's defaults and setup screen, the tab chosen by an extra or by a later
 * intent, the place picker for a location update, and the activities behind the toolbar items.
 * launch builds the activity through setup and idles the main looper, so posted work such as
 * dialogs and started activities is finished before asserting.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J2: the main screen's first run, deep links and toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // Clears the static preferences handle so each test starts as a first run.
        MyPreferenceManager.mPrefs = null;
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private int selectedTab(MainActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId();
    }

    @Test
    public void firstRunShowsEveryZmanAndOpensTheSetup() {
        MainActivity activity = launch(new Intent(context, MainActivity.class)).get();

        // On first run every value of infos_values is saved as displayed_zmanim; comparing them as
        // sets makes order irrelevant.
        assertEquals(new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.infos_values))),
                PreferenceManager.getDefaultSharedPreferences(context).getStringSet("displayed_zmanim", null));
        // The load's default is true, so getting false proves isFirstTime was written as false.
        assertFalse(MyPreferenceManager.loadBoolean(context, "isFirstTime", true));
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openTabExtrasPickTheTab() {
        ActivityController<MainActivity> controller = launch(
                new Intent(context, MainActivity.class).putExtra("open_tab", "alarms"));
        // The extra value alarms selects the navigation_notifications tab.
        assertEquals(R.id.navigation_notifications, selectedTab(controller.get()));

        // A reminder tap reaches the running screen through onNewIntent.
        controller.newIntent(MainActivity.datesIntent(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_dates, selectedTab(controller.get()));
    }

    @Test
    public void updateLocationOffersThePlaces() {
        launch(MainActivity.updateLocationIntent(context));

        // The saved place is a city, so the place list opens rather than a location fix.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.location_current),
                picker.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void toolbarMenuOpensSettingsAndHelp() {
        MainActivity activity = launch(new Intent(context, MainActivity.class)).get();
        // Drops the onboarding start queued by the first run, so the next started activity read is
        // the one the menu item opens.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each getNextStartedActivity call consumes one entry, so this check sees only the help
        // start.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
