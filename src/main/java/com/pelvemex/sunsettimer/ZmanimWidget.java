/*
 * Renders a home-screen app widget and keeps it current. System updates, size changes and its own
 * refresh broadcast all lead to updateAll, which computes the day, the next zman and the next
 * alarm once and builds RemoteViews for every placed instance. It then arms one alarm that fires
 * at the next zman or the next midnight in the location's or the device's zone, whichever is
 * earlier, and whose broadcast comes back through onReceive. Rows are shown or hidden by each
 * instance's reported height. The refresh alarm is cancelled when the last instance is removed.
 */
package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Home-screen widget: the Hebrew date, the next zman with its countdown, the next alarm and
 * the meat wait. Uses the {@code widget_dynamic_*} colours on Android 12+ when the app uses
 * dynamic colour. The next zman's countdown runs as a chronometer on API 24+.
 */
public class ZmanimWidget extends AppWidgetProvider {

    private static final String TAG = "ZmanimWidget";
    /** Below this height the header is hidden (dp). */
    private static final int HEADER_MIN_HEIGHT_DP = 100;
    /** Below this height the holiday, alarm and meat rows are hidden (dp). */
    private static final int FULL_MIN_HEIGHT_DP = 150;
    /**
     * Action that the refresh alarm broadcasts back to this provider; onReceive matches on it.
     */
    static final String ACTION_REFRESH = "com.pelvemex.sunsettimer.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // Size changed: re-evaluate the compact layout.
        updateAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and onDisabled.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            updateAll(context);
        }
    }

    /** Re-render every placed widget instance at the current moment, then arm the next refresh. */
    public static void updateAll(Context context) {
        // All work below uses the application context, which outlives the receiver that called
        // this.
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager == null) return;
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(app, ZmanimWidget.class));
        // With no placed instances this returns before scheduling, so no refresh alarm is armed.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        // now is read once, so every instance and the refresh schedule agree on the same moment.
        long now = System.currentTimeMillis();
        DayZmanim day = DayZmanim.today(app);
        List<DayZmanim.Zman> upcoming = day.upcoming(app, now, 1);
        // An empty list means no zman remains today, and next stays null.
        DayZmanim.Zman next = upcoming.isEmpty() ? null : upcoming.get(0);
        AlarmData alarm = AlarmStore.next(app);
        for (int appWidgetId : appWidgetIds) {
            manager.updateAppWidget(appWidgetId, views(app,
                    manager.getAppWidgetOptions(appWidgetId), day, next, alarm, now));
        }
        scheduleRefresh(app, day, next, now);
    }

    private static RemoteViews views(Context context, Bundle options, DayZmanim day,
                                     DayZmanim.Zman next, AlarmData alarm, long now) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_zmanim);
        views.setTextViewText(R.id.widget_hebrew,
                day.afterSunset
                        ? context.getString(R.string.widget_from_sunset, day.hebrewDayMonth)
                        : day.hebrewDate);
        views.setTextViewText(R.id.widget_holiday, day.holiday);
        // Location label: when the time zone has changed, show a prompt to update the
        // location instead of the place label.
        boolean zoneChanged = DeviceLocation.zoneChanged(context);
        views.setTextViewText(R.id.widget_location,
                zoneChanged ? context.getString(R.string.widget_location_moved)
                        : TravelCheck.shortPlaceLabel(context));

        if (next == null) {
            views.setTextViewText(R.id.widget_zman_name, "");
            views.setTextViewText(R.id.widget_zman_time, "");
            views.setViewVisibility(R.id.widget_countdown, View.GONE);
            views.setViewVisibility(R.id.widget_countdown_text, View.GONE);
        } else {
            views.setTextViewText(R.id.widget_zman_name, next.label);
            views.setTextViewText(R.id.widget_zman_time, day.format(context, next.millis));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The chronometer counts against elapsedRealtime, so the wall-clock gap to the
                // zman is added to the current elapsed time. For example, a zman 90 s away gives a
                // base of elapsedRealtime + 90000, and the countdown reaches zero at the zman.
                long base = SystemClock.elapsedRealtime() + (next.millis - now);
                // Passing "%s" leaves a placeholder in the localized template, which the
                // chronometer fills with its running time.
                views.setChronometer(R.id.widget_countdown, base,
                        context.getString(R.string.in_duration, "%s"), true);
                views.setChronometerCountDown(R.id.widget_countdown, true);
                views.setViewVisibility(R.id.widget_countdown, View.VISIBLE);
                views.setViewVisibility(R.id.widget_countdown_text, View.GONE);
            } else {
                // Before API 24 this text is static and only changes at the next refresh.
                views.setTextViewText(R.id.widget_countdown_text,
                        AlarmText.countdown(context, next.millis, now));
                views.setViewVisibility(R.id.widget_countdown, View.GONE);
                views.setViewVisibility(R.id.widget_countdown_text, View.VISIBLE);
            }
        }

        views.setTextViewText(R.id.widget_alarm_text, alarmLine(context, alarm, now));

        // A height of 0 means no size was reported, and the widget is then treated as full size.
        // For example, 120 dp shows the header but hides the holiday, alarm and meat rows.
        int heightDp = heightDp(options);
        boolean showHeader = heightDp == 0 || heightDp >= HEADER_MIN_HEIGHT_DP;
        boolean fullHeight = heightDp == 0 || heightDp >= FULL_MIN_HEIGHT_DP;
        views.setViewVisibility(R.id.widget_header, showHeader ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_holiday,
                fullHeight && day.holiday != null ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_alarm,
                fullHeight ? View.VISIBLE : View.GONE);
        bindMeat(context, views, fullHeight, now);

        // Extras are not part of PendingIntent matching, so the distinct request codes keep the
        // alarms-tab intent from overwriting the plain open intent under FLAG_UPDATE_CURRENT.
        views.setOnClickPendingIntent(android.R.id.background, openApp(context, 0, null));
        views.setOnClickPendingIntent(R.id.widget_alarm, openApp(context, 1, "alarms"));

        // Dynamic colours need both API 31 and the app's dynamic-colour setting; otherwise the
        // layout's own colours stay.
        boolean dynamic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && HalachicAlarmsApp.usesDynamicColor(context);
        if (dynamic) {
            views.setColorStateList(android.R.id.background, "setBackgroundTintList", R.color.widget_dynamic_surface);
            views.setColorStateList(R.id.widget_hebrew, "setTextColor", R.color.widget_dynamic_on_surface_variant);
            views.setColorStateList(R.id.widget_holiday, "setTextColor", R.color.widget_dynamic_primary);
            views.setColorStateList(R.id.widget_zman_name, "setTextColor", R.color.widget_dynamic_on_surface);
            views.setColorStateList(R.id.widget_zman_time, "setTextColor", R.color.widget_dynamic_primary);
            views.setColorStateList(R.id.widget_countdown, "setTextColor", R.color.widget_dynamic_on_surface_variant);
            views.setColorStateList(R.id.widget_alarm_icon, "setImageTintList", R.color.widget_dynamic_primary);
            views.setColorStateList(R.id.widget_alarm_text, "setTextColor", R.color.widget_dynamic_on_surface);
            views.setColorStateList(R.id.widget_meat_icon, "setImageTintList", R.color.widget_dynamic_primary);
            views.setColorStateList(R.id.widget_meat_text, "setTextColor", R.color.widget_dynamic_on_surface);
        }

        // The error colour for a changed zone takes precedence over both the dynamic and the
        // static variant colour.
        int locationColor = zoneChanged ? R.color.md_error
                : dynamic ? R.color.widget_dynamic_on_surface_variant
                : R.color.md_onSurfaceVariant;
        // setColorStateList with a resource ID exists only from API 31; older versions resolve the
        // colour to a single int here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(R.id.widget_location, "setTextColor", locationColor);
        } else {
            views.setTextColor(R.id.widget_location, ContextCompat.getColor(context, locationColor));
        }

        if (zoneChanged) {
            // This uses its own request code 2, so it stays separate from the open-app intents.
            views.setOnClickPendingIntent(R.id.widget_location, PendingIntent.getActivity(context, 2,
                    MainActivity.updateLocationIntent(context),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            views.setOnClickPendingIntent(R.id.widget_location, openApp(context, 0, null));
        }
        return views;
    }

    /** One line for the next alarm: its time, its day, and its name or else its repeat rule. */
    private static String alarmLine(Context context, AlarmData alarm, long now) {
        if (alarm == null) return context.getString(R.string.today_no_alarms_title);
        // A name made only of whitespace counts as unnamed and falls back to the repeat rule.
        boolean named = alarm.alarmName != null && !alarm.alarmName.trim().isEmpty();
        return context.getString(R.string.widget_alarm_line,
                AlarmText.timeWithAmPm(context, alarm.alarmTimeMiliseconds),
                AlarmText.day(context, alarm.alarmTimeMiliseconds, now),
                named ? alarm.alarmName.trim() : AlarmText.rule(context, alarm));
    }

    private static int heightDp(Bundle options) {
        // The larger of the reported max and min heights is used; for example, min 110 and max 180
        // gives 180. A missing key reads as 0.
        if (options == null) return 0;
        return Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
    }

    /** The meat row: hidden unless shown and at full height; the allowed time while a wait runs,
     * otherwise "just finished", tapping to start a new meat wait when one is configured. */
    private static void bindMeat(Context context, RemoteViews views, boolean fullHeight, long now) {
        boolean visible = fullHeight && MeatTimer.isShown(context);
        views.setViewVisibility(R.id.widget_meat, visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        MeatTimer.Kind running = MeatTimer.running(context, now);
        if (running != null) {
            views.setTextViewText(R.id.widget_meat_text, MeatTimer.allowedFrom(
                    context, running, MeatTimer.until(context, now)));
            views.setOnClickPendingIntent(R.id.widget_meat, openApp(context, 3, null));
        } else {
            views.setTextViewText(R.id.widget_meat_text, context.getString(R.string.meat_just_finished));
            views.setOnClickPendingIntent(R.id.widget_meat,
                    MeatTimer.waitMinutes(context, MeatTimer.Kind.MEAT) > 0
                            ? MeatTimer.startIntent(context, MeatTimer.Kind.MEAT)
                            : openApp(context, 3, null));
        }
    }

    private static PendingIntent openApp(Context context, int requestCode, String openTab) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (openTab != null) intent.putExtra("open_tab", openTab);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Refresh one second after the next zman or the next midnight of the location's or the
     * device's zone, whichever comes first. */
    private static void scheduleRefresh(Context app, DayZmanim day,
                                        DayZmanim.Zman next, long now) {
        // Both zones are checked because their dates can roll over at different instants. For
        // example, if the device zone reaches midnight an hour before the location's, that earlier
        // midnight wins.
        long when = Math.min(nextMidnight(day.location.getTimeZoneObject(), now),
                nextMidnight(TimeZone.getDefault(), now));
        if (next != null) when = Math.min(when, next.millis);
        // The extra second places the recomputation strictly after the zman or midnight it was
        // aimed at.
        when += 1000;
        AlarmManager am = alarmManager(app);
        PendingIntent pending = refreshIntent(app);
        // A SecurityException from setExact also falls back to an inexact alarm, so a refresh is
        // still armed.
        try {
            // Without the exact-alarm grant on API 31+, use an inexact alarm instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // RTC does not wake the device; the refresh is delivered once the device is awake.
                am.set(AlarmManager.RTC, when, pending);
            } else {
                am.setExact(AlarmManager.RTC, when, pending);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Exact alarm not permitted, using inexact refresh", e);
            am.set(AlarmManager.RTC, when, pending);
        }
    }

    private static long nextMidnight(TimeZone zone, long now) {
        // Adding a day and then zeroing the time gives the next midnight. For example, 23:30 on
        // the 5th gives 00:00 on the 6th in that zone.
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static PendingIntent refreshIntent(Context context) {
        // The same request code and action give an equal PendingIntent on every call, so each
        // schedule replaces the previous alarm instead of adding another.
        Intent intent = new Intent(context, ZmanimWidget.class).setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onDisabled(Context context) {
        // The PendingIntent rebuilt here matches the one that was scheduled, so this cancels the
        // pending refresh.
        alarmManager(context).cancel(refreshIntent(context));
    }
}
