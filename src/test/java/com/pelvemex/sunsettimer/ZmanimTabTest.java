/*
 * Opens MainActivity on the Zmanim tab and moves between days, checking the date title after each
 * move. It uses the arrow buttons, the today chip, the date block and horizontal swipes on the
 * zmanim column. Every tap or swipe is followed by settle, so posted work finishes before the
 * title is read. The expected titles come from title(), which computes them independently of the
 * app.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: the Zmanim tab browses days by its arrows, by swiping and back to today. */
@RunWith(RobolectricTestRunner.class)
public class ZmanimTabTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openTheZmanimTab() {
        // Clearing the static preference holder keeps a place saved by another test from replacing
        // the default.
        MyPreferenceManager.mPrefs = null;
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        settle();
    }

    private void settle() {
        // Advances the main looper by half a second so posted callbacks and short animations run
        // before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The title of the day this many days from today at the default place, New York. */
    private static String title(int days) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        day.add(Calendar.DATE, days);
        // Uses Locale.US with New York's zone, so the expected title does not depend on the test
        // machine's locale or zone near midnight.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
        format.setTimeZone(day.getTimeZone());
        return format.format(day.getTime());
    }

    private String shownTitle() {
        return ((TextView) activity.findViewById(R.id.date_title)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void swipe(float fromX, float toX) {
        View column = activity.findViewById(R.id.zmanim_scroll);
        long t = SystemClock.uptimeMillis();
        // A swipe is one down event, four moves at fifths of the distance 10 ms apart, and an up
        // at 50 ms. For 310 to 20, the moves land at 252, 194, 136 and 78.
        column.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 4; i++) {
            column.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 300, 0));
        }
        column.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
        settle();
    }

    @Test
    public void arrowsBrowseDaysAndTodayComesBack() {
        assertEquals(title(0), shownTitle());
        // The today chip stays hidden while today is shown and appears once another day is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.today_chip).getVisibility());

        tap(R.id.next_day);
        tap(R.id.next_day);
        assertEquals(title(2), shownTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.today_chip).getVisibility());
        tap(R.id.prev_day);
        assertEquals(title(1), shownTitle());

        tap(R.id.today_chip);
        assertEquals(title(0), shownTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.today_chip).getVisibility());

        // Tapping the date block opens a date picker in the hosted fragment's child manager under
        // the tag date_picker.
        tap(R.id.date_block);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().findFragmentByTag("date_picker"));
    }

    @Test
    public void swipingLeftShowsTomorrowAndRightGoesBack() {
        // Swipes from the column's edges, where no row takes the touch.
        swipe(310, 20);
        assertEquals(title(1), shownTitle());
        // Two right swipes from tomorrow go through today to yesterday.
        swipe(5, 300);
        swipe(5, 300);
        assertEquals(title(-1), shownTitle());
    }
}
