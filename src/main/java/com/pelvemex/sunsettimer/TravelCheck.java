package com.pelvemex.sunsettimer;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Notices a move. When the device's time zone no longer matches the place the times
 * are for, users who follow the device location get a fresh fix, and users with a
 * preset place get a notification offering to change it or keep it.
 */
public final class TravelCheck {

    /**
     * The keep button's broadcast carries this action and is addressed by class to
     * StartUpBootReceiver.
     */
    static final String ACTION_KEEP = "com.pelvemex.sunsettimer.KEEP_LOCATION";

    /**
     * Channel id shared by createChannel and the notification builder, so the two strings must
     * stay equal.
     */
    static final String CHANNEL = "travel";
    /**
     * One fixed id: a new notice replaces the old one, and cancel() clears it.
     */
    private static final int NOTIFICATION_ID = 3001;

    /** The age of a fix is shown only once it is at least half a day old. */
    private static final long SHOW_AGE_AFTER_MILLIS = 12L * 60L * 60L * 1000L;

    private TravelCheck() {
    }

    static void createChannel(Context context) {
        // Channels exist only from Android 8.0; before that the builder's channel id is ignored
        // and nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.channel_travel),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.channel_travel_description));
        // Creating a channel that already exists only updates its name and description, so calling
        // this on every start does no harm.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Called when the device's time zone may have changed. */
    static void onTimeZoneChanged(Context context) {
        // All work below uses the application context, so it does not depend on the lifetime of
        // the caller's context.
        Context app = context.getApplicationContext();
        // No zone change, for example after returning home: any earlier notice is withdrawn.
        if (!DeviceLocation.zoneChanged(app)) {
            cancel(app);
            return;
        }
        // Users who follow the device get a new fix instead of a question.
        if (LocationFollower.isActive(app)) {
            DeviceLocation.refresh(app, true, false);
        } else {
            notifyMoved(app);
        }
    }

    private static void notifyMoved(Context app) {
        // From Android 13 posting needs the runtime permission; without it the notice is skipped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        boolean current = isCurrentLocation(app);
        String city = DayZmanim.locationName(app);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_place)
                .setContentTitle(app.getString(R.string.travel_title, zoneName(TimeZone.getDefault())))
                .setContentText(current
                        ? app.getString(R.string.travel_text_current)
                        : app.getString(R.string.travel_text_preset, city))
                .setContentIntent(PendingIntent.getActivity(app, 0, MainActivity.updateLocationIntent(app),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .addAction(R.drawable.ic_my_location,
                        app.getString(current ? R.string.travel_action_update : R.string.travel_action_change),
                        PendingIntent.getActivity(app, 1, MainActivity.updateLocationIntent(app),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        if (!current) {
            // Keeping the place is offered only for a preset place. Its request code 0 does not
            // clash with the activity's 0, because broadcast and activity PendingIntents are kept
            // apart.
            Intent keep = new Intent(app, StartUpBootReceiver.class).setAction(ACTION_KEEP);
            builder.addAction(R.drawable.ic_place,
                    app.getString(R.string.travel_action_keep, city),
                    PendingIntent.getBroadcast(app, 0, keep,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Keeps the preset place for the current zone, clears the notification and
     * refreshes the widgets and the shown times.
     */
    static void keep(Context context) {
        Context app = context.getApplicationContext();
        // The zone is recorded before the refreshes below, so the widgets and the times see it.
        DeviceLocation.markPlaceZone(app);
        cancel(app);
        ZmanimWidget.updateAll(app);
        // setPackage keeps this broadcast inside the app.
        app.sendBroadcast(new Intent("LOCATION_CHANGED_UPDATE_ZMANIM")
                .setPackage(app.getPackageName()));
    }

    public static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /** The location warning for the home screen, or null when there is none. */
    public static String warning(Context context) {
        // A missing fix outranks a zone change. The text depends on whether location permission
        // was granted.
        if (DeviceLocation.noFixYet(context)) {
            return context.getString(LocationPicker.hasLocationPermission(context)
                    ? R.string.location_no_fix_warning : R.string.location_no_permission_warning);
        }
        if (!DeviceLocation.zoneChanged(context)) {
            return null;
        }
        String zone = zoneName(TimeZone.getDefault());
        return isCurrentLocation(context)
                ? context.getString(R.string.travel_warning_current, zone)
                : context.getString(R.string.travel_warning_preset, zone, DayZmanim.locationName(context));
    }

    /** Which place the times are for: a name, with the age of an old fix. */
    public static String placeLabel(Context context) {
        String place = DayZmanim.locationName(context);
        String ageText = age(context);
        return ageText == null ? place : context.getString(R.string.location_with_age, place, ageText);
    }

    /** A shorter form of the place line. */
    public static String shortPlaceLabel(Context context) {
        if (DeviceLocation.noFixYet(context)) {
            return context.getString(R.string.location_not_found_short);
        }
        String ageText = age(context);
        return ageText == null ? DayZmanim.locationName(context)
                : context.getString(R.string.location_found_ago, ageText);
    }

    /** The age of the last fix as text once it is old enough to mention, else null. */
    private static String age(Context context) {
        // A fix time of 0 or less means there is no fix, so no age is given. A clock set back
        // gives a negative age and also no text.
        long time = DeviceLocation.fixTime(context);
        long age = System.currentTimeMillis() - time;
        return time > 0 && age >= SHOW_AGE_AFTER_MILLIS ? ago(context, age) : null;
    }

    private static String ago(Context context, long age) {
        // Whole hours, truncated. 30 h shows as hours; from 48 h it switches to whole days, so 71
        // h gives 2 days and 72 h gives 3.
        long hours = age / 3600000L;
        if (hours < 48) {
            return context.getString(R.string.duration_h, (int) hours);
        }
        return context.getString(R.string.duration_d, (int) (hours / 24));
    }

    private static boolean isCurrentLocation(Context context) {
        // Only "use_current" means following the device. An unset preference falls back to
        // "new_york" and so counts as a preset place.
        return "use_current".equals(
                MyPreferenceManager.loadString(context, "location", "new_york"));
    }

    private static String zoneName(TimeZone zone) {
        // The name matches today's daylight-saving state, so a summer move shows the summer name.
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault());
    }
}
