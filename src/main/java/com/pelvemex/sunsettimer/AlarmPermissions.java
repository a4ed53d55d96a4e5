package com.pelvemex.sunsettimer;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Spares the user from discovering the ringing prerequisites alarm by alarm, at the one moment
 * the knowledge matters. On the first alarm turned on, all of them — notifications, exact alarms,
 * and the full-screen intent — are spelled out in plain language and fixed one after another, then
 * asked about never again.
 */
final class AlarmPermissions {
	/**
	 * Set once the permissions dialog has been shown, and never cleared here, so later alarms
	 * turned on skip it.
	 */
	private static final String PREF_ASKED = "asked_alarm_permissions";
	private static final Set<AlarmHealth.Check> NEEDED = EnumSet.of(
			AlarmHealth.Check.NOTIFICATIONS, AlarmHealth.Check.EXACT_ALARMS,
			AlarmHealth.Check.FULL_SCREEN);

	private final AppCompatActivity activity;
	private final HealthFixer fixer;
	private final Deque<AlarmHealth.Check> queue = new ArrayDeque<>();

	AlarmPermissions(AppCompatActivity activity, HealthFixer fixer) {
		this.activity = activity;
		this.fixer = fixer;
	}

	/** After an alarm was turned ON: inform and offer to fix everything still missing. */
	void afterAlarmOn() {
		if (MyPreferenceManager.loadBoolean(activity, PREF_ASKED, false))
			return;

		List<AlarmHealth.Check> missing = missing();
		if (missing.isEmpty())
			return;
		// Saved before the dialog shows, so choosing "later" also ends the asking; not saved when
		// nothing is missing, so that case does not use up the one chance to ask.
		MyPreferenceManager.save(activity, PREF_ASKED, true);

		StringBuilder body = new StringBuilder(activity.getString(R.string.alarm_perms_body));
		for (AlarmHealth.Check check : missing)
			body.append("\n• ").append(activity.getString(name(check)));

		new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.alarm_perms_title)
				.setMessage(body)
				.setPositiveButton(R.string.perm_fix, (dialog, which) -> {
					// Cleared first so that a second tap cannot queue any check twice.
					queue.clear();
					queue.addAll(missing);
					fixNext();
				})
				.setNegativeButton(R.string.perm_later, null).show();
	}

	/** Each settings screen opened returns here; the next one follows right away. */
	void onResume() {
		if (!queue.isEmpty())
			fixNext();
	}

	private void fixNext() {
		// Re-read on every step, so a check granted in the meantime is skipped instead of opening
		// its screen again.
		List<AlarmHealth.Check> missing = missing();
		while (!queue.isEmpty()) {
			AlarmHealth.Check check = queue.poll();
			if (missing.contains(check)) {
				fixer.fix(check);
				return;   // the settings screen comes, and back, then onResume() calls this again
			}
		}
	}

	private List<AlarmHealth.Check> missing() {
		List<AlarmHealth.Check> out = new ArrayList<>();
		for (AlarmHealth.Item item : AlarmHealth.all(activity))
			if (!item.ok && NEEDED.contains(item.check))
				out.add(item.check);
		return out;
	}

	private static int name(AlarmHealth.Check check) {
		switch (check) {
			case NOTIFICATIONS:
				return R.string.alarm_perms_notifications;
			case EXACT_ALARMS:
				return R.string.alarm_perms_exact;
			// NEEDED holds only three checks, so this default case is only ever FULL_SCREEN.
			default:
				return R.string.alarm_perms_fullscreen;
		}
	}
}
