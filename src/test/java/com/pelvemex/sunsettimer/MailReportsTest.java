/*
 * Drives the e-mail report paths end to end under Robolectric. A settings tap or a long press
 * opens a dialog, and a list choice or the positive button sends it. The test then reads back the
 * resulting intent, clipboard, toast or saved preference. Tests that expect a mail call
 * Steps.installMailApp first; the one that does not checks the clipboard fallback.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J37 feedback and problem reports, J38 wording suggestions, J39 community requests: by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MailReportsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPrefs() {
        // Dropping the static preferences handle keeps one test's saved values from leaking into
        // the next, since static fields outlive Robolectric's per-test application.
        MyPreferenceManager.mPrefs = null;
    }

    private static void send(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling runs it so the sent intent or
        // saved value exists before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void problemReportCarriesTheDiagnostics() throws Exception {
        Steps.installMailApp();
        Steps.tapSetting("page_about", "send_feedback");
        // Item 0 of the feedback list is the problem report, whose subject is report_subject_bug
        // filled with the version.
        Steps.dialog().getListView().performItemClick(null, 0, 0);
        Intent mail = Steps.sent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.report_subject_bug, "1.3.0"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must carry the alarm-check diagnostics section, found by its heading standing
        // on a line of its own.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nAlarm check:\n"));
    }

    @Test
    public void withNoMailAppTheReportIsCopied() {
        // With no mail app installed the report cannot be sent, so item 1, the feature request,
        // lands on the clipboard with its subject first, and a toast says why.
        Steps.tapSetting("page_about", "send_feedback");
        Steps.dialog().getListView().performItemClick(null, 1, 1);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(app.getString(R.string.report_subject_feature, "1.3.0")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.report_no_email_app, "").trim()));
    }

    @Test
    public void longPressOnAZmanReportsItsTime() throws Exception {
        Steps.installMailApp();
        MyPreferenceManager.save(app, "onboarded", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) main.findViewById(R.id.coming_up_rows)).getChildAt(0).performLongClick();
        send(Steps.dialog());
        String body = Steps.sent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("\nZman: ") && body.contains("\nApp's time: "));
    }

    @Test
    public void wordingSuggestionFromSettings() throws Exception {
        Steps.installMailApp();
        Steps.tapSetting("page_about", "suggest_wording");
        AlertDialog box = Steps.dialog();
        ((EditText) box.findViewById(R.id.wording_suggestion)).setText("Light candles at");
        send(box);
        Intent mail = Steps.sent();
        assertEquals(app.getString(R.string.report_subject_wording, "1.3.0"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The typed suggestion opens the body, followed by a line naming the screen it was
        // suggested from.
        assertTrue(body, body.startsWith("Light candles at\n") && body.contains("Where: Settings\n"));
    }

    @Test
    public void communityRequestIsKeptAndMailed() throws Exception {
        Steps.installMailApp();
        Steps.tapSetting("page_minhag", "community_request");
        AlertDialog box = Steps.dialog();
        ViewGroup checks = box.findViewById(R.id.community_request_list);
        ((CheckBox) checks.getChildAt(CommunityRequest.Choice.YEMENITE.ordinal())).setChecked(true);
        send(box);
        // The request is both saved under CommunityRequest.PREF and listed in the mail body by its
        // lowercase key.
        assertEquals("yemenite", MyPreferenceManager.loadString(app, CommunityRequest.PREF, null));
        assertTrue(Steps.sent().getStringExtra(Intent.EXTRA_TEXT).contains("Missing: yemenite\n"));
    }
}
