/*
 * Robolectric tests of choosing and following the place. They cover the city search screen, saved
 * places with undo, asking before using the device's location, taking passive location fixes, and
 * the notice posted when the time zone changes. Each test clears the cached preferences first, and
 * the default zone captured at construction is put back afterward because one test changes it. The
 * city list loads and searches on a worker thread, so search() and one test poll with real sleeps
 * while idling the main looper until the rows arrive.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J24 to J27: choosing the place, following it, the travel notice and the receiver's zone work. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void freshPrefs() {
        MyPreferenceManager.mPrefs = null;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens the picker from the Settings row, as the person does. */
    private SettingsActivity openPicker() {
        // Opens the location page, taps the location row, and idles so the picker dialog is
        // showing when this returns.
        SettingsActivity settings = Screens.settings("page_location");
        Screens.page(settings).findPreference("location").performClick();
        Screens.idle();
        return settings;
    }

    /**
     * Builds the screen, types the query, and then polls up to 200 times at 50 ms (about 10
     * seconds). Each pass idles the main looper until shows() reports an outcome. If none arrives,
     * it returns anyway and the caller's assertions decide.
     */
    private static CitySearchActivity search(Intent intent, String query) throws InterruptedException {
        CitySearchActivity activity = Robolectric.buildActivity(CitySearchActivity.class, intent).setup().get();
        ((TextInputEditText) activity.findViewById(R.id.city_query)).setText(query);
        RecyclerView list = activity.findViewById(R.id.city_list);
        // The list is loaded and searched on a worker thread; its rows come back on the main one.
        for (int i = 0; i < 200 && !shows(list, query); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        return activity;
    }

    /** True once the list shows a search's outcome rather than the saved places or the loading note. */
    private static boolean shows(RecyclerView list, String query) {
        // Null while the first row is not laid out yet.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        if (first == null) return false;
        String loading = list.getContext().getString(R.string.city_search_loading);
        String hint = list.getContext().getString(R.string.city_search_empty_hint);
        // A row that is not a bare TextView is a place row, so it counts as a result. A bare
        // TextView counts only when it is neither the loading note nor the empty-query hint; for
        // example, the "none found" text counts.
        if (!(first.itemView instanceof TextView)) return true;
        String text = ((TextView) first.itemView).getText().toString();
        return !text.equals(loading) && !text.equals(hint);
    }

    @Test
    public void aSearchedCityBecomesThePlace() throws InterruptedException {
        SettingsActivity settings = openPicker();
        // The picker's last entry opens the city search.
        Screens.pick(Screens.dialog().getListView().getCount() - 1); // "Find a city…"
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(CitySearchActivity.class.getName(), started.getComponent().getClassName());

        CitySearchActivity search = search(started, "Jerusalem");
        RecyclerView list = search.findViewById(R.id.city_list);
        assertEquals("Jerusalem", ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.place_name)).getText().toString());
        // Tapping the first result must finish the screen, save a "place:" location with
        // Jerusalem's zone, broadcast the location change, and update the Settings summary.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.idle();

        assertTrue(search.isFinishing());
        assertTrue(MyPreferenceManager.loadString(app, "location", "").startsWith("place:"));
        assertEquals("Asia/Jerusalem", DeviceLocation.getCurrentLocation(app).getTimeZoneObject().getID());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> LocationPicker.ACTION_LOCATION_CHANGED.equals(i.getAction())));
        assertEquals("Jerusalem", Screens.page(settings).findPreference("location").getSummary().toString());
    }

    @Test
    public void anUnknownCityFindsNothing() throws InterruptedException {
        // Opened directly with no query extras. An unknown name leaves a single row holding the
        // "none found" text.
        CitySearchActivity search = search(new Intent(app, CitySearchActivity.class), "Qwzxqville");
        RecyclerView list = search.findViewById(R.id.city_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.city_search_none),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
    }

    @Test
    public void closingBeforeTheCityListArrivesStartsNoSearch() throws InterruptedException {
        // The screen is only created, never started, and destroyed right after the query is typed.
        ActivityController<CitySearchActivity> screen = Robolectric.buildActivity(CitySearchActivity.class).create();
        ((TextInputEditText) screen.get().findViewById(R.id.city_query)).setText("Jerusalem");
        screen.destroy();
        // The load still posts its list to the main thread once it is read.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        Screens.idle();
    }

    @Test
    public void aSavedPlaceIsRemovedWithUndoButNotTheOneInUse() {
        // Loads the cities directly and saves two places. The first place's returned string is
        // stored as the location, making it the place in use.
        java.util.List<CitySearch.City> cities = CitySearch.load(app);
        String inUse = SavedPlaces.add(app, CitySearch.search(cities, "Antwerpen", 1).get(0));
        SavedPlaces.add(app, CitySearch.search(cities, "Lakewood, New Jersey", 1).get(0));
        MyPreferenceManager.save(app, "location", inUse);
        CitySearchActivity activity = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
        Screens.idle();
        RecyclerView list = activity.findViewById(R.id.city_list);
        // A hint, the header, then the two places.
        View used = list.findViewHolderForAdapterPosition(2).itemView;
        View other = list.findViewHolderForAdapterPosition(3).itemView;
        // The place in use has no remove button; the other one does.
        assertEquals(View.GONE, used.findViewById(R.id.place_remove).getVisibility());

        other.findViewById(R.id.place_remove).performClick();
        Screens.idle();
        assertEquals(1, SavedPlaces.list(app).size());
        // The snackbar's undo action restores the removed place at its old position, after
        // Antwerpen. It is stored under the name "Lakewood", not the full search text.
        activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.idle();
        assertEquals(2, SavedPlaces.list(app).size());
        assertEquals("Lakewood", SavedPlaces.list(app).get(1).name);
    }

    @Test
    public void theDeviceLocationIsChosenAfterTheReason() {
        SettingsActivity settings = openPicker();
        Screens.pick(0); // "Where I am", with no permission yet
        assertNull(MyPreferenceManager.loadString(app, "location", null));
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // Confirming saves USE_CURRENT, records that the person was asked, and requests
        // permissions with coarse location as the second entry.
        assertEquals(DeviceLocation.USE_CURRENT, MyPreferenceManager.loadString(app, "location", ""));
        assertTrue(MyPreferenceManager.loadBoolean(app, "asked_location", false));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(settings).getLastRequestedPermission()
                .requestedPermissions[1]);
    }

    @Test
    public void followingTakesBackgroundFixes() {
        // With fine and background location granted, turning on following sets
        // LocationFollower.PREF and registers passive-provider updates through a PendingIntent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MyPreferenceManager.save(app, "location", DeviceLocation.USE_CURRENT);
        SettingsActivity settings = Screens.settings("page_location");
        Screens.page(settings).findPreference("follow_location").performClick();
        Screens.idle();
        assertTrue(MyPreferenceManager.loadBoolean(app, LocationFollower.PREF, false));

        LocationManager manager = app.getSystemService(LocationManager.class);
        assertFalse(shadowOf(manager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty());
        // A network fix at Jerusalem's coordinates, delivered and then idled, becomes the current
        // location, matched to within 1e-6 degrees.
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.7683);
        fix.setLongitude(35.2137);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        Screens.idle();
        assertEquals(31.7683, DeviceLocation.getCurrentLocation(app).getLattitude(), 1e-6);
    }

    @Test
    public void aZoneChangeAsksAboutThePresetPlaceAndKeepClearsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Records New York as the zone of the chosen place, then moves the device to London.
        DeviceLocation.markPlaceZone(app);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));

        // The zone-change broadcast posts notice 3001 with two actions. The first opens
        // MainActivity with EXTRA_UPDATE_LOCATION set.
        new StartUpBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getNotification(3001);
        assertNotNull(notice);
        assertEquals(2, notice.actions.length);
        Intent change = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        assertTrue(change.getBooleanExtra(MainActivity.EXTRA_UPDATE_LOCATION, false));

        // Sending the second action cancels the notice and clears the zone-changed state.
        notice.actions[1].actionIntent.send(); // "Keep New York"
        Screens.idle();
        assertNull(shadowOf(manager).getNotification(3001));
        assertFalse(DeviceLocation.zoneChanged(app));
    }
}
