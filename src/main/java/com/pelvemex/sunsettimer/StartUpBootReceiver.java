/*
 * Routes each broadcast by its action to one of three paths, and each path ends the method. They
 * are the travel notice's keep action; a time zone change; or a reboot, app update or clock
 * change, which refreshes the alarms and location following. Any other action, or a null intent,
 * does nothing.
 */
package com.pelvemex.sunsettimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the alarms after a reboot, an app update or a change of the clock or time zone, and
 * takes the travel notice's keep button.
 */
public class StartUpBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Checked first and returning, so the keep button never re-arms alarms.
        if (TravelCheck.ACTION_KEEP.equals(action)) {
            TravelCheck.keep(context);
            return;
        }
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // The travel check runs before rescheduling, and this branch returns without the
            // refresh and sync below.
            TravelCheck.onTimeZoneChanged(context);
            // A place that follows the phone takes its zone, so every stored instant may move.
            AlarmStore.rescheduleAll(context);
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)) {
            // AlarmManager forgets every registration on a reboot.
            AlarmStore.refresh(context);
            LocationFollower.sync(context);
        }
    }
}
