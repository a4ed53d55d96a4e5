/*
 * Drives MainActivity's Today tab under Robolectric. A test stores an alarm or none, launches,
 * idles the main looper, then reads the next-alarm card, the coming-up rows or the location chip.
 * click() performs a view click, idles, and returns the fragment tagged alarm_editor, so a test
 * can read what the click opened. The cached preferences are reset before each test, so saved
 * values come from that test alone.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the Today tab, the first tab the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class TodayTabTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        MyPreferenceManager.mPrefs = null;
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("alarm_editor");
    }

    @Test
    public void showsTheNextAlarmAndTheComingZmanimAndOpensTheAlarm() {
        // A daily alarm last set for yesterday: the start moves it to its next ring.
        AlarmData stored = new AlarmData(1, 0, true, 10, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE,
                System.currentTimeMillis() - 86_400_000L, AlarmRepeatTypeEnum.DAILY.getValue(), "Shacharis");
        // The current number and the alarm count are saved beside the list, under keys taken from
        // string resources.
        MyPreferenceManager.save(context, context.getString(R.string.currAlarmNum), 1);
        MyPreferenceManager.save(context, context.getString(R.string.numOfAlarms), 1);
        MyPreferenceManager.saveAlarmDataArrayList(context, context.getString(R.string.alarmXML),
                new ArrayList<>(Collections.singletonList(stored)));

        MainActivity activity = launch();

        // Read after launch, so the expected time is the moved one.
        AlarmData next = AlarmStore.next(context);
        assertEquals(AlarmText.time(context, next.alarmTimeMiliseconds), text(activity, R.id.next_alarm_time));
        assertTrue(text(activity, R.id.next_alarm_rule).contains("Shacharis"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next_alarm_countdown).getVisibility());
        LinearLayout comingUp = activity.findViewById(R.id.coming_up_rows);
        // Five coming-up zmanim. The first has a visible progress bar whose value stays within 0
        // to 1000.
        assertEquals(5, comingUp.getChildCount());
        assertEquals(View.VISIBLE,
                comingUp.getChildAt(0).findViewById(R.id.zman_progress).getVisibility());
        int progress = ((LinearProgressIndicator) comingUp.getChildAt(0).findViewById(R.id.zman_progress)).getProgress();
        assertTrue(progress >= 0 && progress <= 1000);

        Fragment editor = click(activity, R.id.next_alarm_card);
        // The editor receives the alarm through an "AlarmData" argument that contains its label.
        assertTrue(editor.getArguments().getString("AlarmData").contains("Shacharis"));
    }

    @Test
    public void withoutAlarmsAddOpensANewOneAndSeeAllOpensTheZmanim() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_alarm_content).getVisibility());

        Fragment editor = click(activity, R.id.add_alarm_button);
        // A new alarm has no "AlarmData" argument; the check accepts either no arguments at all or
        // arguments without that key.
        assertNull(editor.getArguments() == null ? null : editor.getArguments().getString("AlarmData"));

        activity.findViewById(R.id.all_zmanim).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "See all" switches the bottom navigation to navigation_home.
        assertEquals(R.id.navigation_home,
                ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void aLocationChangeRedrawsThePlace() {
        MainActivity activity = launch();
        // With no saved location, the chip reads "New York".
        assertEquals("New York", text(activity, R.id.location_chip));

        MyPreferenceManager.save(context, "location", "use_current");
        // setPackage limits the broadcast to this app; after it and an idle, the chip starts with
        // the current-location string.
        context.sendBroadcast(new Intent("LOCATION_CHANGED_UPDATE_ZMANIM").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(text(activity, R.id.location_chip).startsWith(context.getString(R.string.location_current)));
    }
}
