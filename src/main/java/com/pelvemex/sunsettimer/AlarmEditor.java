/*
 * Shows the alarm editor sheet for the given alarm data through the activity's support fragment
 * manager.
 */
package com.pelvemex.sunsettimer;

import androidx.fragment.app.FragmentActivity;

public final class AlarmEditor {
    private AlarmEditor() {
    }

    public static void open(FragmentActivity activity, AlarmData data) {
        AlarmEditorSheet.show(activity.getSupportFragmentManager(), data);
    }
}
