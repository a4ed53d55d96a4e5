/*
 * Drives the work-calendar screen from start to finish. It opens the screen from settings, turns
 * one listing off and checks both the saved preference and the preview. It then shares the preview
 * as plain text and as a PDF. The HostPdf shadow answers PdfDocument's native calls so the PDF
 * export can run and leave a non-empty file. Steps installs the mail app, taps the setting and
 * captures each sent intent, and the test's steps depend on that order.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** J35: the work calendar, one listing switched off, shared as text and as a PDF file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkCalendarTest.HostPdf.class)
public class WorkCalendarTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric has no PDF writer; this host part opens a document and writes its header. */
    @Implements(PdfDocument.class)
    public static class HostPdf {
        /**
         * Keeps the page's Canvas reachable after nativeStartPage hands out only its native
         * pointer.
         */
        private static Canvas page;

        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            page = new Canvas();
            // Returning a real Canvas's native wrapper gives the page a working canvas for
            // drawing.
            return ReflectionHelpers.getField(page, "mNativeCanvasWrapper");
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Writes just a header, which is enough for the cached file's length check at the end
            // of the test.
            out.write("%PDF-1.4\n".getBytes());
        }
    }

    @Before
    public void freshPrefs() {
        // Static fields outlive the fresh application Robolectric builds for each test, so the
        // preference holder is cleared before each one.
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void calendarIsSharedAsTextAndPdf() throws Exception {
        Steps.installMailApp();
        Steps.tapSetting(null, "work_calendar");
        WorkCalendarActivity screen = Robolectric.buildActivity(WorkCalendarActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TextView preview = screen.findViewById(R.id.work_preview);
        String tishaBav = app.getString(R.string.work_list_tishabav);
        // Wrapping the label in newlines matches it as a whole preview line, not as part of a
        // longer line.
        assertTrue(preview.getText().toString().contains("\n" + tishaBav + "\n"));
        ((CompoundButton) screen.findViewById(R.id.work_list_tishabav)).setChecked(false);
        assertFalse(MyPreferenceManager.loadBoolean(app, "work_list_tishabav", true));
        assertFalse(preview.getText().toString().contains("\n" + tishaBav + "\n"));

        screen.findViewById(R.id.work_share_text).performClick();
        Intent text = Steps.sent();
        assertEquals("text/plain", text.getType());
        assertEquals(preview.getText().toString(), text.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.work_share_pdf).performClick();
        Intent pdf = Steps.sent();
        assertEquals("application/pdf", pdf.getType());
        Uri file = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's own provider authority and carry read permission for
        // the receiving app to open it.
        assertEquals(app.getPackageName() + ".files", file.getAuthority());
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(app.getCacheDir(), "shared/" + app.getString(R.string.work_pdf_file) + ".pdf").length() > 0);
    }
}
