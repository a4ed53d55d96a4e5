/*
 * Checks the bundled city list and the saved-place store under Robolectric. Searches by Hebrew
 * name, by city with region, and by a lowercase city with a short region, and checks the first
 * hit's name, region or zone. A chosen city is then stored through SavedPlaces and the "location"
 * preference and read back as the device location.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Drops the cached preferences so each test reads the current application's store.
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void bundledCitiesAreFoundByHebrewNameAndByRegion() {
        List<CitySearch.City> cities = CitySearch.load(context);
        assertEquals("Jerusalem", CitySearch.search(cities, "ירושלים", 5).get(0).name);
        List<CitySearch.City> found = CitySearch.search(cities, "Lakewood, New Jersey", 5);
        assertEquals(1, found.size());
        assertEquals("New Jersey", found.get(0).region);
        assertEquals("America/Denver", CitySearch.search(cities, "lakewood co", 5).get(0).zone);
    }

    @Test
    public void chosenPlaceIsReadBackAfterTheStoreIsReloaded() {
        CitySearch.City city = CitySearch.search(CitySearch.load(context), "antwerpen", 1).get(0);
        String value = SavedPlaces.add(context, city);
        MyPreferenceManager.save(context, "location", value);
        // Clearing the cache again makes getCurrentLocation read the stored value, as a fresh
        // process would.
        MyPreferenceManager.mPrefs = null;

        Location place = DeviceLocation.getCurrentLocation(context);
        assertEquals(city.lat, place.getLattitude(), 0.0);
        assertEquals(city.lon, place.getLongitude(), 0.0);
        assertEquals("Europe/Brussels", place.getTimeZoneObject().getID());
        // Adding the same city a second time returns the same stored value and keeps a single
        // entry.
        assertEquals(value, SavedPlaces.add(context, city));
        assertEquals(1, SavedPlaces.list(context).size());
    }
}
