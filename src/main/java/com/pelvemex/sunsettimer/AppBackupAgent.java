package com.pelvemex.sunsettimer;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

/**
 * The backup agent — writes and reads nothing itself; once a restore
 * has finished it drops device-bound state and refreshes the alarms.
 */
public class AppBackupAgent extends BackupAgent {

    /** Device-bound state that a restore must not bring over. */
    private static final String[] DEVICE_STATE = {
            "shabbos_dnd_by_us", "reminders_posted_until",
            "alarm_history", "alarm_history_seen",
            "maker_steps_done"};

    /**
     * Writes nothing; the agent is only needed for onRestoreFinished.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) {
        // Nothing written here
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) {
        // Nothing read here
    }

    /**
     * Everything is restored by now, so alarms are refreshed from the
     * restored settings.
     */
    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        // Forget the other device's local state and flag a health check
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // The other device's keys are removed before anything reads the restored preferences.
        for (String key : DEVICE_STATE) editor.remove(key);
        editor.putBoolean("health_check_after_restore", true);
        // commit, not apply, so the removals and the flag are on disk before the alarms are
        // refreshed below.
        editor.commit();
        // Drop MyPreferenceManager's cached handle so it reads the restored file
        MyPreferenceManager.mPrefs = null;
        // Runs after the cached handle is dropped, so it works from the restored settings and not
        // from stale values.
        AlarmStore.refresh(this, false);
    }
}
