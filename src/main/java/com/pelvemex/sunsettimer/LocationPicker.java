package com.pelvemex.sunsettimer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/// Choosing the zmanim location, and asking for the location permission.
public final class LocationPicker {

    /// Sent within the app whenever the location changes.
    public static final String ACTION_LOCATION_CHANGED = "LOCATION_CHANGED_UPDATE_ZMANIM";

    private static final String SEARCH = "search";

    private LocationPicker() {
    }

    /// Lets the user pick the device's location or a saved place, or open the
    /// city search.
    public static void show(Context context, ActivityResultLauncher<String[]> permissionRequester) {
        boolean hebrew = AppLocale.isHebrew(context);
        List<SavedPlaces.Place> places = SavedPlaces.list(context);
        // The stored value is matched against the values below; "new_york" is the default when
        // nothing has been saved.
        String current = MyPreferenceManager.loadString(context, "location", "new_york");

        List<String> values = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();

        // Values and labels are filled in step, so the index the dialog reports picks both. The
        // device's location comes first, then saved places as "place:" plus the id, and the search
        // comes last.
        values.add("use_current");
        labels.add(context.getString(R.string.location_current));
        for (SavedPlaces.Place place : places) {
            values.add("place:" + place.id);
            labels.add(place.displayName(hebrew));
        }
        values.add(SEARCH);
        labels.add(context.getString(R.string.city_search_open));

        // indexOf gives -1 when the stored location is not listed, and then no item starts
        // checked.
        int checked = values.indexOf(current);
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.location_pick_title)
                .setIcon(R.drawable.ic_place)
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]), checked, (dialog, which) -> {
                    dialog.dismiss();
                    String value = values.get(which);
                    if (SEARCH.equals(value)) {
                        context.startActivity(new Intent(context, CitySearchActivity.class));
                    } else if ("use_current".equals(value) && !hasLocationPermission(context)) {
                        // The location is saved only if the user continues past a dialog;
                        // cancelling leaves the old one. Even then it is saved before the
                        // permission outcome is known, so it can be "use_current" with the
                        // permission still refused.
                        askPermission(context, permissionRequester, () -> setLocation(context, value));
                    } else {
                        setLocation(context, value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /// Either fine or coarse location is enough.
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /// Refreshes the device location when that is the chosen one, asking for
    /// the permission first if needed; otherwise offers the picker.
    public static void update(Context context,
                              ActivityResultLauncher<String[]> permissionRequester) {
        if (!"use_current".equals(
                MyPreferenceManager.loadString(context, "location", "new_york"))) {
            show(context, permissionRequester);
            return;
        }
        if (!hasLocationPermission(context)) {
            // The device's location is already the chosen one, so only the permission is asked
            // for.
            askPermission(context, permissionRequester, () -> { });
            return;
        }
        // Without a usable location source, no refresh is started and the user is told location is
        // off.
        if (DeviceLocation.canRefresh(context)) {
            DeviceLocation.refresh(context, true);
            Toast.makeText(context, R.string.travel_finding, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.travel_location_off, Toast.LENGTH_LONG).show();
        }
    }

    /// Explains why the location is needed before asking for it, or, once the
    /// permission has been refused for good, points to the app's system
    /// settings.
    static void askPermission(Context context,
                              ActivityResultLauncher<String[]> permissionRequester,
                              Runnable andThen) {
        /// Refused for good: asked before, and the system no longer shows a
        /// rationale for either permission.
        boolean asked = MyPreferenceManager.loadBoolean(context, PREF_ASKED, false);
        // Before the first request the system shows no rationale either, which would look the same
        // as a permanent refusal. The saved "asked" flag tells the two apart. The rationale check
        // needs an Activity, so any other context always gets the explanation dialog.
        boolean refused = context instanceof Activity
                && asked
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                (Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                (Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (refused) {
            new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.location_denied_title)
                    .setMessage(R.string.location_denied_body)
                    .setIcon(R.drawable.ic_place)
                    .setPositiveButton(R.string.maker_open_settings, (dialog, which) -> {
                        // The choice is saved before leaving for settings, even though the
                        // permission may still be missing on return.
                        andThen.run();
                        context.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName())));
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.location_why_title)
                .setMessage(R.string.location_why_body)
                .setIcon(R.drawable.ic_place)
                .setPositiveButton(R.string.location_why_continue, (dialog, which) -> {
                    // The flag is saved before the request, so even a system dialog that is
                    // dismissed counts as asked.
                    MyPreferenceManager.save(context, PREF_ASKED, true);
                    andThen.run();
                    // Both permissions are requested because the user may grant only coarse, and
                    // hasLocationPermission accepts either one.
                    permissionRequester.launch(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION});
                })
                .setNegativeButton(R.string.perm_later, null)
                .show();
    }

    /// Set once the user has been asked for the location permission.
    private static final String PREF_ASKED = "asked_location";

    /// Saves the new location and brings the place zone, travel check,
    /// background following, alarms and listeners up to date.
    public static void setLocation(Context context, String value) {
        // The value is saved first because the steps below read it back; for example,
        // LocationFollower.sync checks it through isActive.
        MyPreferenceManager.save(context, "location", value);
        DeviceLocation.markPlaceZone(context);
        TravelCheck.cancel(context);
        LocationFollower.sync(context);
        AlarmStore.rescheduleAll(context);
        Intent intent = new Intent(ACTION_LOCATION_CHANGED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        DeviceLocation.refresh(context, true);
    }
}
