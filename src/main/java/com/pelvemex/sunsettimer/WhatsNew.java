package com.pelvemex.sunsettimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * What's New: after an update, shows a short dialog of what changed. Shown once per
 * version, and it can be turned off.
 */
final class WhatsNew {

    /**
     * Highest version code already handled; -1 when never stored.
     */
    static final String PREF_SEEN = "whats_new_seen";
    static final String PREF_SHOW = "whats_new_show";

    /**
     * items is a string-array resource id, one entry per bullet.
     */
    static final class Release {
        final int versionCode;
        final String versionName;
        final int items;

        Release(int versionCode, String versionName, int items) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.items = items;
        }
    }

    /** Newest first. */
    static final Release[] RELEASES = {
            new Release(7, "1.3.0", R.array.whats_new_1_3_0),
            new Release(6, "1.2.0", R.array.whats_new_1_2_0),
    };

    private WhatsNew() {
    }

    /**
     * Shows the sheet once for an update, to a returning user only. Returns whether a
     * dialog was shown.
     */
    static boolean showAfterUpdate(Activity activity, boolean asked) {
        // This build's version code must be the newest release's.
        int current = BuildConfig.VERSION_CODE;
        int seen = MyPreferenceManager.loadInt(activity, PREF_SEEN, -1);
        if (seen >= current) {
            return false;
        }
        // A fresh install is marked as seen, so only later updates show a sheet. A package info
        // that can't be read counts as fresh too.
        if (seen < 0 && isFreshInstall(activity)) {
            // Nothing came before this to describe.
            MyPreferenceManager.save(activity, PREF_SEEN, current);
            return false;
        }
        // When asked is true nothing is saved, so a later call can still show the sheet.
        if (asked) {
            return false;
        }
        // Saved before the on/off check and before the text is built, so a sheet that is turned
        // off or empty still counts as seen and is not retried.
        MyPreferenceManager.save(activity, PREF_SEEN, current);
        if (!MyPreferenceManager.loadBoolean(activity, PREF_SHOW, true)) {
            return false;
        }

        // seen is -1 here when an update happened but nothing was recorded; then every release is
        // listed.
        CharSequence text = text(activity, seen);
        if (text.length() == 0) {
            return false;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.whats_new_title_version, BuildConfig.VERSION_NAME))
                .setMessage(text)
                .setPositiveButton(R.string.whats_new_ok, null)
                .setNeutralButton(R.string.whats_new_settings,
                        (dialog, which) -> activity.startActivity(
                                new Intent(activity, SettingsActivity.class)))
                .show();
        return true;
    }

    /** All of them. */
    static void showAll(Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.whats_new_title)
                .setMessage(text(context, -1))
                .setPositiveButton(R.string.whats_new_ok, null)
                .show();
    }

    static CharSequence text(Context context, int afterVersionCode) {
        // First pass counts the releases in range, so version headers appear only when there is
        // more than one. With seen 5 both releases show with headers; with seen 6 only 1.3.0
        // shows, without a header.
        int releases = 0;
        for (Release release : RELEASES) {
            if (release.versionCode > afterVersionCode
                    && release.versionCode <= BuildConfig.VERSION_CODE) {
                releases++;
            }
        }
        SpannableStringBuilder text = new SpannableStringBuilder();
        // An 8 dp bullet gap in pixels; at density 2.75 that is 22 px.
        int indent = Math.round(8 * context.getResources().getDisplayMetrics().density);
        for (Release release : RELEASES) {
            // Same range as the count: after afterVersionCode, up to and including this build's.
            if (release.versionCode <= afterVersionCode
                    || release.versionCode > BuildConfig.VERSION_CODE) {
                continue;
            }
            if (text.length() > 0) {
                text.append("\n\n");
            }
            if (releases > 1) {
                // Several releases since the last sight: say which item came from where.
                text.append(context.getString(R.string.whats_new_version, release.versionName)).append('\n');
            }
            String[] items = context.getResources().getStringArray(release.items);
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    text.append('\n');
                }
                // Each span starts after the line break, so bullets never cover the separators.
                int start = text.length();
                text.append(items[i]);
                // Each item is its own bulleted line.
                text.setSpan(new BulletSpan(indent), start, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /** True when the app was never updated, or its package info can not be read. */
    private static boolean isFreshInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Equal times mean the app was never updated.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
