/*
 * Drives the settings screen under Robolectric for the job tests. It builds a SettingsActivity for
 * a page name or an intent, finds the fragment in the settings container, and clicks list items or
 * buttons of the latest dialog. Every step that starts work ends by idling the main looper, so
 * dialogs, fragment commits and posted callbacks have run before the caller asserts.
 */
package com.pelvemex.sunsettimer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opening settings pages and answering dialogs, as the job tests of settings and places do. */
final class Screens {

    private Screens() { }

    static SettingsActivity settings(String page) {
        // The intent is built on the application context with null as its third argument, and the
        // page name is passed on unchanged; callers pass null for the first page.
        return settings(SettingsActivity.intent(RuntimeEnvironment.getApplication(), page, null));
    }

    static SettingsActivity settings(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static SettingsActivity.SettingsFragment page(SettingsActivity activity) {
        return (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static AlertDialog dialog() {
        // Returns whichever dialog was shown last in the test, so the caller must open the dialog
        // it means just before. The cast fails if that dialog is not an AndroidX AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item at the index of the latest dialog's list. */
    static void pick(int index) {
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
