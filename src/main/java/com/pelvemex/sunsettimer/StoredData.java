package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sets aside stored data that cannot be read or fails the app's own rules, so that it is
 * kept rather than lost: one entry per row, a kind plus the raw text as stored. The set can
 * be listed, reported as text, marked seen or cleared.
 */
public final class StoredData {

    private static final String PREF = "stored_data_set_aside";
    private static final String PREF_SEEN = "stored_data_seen";
    private static final String TAG = "StoredData";

    private static final int MAX_ITEMS = 30;
    /** Longest raw text kept for one item; longer text is cut off. */
    private static final int MAX_RAW = 4000;

    private StoredData() {}

    /** What of a whole stored list was readable, and the raw text of what was not. */
    static final class Parsed<T> {
        final List<T> items = new ArrayList<>();
        final List<String> rejected = new ArrayList<>();
    }

    /**
     * Parse a stored JSON array leniently, one row at a time: a row that reads as {@code T}
     * and passes {@code check} is kept; any other row is handed back raw. A file that is not
     * an array at all — corruption at the top level — lands whole in {@link Parsed#rejected}.
     */
    static <T> Parsed<T> parse(String json, Class<T> type, Check<T> check) {
        Parsed<T> out = new Parsed<>();
        if (json == null || json.trim().isEmpty()) return out;
        JsonArray array;
        try {
            JsonElement root = JsonParser.parseString(json);
            if (root.isJsonNull()) return out;
            array = root.getAsJsonArray();
        } catch (RuntimeException notJson) {
            out.rejected.add(json);
            return out;
        }
        Gson gson = new Gson();
        for (JsonElement row : array) {
            if (row == null || row.isJsonNull()) continue;
            try {
                T item = gson.fromJson(row, type);
                if (item != null && check.ok(item)) {
                    out.items.add(item);
                    continue;
                }
            } catch (RuntimeException doesNotFit) {
                // A row of the wrong shape is rejected like one that fails the check.
            }
            out.rejected.add(row.toString());
        }
        return out;
    }

    /** {@link #parse} plus {@link #setAside} for every rejected row. */
    static <T> List<T> readList(Context context, String what, String json,
                                Class<T> type, Check<T> check) {
        Parsed<T> parsed = parse(json, type, check);
        for (String raw : parsed.rejected) {
            setAside(context, what, raw);
        }
        return parsed.items;
    }

    /** AlarmData's own rules as one predicate, for {@link #readList}. */
    static boolean validAlarm(AlarmData d) {
        int minutes = d.hourOffset * 60 + d.minuteOffset;
        return d.baseTime != null && d.before_after != null
                && d.alarmRepeatType >= 1 && d.alarmRepeatType <= 511
                && d.hourOffset >= 0 && d.minuteOffset >= 0 && minutes <= 2880;
    }

    /** Anniversary's own rules, for {@link #readList}. */
    static boolean validDate(Anniversary d) {
        return d.hebrewMonth != null && d.hebrewDay >= 1 && d.hebrewDay <= 30;
    }

    // setAside() and all() are synchronized so that concurrent read–modify–writes of the
    // stored list do not lose items.

    /** Sets one raw item aside and marks the stored data as unseen. */
    static synchronized void setAside(Context context, String what, String raw) {
        if (raw == null) return;
        if (raw.length() > MAX_RAW) raw = raw.substring(0, MAX_RAW) + "…";
        List<Item> items = all(context);
        for (Item item : items) {
            if (raw.equals(item.raw) && what.equals(item.what)) return; // already set aside
        }
        Item item = new Item();
        item.what = what;
        item.raw = raw;
        item.at = System.currentTimeMillis();
        items.add(item);
        while (items.size() > MAX_ITEMS) items.remove(0); // the oldest go first
        write(context, items);
        prefs(context).edit().putBoolean(PREF_SEEN, false).commit();
        Log.w(TAG, "Set aside an unreadable " + what + ": " + raw);
    }

    /** A value of the wrong type under one of the app's settings keys — set it aside and
     *  remove it, so the next read does not throw. */
    static void wrongType(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        Object value = prefs.getAll().get(key);
        setAside(context, "setting",
                key + " = " + value + (value == null ? "" : " (" + value.getClass().getSimpleName() + ")"));
        prefs.edit().remove(key).commit();
    }

    static synchronized List<Item> all(Context context) {
        String json;
        try {
            json = prefs(context).getString(PREF, "");
        } catch (ClassCastException wrongType) {
            return new ArrayList<>();
        }
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            List<Item> items = new Gson().fromJson(json, new TypeToken<ArrayList<Item>>() {}.getType());
            return items == null ? new ArrayList<>() : items;
        } catch (RuntimeException garbled) {
            // RuntimeException covers both a malformed file and one of the wrong shape.
            return new ArrayList<>();
        }
    }

    /** The set-aside items the user has not yet seen. */
    static List<Item> unseen(Context context) {
        try {
            if (prefs(context).getBoolean(PREF_SEEN, true)) return new ArrayList<>();
        } catch (ClassCastException wrongType) {
            return new ArrayList<>();
        }
        return all(context);
    }

    static void markSeen(Context context) {
        prefs(context).edit().putBoolean(PREF_SEEN, true).commit();
    }

    /** Forgets everything set aside. */
    static void clear(Context context) {
        prefs(context).edit().remove(PREF).putBoolean(PREF_SEEN, true).commit();
    }

    /** Everything set aside, formatted for a person to read. */
    static String report(Context context) {
        StringBuilder out = new StringBuilder();
        for (Item item : all(context)) {
            out.append(item.what).append(" (").append(new Date(item.at)).append("):\n")
                    .append(item.raw).append("\n\n");
        }
        return out.toString();
    }

    private static void write(Context context, List<Item> items) {
        prefs(context).edit().putString(PREF, new Gson().toJson(items)).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    static final class Item {
        String what;
        String raw;
        long at;
    }

    /** One row's own rules on top of the bare parse — anything it rejects is set aside. */
    interface Check<T> {
        boolean ok(T item);
    }
}
