/*
 * Wraps the app's default SharedPreferences in static save, load and delete helpers keyed by a
 * string tag. Every method first fills the shared static mPrefs from the given Context if it is
 * still null, so the first caller's Context picks the store and later calls reuse it. Loads fall
 * back to the caller's default when the stored value has another type, reporting the tag through
 * StoredData.wrongType. Alarm lists are stored as Gson JSON strings.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MyPreferenceManager {
    /**
     * Cached preference store shared by all methods; it stays null until the first call of any of
     * them.
     */
    static SharedPreferences mPrefs;

    public static void save(Context context, String tag, String data, boolean commitNow) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(tag, data);
        // commit writes synchronously and returns when done, while apply queues the write in the
        // background, so a process killed right after apply may lose it.
        if (commitNow)
            prefsEditor.commit();
        else
            prefsEditor.apply();
    }

    public static void save(Context context, String tag, int data, boolean commitNow) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(tag, data);
        if (commitNow)
            prefsEditor.commit();
        else
            prefsEditor.apply();
    }

    public static void save(Context context, String tag, boolean data) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean(tag, data);
        // Booleans have no apply variant here and are always committed synchronously.
        prefsEditor.commit();
    }

    public static void save(Context context, String tag, String data) {
        // The overloads without a flag commit synchronously.
        save(context, tag, data, true);
    }

    public static void save(Context context, String tag, int data) {
        save(context, tag, data, true);
    }

    public static String loadString(Context context, String tag, String Default) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ret;
        try {
            // getString throws ClassCastException when the tag holds a value of another type, such
            // as an int saved by the int overload, and the catch turns that into the default. With
            // a null default and no entry, null is returned.
            ret = mPrefs.getString(tag,Default);
        } catch (ClassCastException e) {
            StoredData.wrongType(context,tag);
            ret = Default;
        }
        return ret;
    }

    public static int loadInt(Context context, String tag, int Default) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int ret;
        try {
            ret = mPrefs.getInt(tag,Default);
        } catch (ClassCastException e) {
            StoredData.wrongType(context,tag);
            ret = Default;
        }
        return ret;
    }

    public static boolean loadBoolean(Context context, String tag, boolean Default) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ret;
        try {
            ret = mPrefs.getBoolean(tag,Default);
        } catch (ClassCastException e) {
            StoredData.wrongType(context,tag);
            ret = Default;
        }
        return ret;
    }

    /**
     * alarms must not be null. An empty list is stored as "" rather than Gson's "[]".
     */
    public static void saveAlarmDataArrayList(Context context, String tag, ArrayList<AlarmData> alarms) {
        if (!alarms.isEmpty()) {
            Log.d("SavingData","gsonifying: "+alarms);
            Gson gson = new Gson();
            String json = gson.toJson(alarms);
            // Goes through the String overload without a flag, so the JSON is committed
            // synchronously.
            MyPreferenceManager.save(context, tag, json);
            Log.d("SavingData","Saved: "+alarms);
        }
        else
            MyPreferenceManager.save(context, tag, "");
    }

    public static void delete(Context context, String tag)
    {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        // Removing an absent tag does nothing, and the removal is committed synchronously.
        prefsEditor.remove(tag);
        prefsEditor.commit();
    }
}
