package com.pelvemex.sunsettimer;

import android.content.Context;
import android.os.Build;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The feedback page: one place to report a problem, ask for a feature, comment on Labs or point
 * out a time that looks wrong. Each choice opens an e-mail with the details that kind of message needs.
 */
final class Feedback {
	private Feedback() {}

	/** Lets the person pick what kind of message to write. */
	static void choose(Context context) {
		String[] kinds = {
				context.getString(R.string.feedback_problem),
				context.getString(R.string.feedback_feature),
				context.getString(R.string.feedback_other)};
		new MaterialAlertDialogBuilder(context)
				.setTitle(R.string.feedback_title)
				.setItems(kinds, (dialog, which) -> {
					// The indexes follow the order of kinds, and any other index means "other".
					// Reordering the array means changing these tests too.
					if (which == 0) problem(context);
					else if (which == 1) feature(context);
					else other(context);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Something is wrong: the full diagnostic summary goes in every time. */
	static void problem(Context context) {
		// The blank lines leave room above the details for the person to write.
		String body = context.getString(R.string.feedback_problem_body) + "\n\n\n"
				+ detailsHeader(context) + Diagnostics.summary(context);
		Diagnostics.email(context, context.getString(R.string.report_subject_bug, BuildConfig.VERSION_NAME), body);
	}

	/** A wish; only the versions are added. */
	static void feature(Context context) {
		String body = context.getString(R.string.feedback_feature_body) + "\n\n\n"
				+ versions();
		Diagnostics.email(context, context.getString(R.string.report_subject_feature, BuildConfig.VERSION_NAME), body);
	}

	/** Everything else ("other"). */
	static void other(Context context) {
		// "Other" has no prompt text, so the body opens blank above the versions.
		Diagnostics.email(context, context.getString(R.string.report_subject_feedback, BuildConfig.VERSION_NAME),
				"\n\n\n" + versions());
	}

	/** Feedback on Labs, stating which Labs are turned on. */
	static void labs(Context context) {
		String body = context.getString(R.string.labs_feedback_body) + "\n\n\n"
				+ versions()
				+ "Labs turned on: " + Labs.describe(context) + "\n";
		Diagnostics.email(context, context.getString(R.string.report_subject_labs, BuildConfig.VERSION_NAME), body);
	}

	/** A time that does not look right, sent with the app's own numbers for it: the time, the opinion
	 *  it was worked out by, the Hebrew date and the diagnostic summary. */
	static void wrongTime(Context context, DayZmanim day, DayZmanim.Zman zman) {
		new MaterialAlertDialogBuilder(context)
				.setTitle(R.string.feedback_wrong_time_title)
				.setMessage(context.getString(R.string.feedback_wrong_time_body, zman.label,
						day.format(context, zman.millis)))
				.setPositiveButton(R.string.feedback_wrong_time_send, (dialog, which) -> {
					SimpleDateFormat when = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm:ss zzz", Locale.US);
					// The time is shown in the place's zone, with its name, so it matches what the
					// app showed for that place rather than the phone's zone.
					when.setTimeZone(day.location.getTimeZoneObject());
					String body = context.getString(R.string.feedback_wrong_time_ask) + "\n\n\n"
							+ detailsHeader(context)
							+ "Zman: " + zman.key + " (" + zman.label + ")\n"
							+ "App's time: " + when.format(zman.millis) + "\n"
							+ "Worked out as: " + (zman.opinion == null ? "-" : zman.opinion) + "\n"
							+ "Hebrew date: " + day.hebrewDate + "\n\n"
							+ Diagnostics.summary(context);
					Diagnostics.email(context, context.getString(R.string.report_subject_luach, BuildConfig.VERSION_NAME), body);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** The note shown above the attached details. */
	private static String detailsHeader(Context context) {
		return "----\n" + context.getString(R.string.feedback_details_note) + "\n\n";
	}

	/** Just enough to know which build this is. */
	private static String versions() {
		return "----\nApp: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
	}
}
