/*
 * Opens the main screen with one alarm switched on and various permissions withheld, then checks
 * the banner and the first-alarm prompt. One serious problem gets its own title and a fix button
 * that opens that permission's settings screen. Two or more get a counted title and a fix button
 * that opens AlarmHealthActivity. The first alarm switched on lists every missing permission in
 * one dialog, then asks for each in turn, one per return to the screen.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** J13: the home-screen banner of serious alarm problems and the first-alarm walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class PermissionBannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Before
    public void oneAlarmOn() {
        // Prepares one enabled alarm so that the banner and the alarm check have something to warn
        // about.
        CheckSetup.oneAlarmOn(app);
    }

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clearNextStartedActivities(); // the onboarding
        return main.get();
    }

    private static String text(View banner, int id) {
        return ((TextView) banner.findViewById(id)).getText().toString();
    }

    @Test
    public void oneProblemIsFixedFromTheBannerOrPutOff() {
        MainActivity activity = open();
        View banner = activity.findViewById(R.id.permission_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With only the full-screen permission missing, the banner names that problem.
        assertEquals(app.getString(R.string.perm_fullscreen_title), text(banner, R.id.banner_title));

        banner.findViewById(R.id.banner_fix).performClick();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                shadowOf(activity).getNextStartedActivity().getAction());
        banner.findViewById(R.id.banner_later).performClick();
        // Later hides the banner; pausing and resuming shows the choice outlasts a refresh of the
        // screen.
        main.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void severalProblemsOpenTheAlarmCheck() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = open();
        View banner = activity.findViewById(R.id.permission_banner);
        // Exact alarms are now refused as well, so the title counts two serious problems.
        assertEquals(app.getResources().getQuantityString(R.plurals.health_summary_serious, 2, 2),
                text(banner, R.id.banner_title));

        banner.findViewById(R.id.banner_fix).performClick();
        assertEquals(AlarmHealthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstAlarmOnWalksThroughEachMissingPermissionOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = open();

        activity.onAlarmOn();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        for (int missing : new int[]{R.string.alarm_perms_notifications, R.string.alarm_perms_exact,
                R.string.alarm_perms_fullscreen}) {
            assertTrue(message.contains(app.getString(missing)));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button asks for notifications first, through the runtime permission
        // request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        main.pause().resume(); // back from the permission prompt: the next one follows
        // Requests run notifications, then full-screen, then exact alarms, one per resume, which
        // is not the order the dialog lists them in.
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                shadowOf(activity).getNextStartedActivity().getAction());
        main.pause().resume();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.onAlarmOn(); // a second alarm: not asked again
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog appears, since the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
