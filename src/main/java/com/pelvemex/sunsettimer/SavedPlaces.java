/*
 * Keeps the user's saved places as one JSON list in a preference and maps them to and from
 * "location" values. Every change reads the whole list with list, edits it and writes it all back
 * with write. The synchronized methods share the class lock, so two such read-edit-write passes
 * never interleave. add returns the "place:" value that migrate leaves alone, and find turns that
 * value back into a Place.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The places the user has chosen from the city search, kept in order in one "saved_places"
 * preference as JSON. The "location" preference names one of them as "place:" plus its id.
 */
final class SavedPlaces {

    private static final String PREF = "saved_places";
    private static final String PREFIX = "place:";

    /** A saved copy of a bundled city; the id is never reused. */
    static final class Place {
        /**
         * Gson fills these from stored JSON through the implicit no-argument constructor, so the
         * "" defaults stay when a stored entry lacks that field.
         */
        String id;
        String name;
        String hebrewName = "";
        String country;
        String region = "";
        double lat;
        double lon;
        String zone;

        /** The native (Hebrew) name where asked for and known, as City shows it. */
        String displayName(boolean hebrew) {
            // An empty hebrewName falls back to name even when hebrew is asked for.
            return hebrew && !hebrewName.isEmpty() ? hebrewName : name;
        }

        /** Named by its "location" value, as the other locations are. */
        Location toLocation() {
            // For id "abc" the Location is named "place:abc", the same string add returns and find
            // takes.
            return new Location(PREFIX + id, lat, lon, zone);
        }
    }

    private SavedPlaces() { }

    /** The saved places in stored order, as a fresh list. */
    static synchronized List<Place> list(Context context) {
        String json = MyPreferenceManager.loadString(context, PREF, "");
        // An unset or empty preference gives an empty list without parsing.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        // Entries missing id, name or zone are left out, so callers compare p.id and p.name
        // without null checks.
        return StoredData.readList(context, "place", json, Place.class,
                p -> p.id != null && p.name != null && p.zone != null);
    }

    /** Saves the city, or finds it among the saved places, and returns its "location" value. */
    static synchronized String add(Context context, CitySearch.City city) {
        List<Place> places = list(context);
        // A city counts as already saved when its name and exact coordinates match; adding it
        // again returns the old value and writes nothing.
        for (Place p : places) {
            if (p.name.equals(city.name) && p.lat == city.lat && p.lon == city.lon)
                return PREFIX + p.id;
        }
        Place p = new Place();
        // A random UUID, so a removed place's id is not handed to a new place.
        p.id = UUID.randomUUID().toString();
        p.name = city.name;
        p.hebrewName = city.hebrewName;
        p.country = city.country;
        p.region = city.region;
        p.lat = city.lat;
        p.lon = city.lon;
        p.zone = city.zone;
        places.add(p);
        write(context, places);
        return PREFIX + p.id;
    }

    static synchronized void remove(Context context, String id) {
        List<Place> places = list(context);
        // Walking from the end means a removal does not skip the entry that slides into the freed
        // index; every entry with the id is dropped.
        for (int i = places.size() - 1; i >= 0; i--)
            if (places.get(i).id.equals(id)) places.remove(i);
        // The list is written back even when nothing matched.
        write(context, places);
    }

    /** Puts a removed place back at its old index, or at the end if the list is shorter now. */
    static synchronized void restore(Context context, Place place, int position) {
        List<Place> places = list(context);
        // A place already back in the list, for example after a second undo, is not added twice.
        for (Place p : places) if (p.id.equals(place.id)) return;
        // With three places left and position 5, the place goes at index 3, the end.
        places.add(Math.min(position, places.size()), place);
        write(context, places);
    }

    /** The place a stored "location" value names, or null for any other value. */
    static Place find(Context context, String locationValue) {
        if (locationValue == null || !locationValue.startsWith(PREFIX)) return null;
        // "place:abc" gives id "abc".
        String id = locationValue.substring(PREFIX.length());
        for (Place p : list(context)) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * A "location" value from before saved places, neither the device's location nor a place,
     * becomes New York, the place it already reads as. Only string checks, so it is cheap to
     * run on every read.
     */
    static void migrate(Context context) {
        String value = MyPreferenceManager.loadString(context, "location", "new_york");
        // An unset preference reads as "new_york" and returns here, so nothing is written.
        if (DeviceLocation.USE_CURRENT.equals(value) || "new_york".equals(value)
                || value.startsWith(PREFIX)) return;
        MyPreferenceManager.save(context, "location", "new_york");
    }

    private static void write(Context context, List<Place> places) {
        // The whole list replaces the stored JSON each time.
        MyPreferenceManager.save(context, PREF, new Gson().toJson(places));
    }
}
