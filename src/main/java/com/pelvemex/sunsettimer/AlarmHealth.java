/*
 * Checks the device settings that can stop an alarm from being scheduled on time or from being
 * heard, and reports each one as an Item for a Check. all builds the list, adding only the checks
 * that apply to the running API level and to the user's location, follow-location and Shabbos DND
 * preferences. problems and seriousProblems filter that list. A failing Item is serious only when
 * its check flags it; for the notification, channel, full-screen, exact-alarm, volume and DND
 * checks, that depends on whether any alarm is on. fixIntent maps a Check to the settings screen
 * that changes it, and raiseAlarmVolume sets the alarm stream level directly.
 */
package com.pelvemex.sunsettimer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

final class AlarmHealth {
    static final String PREF_CHECK_AFTER_RESTORE = "health_check_after_restore";
    /**
     * Results of dndState; all omits the ALARM_VOLUME item on DND_BLOCKING_NOW, and DO_NOT_DISTURB
     * passes only on DND_OK.
     */
    private static final int DND_BLOCKING_NOW = 1;
    private static final int DND_OK = 0;
    private static final int DND_WOULD_BLOCK = 2;

    private AlarmHealth() {
    }

    /**
     * Each constant holds three string resource ids, passed in the order ok text, problem title,
     * problem body.
     */
    enum Check {
        NOTIFICATIONS(R.string.health_notifications_ok, R.string.perm_notifications_title, R.string.perm_notifications_body),
        ALARM_CHANNEL(R.string.health_channel_ok, R.string.health_channel_title, R.string.health_channel_body),
        FULL_SCREEN(R.string.health_fullscreen_ok, R.string.perm_fullscreen_title, R.string.perm_fullscreen_body),
        EXACT_ALARMS(R.string.health_exact_ok, R.string.perm_exact_title, R.string.perm_exact_body),
        CLOCK(R.string.health_clock_ok, R.string.health_clock_title, R.string.health_clock_body),
        ALARM_VOLUME(R.string.health_volume_ok, R.string.health_volume_title, R.string.health_volume_body),
        DO_NOT_DISTURB(R.string.health_dnd_ok, R.string.health_dnd_title, R.string.health_dnd_body),
        BACKGROUND_RESTRICTED(R.string.health_restricted_ok, R.string.health_restricted_title, R.string.health_restricted_body),
        BATTERY(R.string.health_battery_ok, R.string.health_battery_title, R.string.health_battery_body),
        LOCATION(R.string.health_location_ok, R.string.health_location_title, R.string.health_location_body),
        BACKGROUND_LOCATION(R.string.health_follow_ok, R.string.health_follow_title, R.string.health_follow_body),
        DND_ACCESS(R.string.health_dnd_access_ok, R.string.health_dnd_access_title, R.string.health_dnd_access_body);

        final int body;
        final int ok;
        final int title;

        Check(int ok, int title, int body) {
            this.ok = ok;
            this.title = title;
            this.body = body;
        }
    }

    static final class Item {
        final Check check;
        final boolean ok;
        final boolean serious;

        Item(Check check, boolean ok, boolean serious) {
            this.check = check;
            this.ok = ok;
            // A passing item is never serious, so callers can test serious without also testing
            // ok.
            this.serious = !ok && serious;
        }
    }

    /**
     * Items appear in the order of the add calls below, and problems keeps that order within its
     * two groups.
     */
    static List<Item> all(Context context) {
        List<Item> items = new ArrayList<>();
        // hasAlarms decides whether a failure in an alarm-delivery check counts as serious.
        boolean hasAlarms = AlarmStore.anyOn(context);
        boolean notifications = notificationsAllowed(context);
        items.add(new Item(Check.NOTIFICATIONS, notifications, hasAlarms));
        // The channel check needs notification channels from API 26 and is skipped when
        // notifications are off, since the NOTIFICATIONS item already reports that.
        if (notifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(new Item(Check.ALARM_CHANNEL, alarmChannelLoud(context), hasAlarms));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager = ContextCompat.getSystemService(context, NotificationManager.class);
            // A missing system service is treated as passing here, and the same holds for the
            // service lookups below.
            items.add(new Item(Check.FULL_SCREEN, manager == null || manager.canUseFullScreenIntent(), hasAlarms));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = ContextCompat.getSystemService(context, AlarmManager.class);
            items.add(new Item(Check.EXACT_ALARMS, alarmManager == null || alarmManager.canScheduleExactAlarms(), hasAlarms));
        }
        ClockCheck.Result clock = ClockCheck.check(context);
        // No result from ClockCheck means no CLOCK item; a clock problem is never serious.
        if (clock != null) {
            items.add(new Item(Check.CLOCK, !clock.isOff(), false));
        }
        int dnd = dndState(context);
        // While DND already silences alarms the volume item is left out, so the DO_NOT_DISTURB
        // item reports the problem instead.
        if (dnd != DND_BLOCKING_NOW) {
            items.add(new Item(Check.ALARM_VOLUME, !alarmVolumeMuted(context), hasAlarms));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // DND_BLOCKING_NOW is serious when an alarm is on, while DND_WOULD_BLOCK fails only as
            // a notice.
            items.add(new Item(Check.DO_NOT_DISTURB, dnd == DND_OK, hasAlarms && dnd == DND_BLOCKING_NOW));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = ContextCompat.getSystemService(context, ActivityManager.class);
            items.add(new Item(Check.BACKGROUND_RESTRICTED, activityManager == null || !activityManager.isBackgroundRestricted(), false));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = ContextCompat.getSystemService(context, PowerManager.class);
            items.add(new Item(Check.BATTERY, powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.getPackageName()), false));
        }
        // Location permission is checked only when the stored location is use_current; an unset
        // value reads as new_york and skips the check.
        if ("use_current".equals(MyPreferenceManager.loadString(context, "location", "new_york"))) {
            items.add(new Item(Check.LOCATION, LocationPicker.hasLocationPermission(context), false));
        }
        if (MyPreferenceManager.loadBoolean(context, "follow_location", false)) {
            items.add(new Item(Check.BACKGROUND_LOCATION, LocationFollower.hasBackgroundPermission(context), false));
        }
        if (ShabbosDnd.isEnabled(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            items.add(new Item(Check.DND_ACCESS, ShabbosDnd.hasAccess(context), false));
        }
        return items;
    }

