/*
 * Exercises the meat-and-milk timer through the main screen's card and the home-screen widget,
 * then reads the state back through MeatTimer. Setup clears cached preferences, marks onboarding
 * done and creates one widget instance, whose views widgetLine reads. While a wait runs, the card
 * and the widget must show the same allowedFrom text, and the card swaps its start button for a
 * stop button.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** J23: the meat-and-milk timer started from its Today card, and from the widget's meat row. */
@RunWith(RobolectricTestRunner.class)
public class MeatCardTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widget;

    @Before
    public void freshPreferencesAndAWidget() {
        MyPreferenceManager.mPrefs = null;
        MyPreferenceManager.save(context, "onboarded", true);
        // The shadow widget manager lets the test create a widget and inspect its current views
        // without a launcher.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widget = widgets.createWidget(ZmanimWidget.class, R.layout.widget_zmanim);
    }

    private String widgetLine() {
        return text(widgets.getViewFor(widget).findViewById(R.id.widget_meat_text));
    }

    @Test
    public void cardAsksTheWaitStartsAndStops() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View card = activity.findViewById(R.id.meat_card);
        assertEquals(context.getString(R.string.meat_wait_unset), text(card.findViewById(R.id.meat_detail)));

        // No wait chosen yet: the first tap asks for it, and picking six hours starts the timer.
        card.findViewById(R.id.meat_start).performClick();
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice in the wait list is six hours, saved as 360 minutes.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // now is read after the start, so it falls inside the running wait and until gives that
        // wait's end.
        long now = System.currentTimeMillis();
        assertEquals(360, MeatTimer.waitMinutes(context, MeatTimer.Kind.MEAT));
        assertEquals(MeatTimer.Kind.MEAT, MeatTimer.running(context, now));
        String allowed = MeatTimer.allowedFrom(context, MeatTimer.Kind.MEAT, MeatTimer.until(context, now));
        assertEquals(allowed, text(card.findViewById(R.id.meat_status)));
        assertEquals(View.GONE, card.findViewById(R.id.meat_start).getVisibility());
        // Starting from the card also refreshes the widget, whose line matches the card's status.
        assertEquals(allowed, widgetLine());

        card.findViewById(R.id.meat_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MeatTimer.running(context, now));
        // Stopping must cancel the wake-up: no scheduled alarm may still carry ACTION_DONE.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            assertNotEquals(MeatTimer.ACTION_DONE, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(View.VISIBLE, card.findViewById(R.id.meat_start).getVisibility());
        // After a stop the widget line reads meat_just_finished, not the allowed time.
        assertEquals(context.getString(R.string.meat_just_finished), widgetLine());
    }

    @Test
    public void widgetRowStartsTheChosenWait() {
        // The wait is set beforehand so the widget tap has a wait to start; updateAll builds the
        // widget's views so the row can be clicked.
        MeatTimer.setWait(context, MeatTimer.Kind.MEAT, 180);
        ZmanimWidget.updateAll(context);
        widgets.getViewFor(widget).findViewById(R.id.widget_meat).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long now = System.currentTimeMillis();
        assertEquals(MeatTimer.Kind.MEAT, MeatTimer.running(context, now));
        assertEquals(MeatTimer.allowedFrom(context, MeatTimer.Kind.MEAT, MeatTimer.until(context, now)), widgetLine());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
