/*
 * Robolectric tests that drive three screens through the Steps helpers and check the saved
 * preferences and outgoing intents. The labs screen shows an empty-experiments row and a feedback
 * row that mails a report. The reviewer-mode dialog rejects a wrong code without saving or opening
 * anything. The what's-new dialog appears once on the first launch after an update, lists only the
 * notes newer than the saved seen mark, and can be reopened from the About page with the full
 * history. Each test starts by clearing MyPreferenceManager's static mPrefs field.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J40 labs, J41 reviewer mode (behind its code), J42 what's new. */
@RunWith(RobolectricTestRunner.class)
public class LabsReviewerWhatsNewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPrefs() {
        // Clears the static field so no preferences object is carried over from an earlier test.
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void labsSaysNoExperimentsAndMailsFeedback() throws Exception {
        // Gives the feedback row an app to send to, so Steps.sent() can return the mail intent.
        Steps.installMailApp();
        Steps.tapSetting(null, "labs");
        // Tapping the row only starts LabsActivity; the started intent is handed to buildActivity
        // so the screen opens with the extras the app sent.
        LabsActivity labs = Robolectric.buildActivity(LabsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs queued main-thread work so the settings fragment has built its preference screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen screen = ((PreferenceFragmentCompat) labs.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).getPreferenceScreen();
        boolean empty = false;
        Preference feedback = null;
        // Searches only one level down, inside categories. empty becomes true if any row bears the
        // empty title, and feedback keeps the last row titled for feedback.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (!(screen.getPreference(i) instanceof PreferenceCategory)) continue;
            PreferenceCategory group = (PreferenceCategory) screen.getPreference(i);
            for (int j = 0; j < group.getPreferenceCount(); j++) {
                String title = String.valueOf(group.getPreference(j).getTitle());
                empty |= title.equals(app.getString(R.string.labs_empty_title));
                if (title.equals(app.getString(R.string.labs_feedback_title))) feedback = group.getPreference(j);
            }
        }
        assertTrue(empty);
        feedback.performClick();
        Intent mail = Steps.sent();
        // The subject embeds the version string "1.3.0". With no experiments, the body's last line
        // reports none turned on.
        assertEquals(app.getString(R.string.report_subject_labs, "1.3.0"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Labs turned on: none\n"));
    }

    @Test
    public void reviewerModeRefusesAWrongCode() {
        // A wrong code must leave the dialog open with an error on its input layout. It must also
        // save no PREF_ID and start no activity, and ReviewerActivity opened directly must finish
        // at once.
        Steps.tapSetting("page_about", "reviewer_mode");
        AlertDialog box = Steps.dialog();
        ((EditText) box.findViewById(R.id.review_code)).setText("not-a-code-123");
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before checking the dialog's state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isShowing());
        assertEquals(app.getString(R.string.review_code_wrong),
                String.valueOf(((TextInputLayout) box.findViewById(R.id.review_code_layout)).getError()));
        assertNull(MyPreferenceManager.loadString(app, Reviewer.PREF_ID, null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(ReviewerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        // Sets lastUpdateTime one day (86,400,000 ms) after the install time, so the launch looks
        // like an update rather than a fresh install.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.lastUpdateTime = info.firstInstallTime + 86_400_000L;
        MyPreferenceManager.save(app, "onboarded", true);
        // Onboarding is done and notes up to 6 are marked seen. The dialog should therefore start
        // with the 1.3.0 notes, leave out 1.2.0, and raise the mark to 7.
        MyPreferenceManager.save(app, WhatsNew.PREF_SEEN, 6);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog shown = Steps.dialog();
        String text = ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text.startsWith(app.getResources().getStringArray(R.array.whats_new_1_3_0)[0]));
        assertFalse(text.contains(app.getResources().getStringArray(R.array.whats_new_1_2_0)[0]));
        assertEquals(7, MyPreferenceManager.loadInt(app, WhatsNew.PREF_SEEN, -1));
        // The neutral button leads to SettingsActivity.
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second launch shows nothing new, so the latest dialog is still the one from the first
        // launch.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == shown);

        // Opened from the About page, the dialog lists older notes too, including 1.2.0.
        Steps.tapSetting("page_about", "whats_new");
        text = ((TextView) Steps.dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text.contains(app.getResources().getStringArray(R.array.whats_new_1_2_0)[0]));
    }
}
