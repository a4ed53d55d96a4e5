package com.pelvemex.sunsettimer;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;

/** Sets up theme, locale, notification channels and background checks at process start. */
public class HalachicAlarmsApp extends Application {

    /** Pick dark or light independently of the device setting. */
    public static final String PREF_THEME_MODE = "theme_mode";
    /** Wallpaper-derived palette on/off. */
    public static final String PREF_DYNAMIC_COLOR = "dynamic_color";
    /** The old Boolean dark-mode switch; migrated away when found. */
    private static final String PREF_LEGACY_THEME = "theme";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before every other startup step.
        CrashLog.install(this);
        // Before the theme mode is read.
        migrateLegacyTheme(this);
        AppLocale.onAppStart(this);
        applyThemeMode(this);
        SettingsTypes.repair(this);
        ChangeUndo.install(this);
        AlarmRingService.createChannels(this);
        TravelCheck.createChannel(this);
        Reminders.createChannel(this);
        HealthWatch.createChannel(this);
        MeatTimer.createChannel(this);
        BeforeShabbos.createChannels(this);
        LocationFollower.sync(this);
        // Dynamic color only while the user hasn't turned it off.
        DynamicColors.applyToActivitiesIfAvailable(this, new DynamicColorsOptions.Builder()
                .setPrecondition((activity, theme) -> usesDynamicColor(activity))
                .build());
    }

    /**
     * Re-applies the locale, recreates the notification channels and refreshes
     * the widgets after a configuration change.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied before the channels below are recreated, so their names resolve in
        // the new language.
        AppLocale.onConfigurationChanged(this);
        // Channel names are resolved when created, so a language change would
        // otherwise leave the notification tray in the old language.
        AlarmRingService.createChannels(this);
        TravelCheck.createChannel(this);
        Reminders.createChannel(this);
        HealthWatch.createChannel(this);
        MeatTimer.createChannel(this);
        BeforeShabbos.createChannels(this);
        // Widgets may show localized text, so they are redrawn after the locale is applied.
        ZmanimWidget.updateAll(this);
    }

    /** {@link AppCompatDelegate#MODE_NIGHT_FOLLOW_SYSTEM} is the default. */
    public static void applyThemeMode(Context context) {
        // A missing or unrecognised value falls through to following the system.
        String mode = prefs(context).getString(PREF_THEME_MODE, "system");
        int night = switch (mode) {
            case "light" -> AppCompatDelegate.MODE_NIGHT_NO;
            case "dark" -> AppCompatDelegate.MODE_NIGHT_YES;
            default -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        };
        AppCompatDelegate.setDefaultNightMode(night);
    }

    public static boolean usesDynamicColor(Context context) {
        // Defaults to on, so only an explicit false turns the wallpaper palette off.
        return prefs(context).getBoolean(PREF_DYNAMIC_COLOR, true);
    }

    /** Once a device carries both keys, the new one wins and the old one
     *  is dropped. */
    private static void migrateLegacyTheme(Context context) {
        android.content.SharedPreferences prefs = prefs(context);
        // The legacy key is removed below, so this migration does its work at most once.
        if (!prefs.contains(PREF_LEGACY_THEME)) return;
        android.content.SharedPreferences.Editor edit = prefs.edit();
        if (!prefs.contains(PREF_THEME_MODE)) {
            // A legacy true becomes "dark"; a legacy false becomes "system", not "light".
            edit.putString(PREF_THEME_MODE,
                    prefs.getBoolean(PREF_LEGACY_THEME, false) ? "dark" : "system");
        }
        // Removed in both branches, including when the new key already existed.
        edit.remove(PREF_LEGACY_THEME).apply();
    }

    private static android.content.SharedPreferences prefs(Context context) {
        // The application context makes every caller read the same default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