    /**
     * Returns serious items first, then non-serious failures, each in the order all produced them;
     * passing items are dropped.
     */
    static List<Item> problems(Context context) {
        List<Item> serious = new ArrayList<>();
        List<Item> notices = new ArrayList<>();
        for (Item item : all(context)) {
            if (item.serious) {
                serious.add(item);
            } else if (!item.ok) {
                notices.add(item);
            }
        }
        serious.addAll(notices);
        return serious;
    }

    /**
     * Each call runs all again, repeating every system query.
     */
    static List<Item> seriousProblems(Context context) {
        List<Item> serious = new ArrayList<>();
        for (Item item : all(context)) {
            if (item.serious) {
                serious.add(item);
            }
        }
        return serious;
    }

    static boolean notificationsAllowed(Context context) {
        // From API 33 the runtime permission is checked before the app-level switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // A missing NotificationManager counts as allowed.
        NotificationManager manager = ContextCompat.getSystemService(context, NotificationManager.class);
        return manager == null || manager.areNotificationsEnabled();
    }

    private static boolean alarmChannelLoud(Context context) {
        // Before API 26 there are no channels, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationManager manager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (manager == null) {
            return true;
        }
        // The same id is opened by fixIntent for ALARM_CHANNEL. A missing channel counts as loud.
        NotificationChannel channel = manager.getNotificationChannel("alarms");
        // IMPORTANCE_DEFAULT or lower fails the check.
        return channel == null || channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    private static boolean alarmVolumeMuted(Context context) {
        AudioManager audio = ContextCompat.getSystemService(context, AudioManager.class);
        // A missing AudioManager reads as not muted.
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0;
    }

    /**
     * Sets the alarm stream to two thirds of its maximum, rounded, and at least 1. For example, a
     * max of 7 gives 5. The volume UI is shown. Returns false on a SecurityException or if the
     * stream is still muted afterwards.
     */
    static boolean raiseAlarmVolume(Context context) {
        AudioManager audio = ContextCompat.getSystemService(context, AudioManager.class);
        if (audio == null) {
            return false;
        }
        try {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Example: a max of 3 gives 2, and a max of 0 still gives 1.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, Math.max(1, Math.round((max * 2.0f) / 3.0f)), AudioManager.FLAG_SHOW_UI);
        } catch (SecurityException e) {
            return false;
        }
        return !alarmVolumeMuted(context);
    }

    // Returns DND_OK, DND_BLOCKING_NOW when the current filter silences alarms, or DND_WOULD_BLOCK when a priority-only filter would.
    private static int dndState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return DND_OK;
        }
        NotificationManager manager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (manager == null) {
            return DND_OK;
        }
        int filter = manager.getCurrentInterruptionFilter();
        // INTERRUPTION_FILTER_NONE silences alarms, and INTERRUPTION_FILTER_ALARMS lets them through.
        if (filter == NotificationManager.INTERRUPTION_FILTER_NONE) {
            return DND_BLOCKING_NOW;
        }
        if (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
            return DND_OK;
        }
        // Below API 28 the policy is not read, so this stays true and any filter other than NONE
        // gives DND_OK.
        boolean alarmsLeakThrough = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                NotificationManager.Policy policy = manager.getNotificationPolicy();
                // A SecurityException while reading the policy is treated as DND_OK.
                alarmsLeakThrough = policy == null || (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) != 0;
            } catch (SecurityException e) {
                return DND_OK;
            }
        }
        // The priority filter without the alarms category blocks now. Other filters
        // would only block once a priority filter is on.
        return alarmsLeakThrough ? DND_OK : filter != NotificationManager.INTERRUPTION_FILTER_PRIORITY ? DND_WOULD_BLOCK : DND_BLOCKING_NOW;
    }

    /**
     * Screens that need a newer API than the device has fall back to the app's details page;
     * ALARM_VOLUME and LOCATION return null.
     */
    static Intent fixIntent(Context context, Check check) {
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        Intent appDetails = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
        switch (check) {
            case NOTIFICATIONS:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()) : appDetails;
            case ALARM_CHANNEL:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "alarms") : appDetails;
            case FULL_SCREEN:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", packageUri) : appDetails;
            case EXACT_ALARMS:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", packageUri) : appDetails;
            case CLOCK:
                return new Intent("android.settings.DATE_SETTINGS");
            case ALARM_VOLUME:
            case LOCATION:
                return null;
            case DO_NOT_DISTURB:
                return new Intent("android.settings.ZEN_MODE_SETTINGS");
            case DND_ACCESS:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS") : appDetails;
            case BACKGROUND_RESTRICTED:
                return appDetails;
            case BATTERY:
                // From API 31, and below API 23, this opens the app details page; in between it
                // opens the battery optimization list.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? appDetails : new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            // BACKGROUND_LOCATION has no case of its own and lands here.
            default:
                return appDetails;
        }
    }
}
