package com.pelvemex.sunsettimer;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * The app's own language choice — "system", "en" or "iw".
 *
 * On API 33+ the platform's per-app locale ({@link LocaleManager}) is
 * mirrored into the stored choice. Below 33 the stored choice is
 * handed to AppCompat and laid over the application resources
 * directly (see {@link #applyToProcess}).
 */
public final class AppLocale {
    public static final String SYSTEM = "system";
    public static final String HEBREW = "iw";
    public static final String ENGLISH = "en";
    public static final String PREF = "app_language";

    private AppLocale() {
    }

    /**
     * Applies or mirrors the choice when the app starts.
     */
    public static void onAppStart(@NonNull Context context) {
        // On 33+ the system holds the per-app locale, so the stored choice follows it; applying
        // the stored one here would undo a change made in system Settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mirrorSystem(context);
        } else {
            // Below 33 both run: AppCompat is given the choice, and applyToProcess overlays it on
            // the application resources.
            AppCompatDelegate.setApplicationLocales(toLocales(stored(context)));
            applyToProcess(context);
        }
    }

    /**
     * On a configuration change: mirror the system's per-app choice on
     * 33+, otherwise reapply the stored one.
     */
    public static void onConfigurationChanged(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mirrorSystem(context);
        } else {
            applyToProcess(context);
        }
    }

    /**
     * Persists and applies a choice — "system", "en", or "iw".
     */
    public static void set(@NonNull Context context, @NonNull String tag) {
        MyPreferenceManager.save(context, PREF, tag);
        // AppCompat handles every version; on 33+ it updates the system's per-app locale, which
        // mirrorSystem reads back on later starts.
        AppCompatDelegate.setApplicationLocales(toLocales(tag));
        // Below 33 also overlay the application resources directly
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) applyToProcess(context);
    }

    /**
     * Whether the most-preferred locale of the context's configuration
     * is Hebrew.
     */
    public static boolean isHebrew(@NonNull Context context) {
        LocaleListCompat locales =
                ConfigurationCompat.getLocales(context.getResources().getConfiguration());
        // Only the first locale counts; Hebrew listed as a second choice still reads as not
        // Hebrew.
        Locale best = locales.get(0);
        if (best == null) return false;
        String language = best.getLanguage();
        // Hebrew can report its language as the older code "iw" or as "he", so both are accepted.
        return HEBREW.equals(language) || "he".equals(language);
    }

    // ---- Android 13+: folding per-app locales into our own choice ----

    /**
     * Adopts the locale the system holds for this app — a per-app
     * change made in system Settings must be followed, not reverted.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static void mirrorSystem(@NonNull Context context) {
        LocaleManager manager = context.getSystemService(LocaleManager.class);
        if (manager == null) return;
        String mapped = fromLocales(LocaleListCompat.wrap(manager.getApplicationLocales()));
        // Writes only when the two differ, sparing a preference write on every start.
        if (!mapped.equals(stored(context)))
            MyPreferenceManager.save(context, PREF, mapped);
    }

    @NonNull
    private static String stored(@NonNull Context context) {
        return MyPreferenceManager.loadString(context, PREF, SYSTEM);
    }

    @NonNull
    private static LocaleListCompat toLocales(@NonNull String tag) {
        // Any other tag, "system" or an unknown one, becomes the empty list, meaning follow the
        // device.
        return (ENGLISH.equals(tag) || HEBREW.equals(tag))
                ? LocaleListCompat.forLanguageTags(tag)
                : LocaleListCompat.getEmptyLocaleList();
    }

    @NonNull
    private static String fromLocales(@NonNull LocaleListCompat locales) {
        Locale best = locales.isEmpty() ? null : locales.get(0);
        // No per-app locale set maps to "system".
        if (best == null) return SYSTEM;
        String language = best.getLanguage();
        // Any non-Hebrew language folds to "en", the only other choice.
        return (HEBREW.equals(language) || "he".equals(language)) ? HEBREW : ENGLISH;
    }

    /**
     * Sets the chosen locale (or the device's, for "system") as the
     * default locale and onto the application context's resources.
     */
    private static void applyToProcess(@NonNull Context context) {
        String tag = stored(context);
        // An unrecognised stored tag is treated the same as "system".
        Locale locale = (SYSTEM.equals(tag) || (!ENGLISH.equals(tag) && !HEBREW.equals(tag)))
                // Follow the device language
                ? ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0)
                : new Locale(tag);
        if (locale == null) return;
        // Setting the default as well covers formatters that read Locale.getDefault(), such as
        // those in AnniversaryText.
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        // Built from a copy so the resources' current configuration is changed only through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
