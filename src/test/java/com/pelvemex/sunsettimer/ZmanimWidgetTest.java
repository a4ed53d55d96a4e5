/*
 * Places a ZmanimWidget through the shadow widget manager and checks what it shows against
 * DayZmanim for today. It then follows the refresh alarm the widget schedules: firing the alarm
 * sets the same pending intent again, and disabling the widget removes it.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J43: the widget placed on the home screen, its refresh alarm firing, and its removal. */
@RunWith(RobolectricTestRunner.class)
public class ZmanimWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPrefs() {
        MyPreferenceManager.mPrefs = null;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsTheNextZmanAndRefreshesAfterIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ZmanimWidget.class, R.layout.widget_zmanim);
        long now = System.currentTimeMillis();
        DayZmanim day = DayZmanim.today(app);
        DayZmanim.Zman next = day.upcoming(app, now, 1).get(0);
        View shown = widgets.getViewFor(id);
        // After sunset the widget shows the day and month in a from-sunset wording; otherwise it
        // shows the full Hebrew date.
        assertEquals(day.afterSunset ? app.getString(R.string.widget_from_sunset, day.hebrewDayMonth) : day.hebrewDate,
                text(shown, R.id.widget_hebrew));
        assertEquals(next.label, text(shown, R.id.widget_zman_name));
        assertEquals(app.getString(R.string.today_no_alarms_title), text(shown, R.id.widget_alarm_text));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm refresh = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, refresh.getType());
        // The refresh is due after now and no later than one second past the next zman, so the
        // shown zman is replaced soon after it passes.
        assertTrue(refresh.getTriggerAtMs() <= next.millis + 1000 && refresh.getTriggerAtMs() > now);

        // Cancelling first means any alarm found afterwards can only be one set again by
        // onReceive.
        app.getSystemService(AlarmManager.class).cancel(refresh.operation);
        new ZmanimWidget().onReceive(app, shadowOf(refresh.operation).getSavedIntent());
        // Equal operations show that the reschedule reuses the same pending intent.
        assertEquals(refresh.operation, alarms.getNextScheduledAlarm().operation);

        new ZmanimWidget().onDisabled(app);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
