/*
 * Shared helpers for the job tests. They register a mail app that accepts mailto and share
 * intents, read what the last chooser offered, fetch the dialog once the looper has run, and open
 * a settings page and click one preference. All of them act on Robolectric's global state, and
 * sent() drains the queue of started activities that other assertions also read.
 */
package com.pelvemex.sunsettimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Steps several job tests share: a mail and share app on the phone, a tap on a setting. */
final class Steps {

    private Steps() {}

    /** Puts an app on the phone that takes mailto: messages and any share. */
    static void installMailApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The component has to exist in the shadow package manager before intent filters can be
        // added to it; that is why the method throws Exception.
        pm.addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, sendTo);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        pm.addIntentFilterForActivity(mail, send);
    }

    /** What the last chooser offered to send, or null; empties the list of started screens. */
    static Intent sent() {
        Intent last = null;
        // Pops every started intent in order and keeps the inner intent of the last chooser.
        // Earlier choosers are overwritten, and starts that are not choosers are dropped.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) last = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return last;
    }

    /** The dialog on screen once the main looper has run. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens a settings page (null for the first) and taps the setting. */
    static SettingsActivity tapSetting(String page, String key) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.intent(RuntimeEnvironment.getApplication(), page, null)).setup().get();
        // The first idle lets the fragment attach so that findPreference can find the key; the
        // second runs whatever the click posted, such as a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingsActivity.SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
