/*
 * Checks the settings screens built from xml/root_preferences under Robolectric. Pages are opened
 * through SettingsActivity.intent and read from the fragment in R.id.settings; the tests then
 * check that every page opens with its title in the toolbar and that preferences have the expected
 * classes. They also check that the "turned off" notification opens the reminders page, that
 * SettingsTypes.repair coerces stored values to their declared types, and that SettingsSearch
 * finds each reminder. The last test holds every xml default equal to the default the code uses.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** xml/root_preferences as SettingsActivity, the search, SettingsTypes and the readers use it. */
@RunWith(RobolectricTestRunner.class)
public class RootPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void freshPrefs() {
        MyPreferenceManager.mPrefs = null; // it caches the prefs of an earlier test's app
    }

    /**
     * setup() runs the activity through resume, and idling the main looper lets posted fragment
     * work finish before the page is read.
     */
    private static SettingsActivity open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The shown page is whichever SettingsFragment currently sits in the settings container.
     */
    private static SettingsActivity.SettingsFragment page(SettingsActivity activity) {
        return (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void rootAndEveryPageOpen() {
        PreferenceScreen root = page(open(SettingsActivity.intent(app, null, null))).getPreferenceScreen();
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            String key = root.getPreference(i).getKey();
            if (key != null && key.startsWith(SettingsActivity.SettingsFragment.PAGE_PREFIX)) pages.add(key);
        }
        assertTrue(pages.containsAll(Arrays.asList("page_location", "page_minhag", "page_reminders", "page_alarms")));
        // Copied into a HashMap because Map.of is immutable and entries are removed as they are
        // found; each key must appear on some page as the given preference class.
        Map<String, Class<?>> casts = new HashMap<>(Map.of("follow_location", SwitchPreferenceCompat.class,
                "rebbe_yahrzeits", SwitchPreferenceCompat.class, "daily_learning", MultiSelectListPreference.class));
        for (String key : pages) {
            SettingsActivity activity = open(SettingsActivity.intent(app, key, null));
            SettingsActivity.SettingsFragment shown = page(activity);
            assertEquals(key, shown.getPreferenceScreen().getKey());
            assertEquals(shown.getPreferenceScreen().getTitle().toString(),
                    ((MaterialToolbar) activity.findViewById(R.id.settings_toolbar)).getTitle().toString());
            activity.reloadValues(); // casts the day lists and skip_holy_days where they are
            // An entry is removed only when its key exists on this page and the preference there
            // has the expected class.
            casts.entrySet().removeIf(e -> shown.findPreference(e.getKey()) != null
                    && e.getValue().isInstance(shown.findPreference(e.getKey())));
        }
        // The message lists any keys never found, or found with the wrong class.
        assertTrue(casts.toString(), casts.isEmpty());
    }

    @Test
    public void turnedOffNotificationOpensTheRemindersPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.createChannel(app);
        // The receiver is called directly with the turn-off action for the omer reminder, which
        // posts the "turned off" notice.
        new Reminders.Receiver().onReceive(app, new Intent(Reminders.ACTION_TURN_OFF).putExtra("key", "remind_omer"));
        Intent tap = null;
        // Among all posted notifications, the one whose tap targets SettingsActivity is kept.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Intent content = shadowOf(n.contentIntent).getSavedIntent();
            if (SettingsActivity.class.getName().equals(content.getComponent().getClassName())) tap = content;
        }
        assertNotNull(tap);
        SettingsActivity.SettingsFragment shown = page(open(tap));
        assertEquals("page_reminders", shown.getPreferenceScreen().getKey());
        assertFalse(((SwitchPreferenceCompat) shown.findPreference("remind_omer")).isChecked());
    }

    @Test
    public void repairFollowsTheDeclaredTypes() {
        // A JSON text that must survive repair unchanged.
        String history = "[{\"at\":1}]";
        prefs.edit().putString("remind_omer", " TRUE ").putInt("snooze_minutes", 10)
                .putString("displayed_zmanim", "Daf_Yomi").putString("alarm_history", history)
                .putInt("meat_wait", 360).putString("learning_time", "1290").commit();
        // After repair: the padded " TRUE " text becomes the Boolean true, the int 10 becomes the
        // text "10", a text stored where a set belongs is removed, and the int meat wait and text
        // learning time keep their types.
        SettingsTypes.repair(app);
        assertEquals(true, prefs.getAll().get("remind_omer"));
        assertEquals("10", prefs.getAll().get("snooze_minutes"));
        assertFalse(prefs.contains("displayed_zmanim"));
        assertEquals(history, prefs.getString("alarm_history", null));
        assertEquals(360, prefs.getAll().get("meat_wait"));
        assertEquals("1290", prefs.getAll().get("learning_time"));
    }

    @Test
    public void searchFindsEveryReminderOnItsPage() {
        SettingsActivity activity = open(SettingsActivity.intent(app, null, null));
        List<SettingsSearch.Entry> index = SettingsSearch.build(activity);
        SettingsSearch.Entry omer = null;
        for (ReminderTypes.Type type : ReminderTypes.ALL) {
            SettingsSearch.Entry hit = null;
            for (SettingsSearch.Entry e : SettingsSearch.find(index, app.getString(type.title)))
                if (e.key.equals(type.key)) hit = e;
            assertNotNull(type.key, hit);
            assertEquals("page_reminders", hit.page);
            if (type.key.equals("remind_omer")) omer = hit;
        }
        // Searching the location page's title returns the page itself first.
        assertEquals("page_location", SettingsSearch.find(index, app.getString(R.string.settings_page_location)).get(0).key);
        // Opening the omer hit must switch the activity to the page that holds it.
        activity.openResult(omer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("page_reminders", page(activity).getPreferenceScreen().getKey());
    }

    /** Showing a page writes every xml default: each must be what the code reads when unset. */
    @Test
    public void xmlDefaultsAreTheCodeDefaults() {
        // Cleared first so only the values written by setDefaultValues remain.
        prefs.edit().clear().commit();
        // readAgain true makes every default be written even if the defaults were applied before.
        PreferenceManager.setDefaultValues(app, R.xml.root_preferences, true);
        Map<String, Object> code = new HashMap<>();
        for (ReminderTypes.Type type : ReminderTypes.ALL) code.put(type.key, type.onByDefault);
        // Alternating key and value pairs, read two at a time below, beside the reminder types'
        // own defaults.
        Object[] pairs = {
                "syncLocation", true, "follow_location", false, "israeli_days", IsraeliDays.USUAL,
                "transliteration", "off", "shita_alos", "min:72", "shita_tzeis", "min:50",
                "shita_day", Shitos.DAY_SUNRISE, "shita_candles", Shitos.CANDLES_AUTO,
                "shita_shabbos_end", Shitos.HOLY_END_SAME, "rebbe_yahrzeits", false,
                "omer_middah", true, "omer_bracha", true, "reminder_morning", "540",
                "chanukah_time", "tzeis", "kiddush_levana_from", "3", "remind_shnayim_mikra_day", "5",
                "remind_chametz_sale", "7", "remind_fast_minor", "evening", "remind_fast_before", "60",
                "ring_mode", RingMode.SOUND.value,
                "vibrate_first_seconds", String.valueOf(RingMode.DEFAULT_VIBRATE_FIRST_SECONDS),
                "rising_volume", true, "snooze_minutes", "5", "snooze_show_actual", true,
                "warn_alarm_problems", true, "skip_holy_days", true, "shabbos_dnd", false,
                "holy_summary", false, "holy_summary_hours", "2", "last_call", false,
                "last_call_minutes", "5", "last_call_chime", false, "language", "english",
                "show_why", false, "tefillah_card", TefillahCard.CHANGES, "app_language", "system",
                "theme_mode", "system", "dynamic_color", true, "whats_new_show", true,
                "displayed_zmanim", new HashSet<>(Arrays.asList(app.getResources().getStringArray(R.array.infos_values))),
                "zman_seconds", "never", "moon_card", true, "meat_timer", true, "seasonal_touches", true,
        };
        for (int i = 0; i < pairs.length; i += 2) code.put((String) pairs[i], pairs[i + 1]);
        // Compares the whole map, so a key the xml writes but the list leaves out, or a value of
        // another type (the text "540" against an int), fails.
        assertEquals(code, prefs.getAll());
    }
}
