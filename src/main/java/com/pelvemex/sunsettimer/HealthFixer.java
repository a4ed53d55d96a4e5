/*
 * Sends one AlarmHealth check to whatever can resolve it. Notifications on Android 13+ and
 * location can get an in-app permission prompt. Alarm volume is raised on the spot. Every other
 * check uses AlarmHealth.fixIntent, with the app's system details page as the fallback. The
 * activity supplies the permission launchers, and the caller's onChanged callback runs after the
 * volume attempt. A stored flag per permission records that the prompt was shown once.
 */
package com.pelvemex.sunsettimer;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Fixes one problem by deep-linking to the screen that can — falling back to
 * the app's page rather than ever strand the user.
 */
final class HealthFixer {

    private final AppCompatActivity activity;
    private final ActivityResultLauncher<String> notificationPermission;
    private final ActivityResultLauncher<String[]> locationPermission;
    private final Runnable onChanged;

    HealthFixer(AppCompatActivity activity,
                ActivityResultLauncher<String> notificationPermission,
                ActivityResultLauncher<String[]> locationPermission,
                Runnable onChanged) {
        this.activity = activity;
        this.notificationPermission = notificationPermission;
        this.locationPermission = locationPermission;
        this.onChanged = onChanged;
    }

    void fix(AlarmHealth.Check check) {
        // Notifications and location ask in-app when the system will still
        // show the prompt; once permanently refused, only Settings can help.
        if (check == AlarmHealth.Check.NOTIFICATIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The prompt is allowed while the system would still show a rationale, or while the
            // app has never asked. Once both are false, the request counts as permanently refused
            // and control falls through to the fixIntent path below.
            boolean canAsk = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.POST_NOTIFICATIONS)
                    || !MyPreferenceManager.loadBoolean(activity, "asked_notifications", false);
            if (canAsk) {
                MyPreferenceManager.save(activity, "asked_notifications", true);
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                return;
            }
        }

        if (check == AlarmHealth.Check.LOCATION) {
            // A null location launcher means the caller cannot prompt, so the check goes straight
            // to the app details page.
            boolean canAsk = locationPermission != null && (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    || !MyPreferenceManager.loadBoolean(activity, "asked_location_from_check", false));
            if (canAsk) {
                MyPreferenceManager.save(activity, "asked_location_from_check", true);
                locationPermission.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION});
                return;
            }
            // Otherwise only the app's settings page can help.
            open(appDetails());
            return;
        }

        if (check == AlarmHealth.Check.ALARM_VOLUME) {
            // One tap to fix, with no settings screen hop.
            if (!AlarmHealth.raiseAlarmVolume(activity)) {
                android.widget.Toast.makeText(activity, R.string.health_volume_failed,
                        android.widget.Toast.LENGTH_LONG).show();
            }
            // This runs whether or not the raise worked, so the caller re-reads the volume state
            // either way.
            onChanged.run();
            return;
        }

        Intent intent = AlarmHealth.fixIntent(activity, check);
        open(intent != null ? intent : appDetails());
    }

    /**
     * Any RuntimeException from starting the intent, such as no activity handling the deep link,
     * falls back to the app details page.
     */
    void open(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            activity.startActivity(appDetails());
        }
    }

    private Intent appDetails() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + activity.getPackageName()));
    }
}
