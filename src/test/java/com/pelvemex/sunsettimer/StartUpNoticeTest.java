/*
 * Checks the notices MainActivity shows on start for three cases: a crash recorded in
 * last_crash.txt, stored alarms that cannot be read, and an alarm whose time passed without
 * ringing. Each test prepares that state, starts the main screen through start(), reads the latest
 * dialog and presses one of its buttons. It then checks the effect: the report copied to the
 * clipboard, the set-aside data removed and marked seen, or the alarm check screen started and the
 * problem no longer unseen.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J3: a crash, unreadable data or a missed alarm is told once, in one dialog, on the next start. */
@RunWith(RobolectricTestRunner.class)
public class StartUpNoticeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MyPreferenceManager.mPrefs = null;
        // Marks onboarding as done so the main screen starts as it would for a person who is past
        // setup.
        MyPreferenceManager.save(context, "onboarded", true);
    }

    /** Starts the main screen and returns the one notice it shows. */
    private AlertDialog start() {
        // Clears the dialogs of any earlier start, so the latest dialog can only come from this
        // one; null means no notice was shown.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // Handles null, so that a start with no notice gives a null title instead of throwing.
        return dialog == null ? null
                : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Writes the raw JSON string as the alarm list, not through a typed save, so tests can store
     * rows the app cannot read.
     */
    private void storeAlarms(String json) {
        MyPreferenceManager.save(context, context.getString(R.string.currAlarmNum), 1);
        MyPreferenceManager.save(context, context.getString(R.string.numOfAlarms), 1);
        MyPreferenceManager.save(context, context.getString(R.string.alarmXML), json);
    }

    @Test
    public void aCrashIsToldOnceAndItsTraceCanBeSent() throws Exception {
        // The exception is left uncaught on another thread; join waits for that thread to end,
        // after which last_crash.txt must exist.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom in worker"); }, "worker");
        worker.start();
        worker.join();
        assertTrue(new File(context.getFilesDir(), "last_crash.txt").exists());

        AlertDialog notice = start();
        assertEquals(context.getString(R.string.crash_title), title(notice));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No mail app here: the report goes to the clipboard instead.
        String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report holds the exception class and its message.
        assertTrue(copied.contains("IllegalStateException: boom in worker"));

        // Told once: the next start has no crash to tell.
        assertFalse(new File(context.getFilesDir(), "last_crash.txt").exists());
        assertNotEquals(context.getString(R.string.crash_title), title(start()));
    }

    @Test
    public void unreadableAlarmsAreSetAsideAndCanBeDeleted() {
        // A row with only a number and a repeat type counts as one unreadable stored item, and the
        // message uses the plural form for 1.
        storeAlarms("[{\"AlarmNum\":1,\"alarmRepeatType\":0}]");

        AlertDialog notice = start();
        assertEquals(context.getResources().getQuantityString(R.plurals.stored_body, 1, 1), message(notice));
        // The neutral button deletes the set-aside data: stored_data_set_aside is removed and
        // stored_data_seen is set.
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("stored_data_set_aside"));
        assertTrue(MyPreferenceManager.loadBoolean(context, "stored_data_seen", false));
    }

    @Test
    public void aMissedAlarmIsToldAndLeadsToTheAlarmCheck() {
        // The alarm was due two hours ago and does not repeat, so it counts as missed.
        long due = System.currentTimeMillis() - 2 * 3_600_000L;
        storeAlarms(new com.google.gson.Gson().toJson(new ArrayList<>(Collections.singletonList(
                new AlarmData(1, 0, true, 10, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE, due,
                        AlarmRepeatTypeEnum.SINGLE.getValue(), "Vasikin")))));

        AlertDialog notice = start();
        // The message names the missed time, formatted by AlarmText as the app does, and the
        // alarm's label.
        assertTrue(message(notice).startsWith(context.getString(R.string.notice_one_missed,
                AlarmText.timeWithAmPm(context, due), "Vasikin")));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmHealthActivity.class.getName(), check.getComponent().getClassName());
        // Following the notice to the alarm check also leaves no unseen problems, so the same miss
        // is not told again.
        assertTrue(AlarmHistory.unseenProblems(context).isEmpty());
    }
}
