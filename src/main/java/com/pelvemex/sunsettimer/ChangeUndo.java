package com.pelvemex.sunsettimer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * App-wide undo for preference changes that move the alarms. A single listener watches every
 * preference, collects a short burst of alarm-moving changes into one batch and offers a
 * Snackbar that restores the earlier values, on whichever supported screen is in front.
 */
final class ChangeUndo implements SharedPreferences.OnSharedPreferenceChangeListener,
        Application.ActivityLifecycleCallbacks {

    /**
     * The one process-wide instance. It is set once by install and never cleared, so the listener
     * and lifecycle callbacks stay registered for the life of the process.
     */
    private static ChangeUndo instance;

    private final Application app;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Every alarm-moving preference's value from the last check. Seeded before it starts to talk. */
    private final Map<String, Object> seen = new HashMap<>();
    /** The current series' starting values, in the order they were made. */
    private final Map<String, Object> batch = new LinkedHashMap<>();
    /**
     * This is kept as a single Runnable so removeCallbacks can find and cancel the same object
     * that postDelayed queued.
     */
    private final Runnable finishBatch = this::finishBatch;

    private Offer pending;
    private Activity resumed;
    /** Set while undo writes the old values back, so those writes aren't offered for undo again. */
    private boolean restoring;

    /**
     * A batch closes after 300 ms with no further alarm-moving change. An offer older than 60 s is
     * dropped instead of shown. The Snackbar stays up for 8 s.
     */
    private static final long BATCH_MILLIS = 300L;
    private static final long PENDING_MILLIS = 60000L;
    private static final int SHOW_MILLIS = 8_000;

    private ChangeUndo(Application app) {
        this.app = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Keys absent from prefs stay absent from seen, so their first change records null as the
        // before value. Undo turns that null into a remove.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (ChangeEffect.movesAlarms(e.getKey())) {
                seen.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Installs the single instance for the whole process; later calls do nothing. */
    static void install(Application app) {
        if (instance != null) {
            return;
        }
        instance = new ChangeUndo(app);
        // The static field keeps the listener reachable, because SharedPreferences holds its
        // listeners weakly.
        instance.prefs.registerOnSharedPreferenceChangeListener(instance);
        app.registerActivityLifecycleCallbacks(instance);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null || !ChangeEffect.movesAlarms(key)) {
            return;
        }
        Object before = seen.get(key);
        Object now = prefs.getAll().get(key);
        // seen is updated even for ignored writes (restoring, onboarding, no change), so the next
        // change is compared with what is actually stored.
        seen.put(key, now);
        if (restoring || Objects.equals(before, now) || resumed instanceof OnboardingActivity) {
            return;
        }
        // Only the first value of a series goes into the batch.
        if (!batch.containsKey(key)) {
            batch.put(key, before);
        }
        // And wait for quiet: changes made close together end up in one batch, and what is
        // saved as before is the value from before all of them.
        handler.removeCallbacks(finishBatch);
        handler.postDelayed(finishBatch, BATCH_MILLIS);
    }

    private void finishBatch() {
        if (batch.isEmpty()) {
            return;
        }
        // Copy and clear first, so a change arriving from here on starts a new batch instead of
        // editing this one.
        Map<String, Object> before = new LinkedHashMap<>(batch);
        batch.clear();
        // What was changed and changed back within the batch leaves nothing to undo.
        boolean changed = false;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            // The batch is undoable if at least one key's starting value differs from its latest
            // value.
            if (!Objects.equals(e.getValue(), seen.get(e.getKey()))) {
                changed = true;
            }
        }
        if (!changed) {
            return;
        }

        ChangeEffect effect = ChangeEffect.between(app, before, null);
        // A settings page writing its defaults over unset keys moves nothing: no change to undo.
        if (effect.isNothing() && before.values().stream().allMatch(Objects::isNull)) {
            return;
        }
        String text = what(before) + " " + effect.describe(app);
        // This replaces any earlier offer that was not yet shown; only the newest batch can be
        // undone.
        pending = new Offer(before, text, System.currentTimeMillis());
        // With no supported screen in front, the offer waits for onActivityResumed.
        if (canShow(resumed)) {
            show(resumed);
        }
    }

    /** A short description of what was changed: the location, one setting, or the opinions in general. */
    private String what(Map<String, Object> before) {
        // A location change wins over any other keys in the same batch.
        if (before.containsKey("location")) {
            return app.getString(R.string.undo_location, DayZmanim.locationName(app));
        }
        if (before.size() > 1) {
            return app.getString(R.string.undo_changed,
                    app.getString(R.string.pref_zmanim_opinions_header));
        }
        // finishBatch never passes an empty map, so here there is exactly one key.
        String key = before.keySet().iterator().next();
        return app.getString(R.string.undo_changed, app.getString(title(key)));
    }

    private static int title(String key) {
        // Keys not listed here fall back to the opinions header.
        switch (key) {
            case "shita_alos": return R.string.pref_shita_alos_title;
            case "shita_tzeis": return R.string.pref_shita_tzeis_title;
            case "shita_candles": return R.string.pref_shita_candles_title;
            case "shita_shabbos_end": return R.string.pref_shita_holy_end_title;
            case "shita_day": return R.string.pref_shita_day_title;
            case "yom_tov_days": return R.string.pref_yom_tov_days_title;
            case "skip_holy_days": return R.string.pref_skip_holy_title;
            default: return R.string.pref_zmanim_opinions_header;
        }
    }

    /** The screens the undo Snackbar may be shown on. */
    private static boolean canShow(Activity a) {
        return a instanceof MainActivity

                || a instanceof SettingsActivity
                || a instanceof LuachMatchActivity;
    }

    /**
     * Shows the pending offer as a Snackbar with an undo action, unless it is older than
     * {@link #PENDING_MILLIS}. The offer is consumed either way.
     */
    private void show(Activity activity) {
        // The offer is cleared before the age check, so a stale offer is discarded rather than
        // kept for a later screen.
        Offer offer = pending;
        pending = null;
        // Made at t and shown at t + 61000 ms, the offer is dropped.
        if (offer == null || System.currentTimeMillis() - offer.madeAt > PENDING_MILLIS) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        Snackbar bar = Snackbar.make(root, offer.text, SHOW_MILLIS)
                .setAction(R.string.reminders_undo, v -> undo(offer));
        // A bar on the root would land under the bottom navigation.
        View nav = activity.findViewById(R.id.nav_view);
        if (nav != null && nav.isShown()) {
            bar.setAnchorView(nav);
        }
        TextView tv = bar.getView().findViewById(
                com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            // The text joins what changed with the effect description, so it may need more than
            // the default line count.
            tv.setMaxLines(5);
        }
        bar.show();
    }

    private void undo(Offer offer) {
        // Drop any batch still waiting, and ignore the writes made below.
        handler.removeCallbacks(finishBatch);
        batch.clear();
        // Writes made while this is set update seen but start no batch.
        restoring = true;
        try {
            SharedPreferences.Editor e = prefs.edit();
            for (Map.Entry<String, Object> entry : offer.before.entrySet()) {
                Object v = entry.getValue();
                // null means the key did not exist before the batch, so it is removed. Every value
                // other than a Boolean is written back as a string.
                if (v == null) {
                    e.remove(entry.getKey());
                } else if (v instanceof Boolean) {
                    e.putBoolean(entry.getKey(), (Boolean) v);
                } else {
                    e.putString(entry.getKey(), v.toString());
                }
            }
            // commit is synchronous, so the restored values are stored before the rescheduling
            // below runs.
            e.commit();
            if (offer.before.containsKey("location")
                    && offer.before.get("location") != null) {
                LocationPicker.setLocation(app, offer.before.get("location").toString());
            } else {
                // Reschedule the alarms and tell listeners to redraw the zmanim.
                AlarmStore.rescheduleAll(app);
                Intent i = new Intent("LOCATION_CHANGED_UPDATE_ZMANIM");
                i.setPackage(app.getPackageName());
                app.sendBroadcast(i);
            }
        } finally {
            // The flag is reset in finally, so a failed write cannot leave later changes
            // unbatched.
            restoring = false;
        }
        ZmanimWidget.updateAll(app);
        // The settings screen shows values it loaded earlier; refresh them.
        if (resumed instanceof SettingsActivity) {
            ((SettingsActivity) resumed).reloadValues();
        }
    }

    // ------------------------------------------------------------------ lifecycle (Application.registerActivityLifecycleCallbacks)

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = activity;
        // An offer made while no suitable screen was in front is shown on the next one.
        if (pending != null && canShow(activity)) {
            show(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // This clears only if the paused screen is still the recorded one, so a late pause of an
        // older screen does not erase a newer one.
        if (resumed == activity) {
            resumed = null;
        }
    }

    public void onActivityCreated(Activity a, Bundle b) { }
    public void onActivityStarted(Activity a) { }
    public void onActivityStopped(Activity a) { }
    public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    public void onActivityDestroyed(Activity a) { }

    /**
     * An immutable snapshot of one batch: the starting values, the Snackbar text and the creation
     * time used for the 60 s limit.
     */
    private static final class Offer {
        final Map<String, Object> before;
        final String text;
        final long madeAt;

        Offer(Map<String, Object> before, String text, long madeAt) {
            this.before = before;
            this.text = text;
            this.madeAt = madeAt;
        }
    }
}
