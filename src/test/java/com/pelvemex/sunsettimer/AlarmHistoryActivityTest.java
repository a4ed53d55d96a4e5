/*
 * Robolectric tests of the alarm history screen. Before each test, one daily alarm due an hour ago
 * is stored and AlarmStore.refresh records it as not rung; a dismissal is then recorded, so the
 * history holds two entries. The tests open the screen and check the order and text of its rows
 * and the seen marker that opening stores. They also check clearing after the confirm dialog, and
 * sending by mail or, with no mail app, to the clipboard.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J15: the alarm history, newest first, with its due times and reasons; sent or cleared. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHistoryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void missedThenDismissed() {
        // Static fields outlive a single test in the same JVM, so this one is cleared before the
        // preferences are seeded.
        MyPreferenceManager.mPrefs = null;
        // A daily alarm due an hour ago that never rang, found when the app starts again.
        AlarmData missed = new AlarmData(1, 0, true, 10, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE,
                System.currentTimeMillis() - 3_600_000L, AlarmRepeatTypeEnum.DAILY.getValue(), "Shacharis");
        // The alarm counter, count and list are stored together, with the one alarm numbered 1.
        MyPreferenceManager.save(app, app.getString(R.string.currAlarmNum), 1);
        MyPreferenceManager.save(app, app.getString(R.string.numOfAlarms), 1);
        MyPreferenceManager.saveAlarmDataArrayList(app, app.getString(R.string.alarmXML),
                new ArrayList<>(Collections.singletonList(missed)));
        // The refresh with true stands for the app starting again; the not-rung entry checked
        // below comes from it.
        AlarmStore.refresh(app, true);
        // Recorded after the missed entry, so it is the newest.
        AlarmHistory.dismissed(app, missed);
    }

    private AlarmHistoryActivity open() {
        return Robolectric.buildActivity(AlarmHistoryActivity.class, AlarmHistoryActivity.intent(app)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newestFirstWithDueTimeAndReasonThenCleared() {
        AlarmHistoryActivity activity = open();
        ViewGroup list = activity.findViewById(R.id.history_list);
        // One row for each history entry.
        assertEquals(2, list.getChildCount());
        assertEquals(app.getString(R.string.history_dismissed), text(list.getChildAt(0), R.id.health_title));
        View missed = list.getChildAt(1);
        assertEquals(app.getString(R.string.history_not_rung), text(missed, R.id.health_title));
        assertTrue(text(missed, R.id.health_body).contains(
                app.getString(R.string.history_reason_phone_off)));
        // Opening the screen stores something other than "0" as the seen marker.
        assertNotEquals("0", MyPreferenceManager.loadString(app, AlarmHistory.PREF_SEEN, "0"));

        ((MaterialToolbar) activity.findViewById(R.id.history_toolbar)).getMenu()
                .performIdentifierAction(R.id.history_clear, 0);
        // Clearing asks first; the dialog appears after idling, and only its positive button
        // clears.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());
        // The stored history is emptied as well as the list view.
        assertEquals("", MyPreferenceManager.loadString(app, AlarmHistory.PREF, ""));
    }

    @Test
    public void sentByMailOrCopiedWhenNoMailApp() {
        AlarmHistoryActivity activity = open();
        MaterialToolbar toolbar = activity.findViewById(R.id.history_toolbar);
        // The report subject carries the version string "1.3.0".
        String subject = app.getString(R.string.report_subject_history, "1.3.0");

        // No activity answers mailto yet, so sending copies the report to the clipboard, starting
        // with the subject.
        toolbar.getMenu().performIdentifierAction(R.id.history_send, 0);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(subject));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Registers an activity for an empty mailto SENDTO intent, so a mail app now resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        toolbar.getMenu().performIdentifierAction(R.id.history_send, 0);
        // With a mail app, the send action starts a chooser that wraps the mail draft.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent draft = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(subject, draft.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must not be empty.
        assertTrue(draft.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
