package com.pelvemex.sunsettimer;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

/// Follows the device location in the background through the passive provider,
/// and the network provider where the device has one, delivering positions to
/// [Receiver].
public final class LocationFollower {

    public static final String PREF = "follow_location";

    private static final String TAG = "LocationFollower";

    /// A location permission and, from Android 10 on, "Allow all the time".
    public static boolean hasBackgroundPermission(Context context) {
        if (!LocationPicker.hasLocationPermission(context)) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each provider gets its own request code. With the same code and the same Intent,
     * getBroadcast would return a single shared PendingIntent, and the network registration would
     * replace the passive one.
     */
    private static final int REQUEST_PASSIVE = 0;
    private static final int REQUEST_NETWORK = 1;

    /// Shortest interval between passive positions.
    private static final long PASSIVE_MIN_MILLIS = 5 * 60_000L;

    /// Shortest interval between network positions.
    private static final long NETWORK_MIN_MILLIS = 30 * 60_000L;
    /**
     * Passed as the minimum distance, so a new position within 1000 m of the last one delivered is
     * not sent again.
     */
    private static final float MIN_METERS = 1000.0F;

    /// Whether following is switched on, the location is the device's, syncing
    /// is on, and the background permission is granted.
    public static boolean isActive(Context context) {
        return MyPreferenceManager.loadBoolean(context, PREF, false)
                && "use_current".equals(MyPreferenceManager.loadString(
                context, "location", "new_york"))
                && MyPreferenceManager.loadBoolean(context, "syncLocation", true)
                && hasBackgroundPermission(context);
    }

    /// Registers for background positions, or removes the registrations when
    /// following is not active.
    public static void sync(Context context) {
        // The PendingIntents and the receiver are built from the application context, which
        // outlives any activity passed in.
        Context app = context.getApplicationContext();
        LocationManager locationManager =
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        PendingIntent passiveIntent = updatesIntent(app, REQUEST_PASSIVE);
        PendingIntent networkIntent = updatesIntent(app, REQUEST_NETWORK);
        try {
            // Inactive means both registrations are removed. Calling sync after any change to a
            // setting is therefore enough, whether following was turned on or off.
            if (!isActive(app)) {
                locationManager.removeUpdates(passiveIntent);
                locationManager.removeUpdates(networkIntent);
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    PASSIVE_MIN_MILLIS, MIN_METERS, passiveIntent);
            /// Some devices have no network provider.
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        NETWORK_MIN_MILLIS, MIN_METERS, networkIntent);
            }
            Log.d(TAG, "Following the location in the background");
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Could not register for background positions", e);
        }
    }

    private static PendingIntent updatesIntent(Context app, int request) {
        // The system writes the position into the intent as an extra, so from Android 12 on the
        // PendingIntent has to be mutable.
        return PendingIntent.getBroadcast(app, request,
                new Intent(app, Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /// Hands background positions to [DeviceLocation], and drops the
    /// registration once following is no longer active.
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            android.location.Location location = intent == null ? null
                    : IntentCompat.getParcelableExtra(intent,
                            LocationManager.KEY_LOCATION_CHANGED, android.location.Location.class);
            // A broadcast with no position in it is ignored.
            if (location == null) return;
            // If following was switched off while still registered, the first position that
            // arrives removes both registrations instead of being used.
            if (!isActive(context)) {
                sync(context);
                return;
            }
            DeviceLocation.onFix(context.getApplicationContext(), location);
        }
    }

    private LocationFollower() {
    }
}
