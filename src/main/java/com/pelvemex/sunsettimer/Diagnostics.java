package com.pelvemex.sunsettimer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Gathers up the facts worth having when something has gone wrong and turns them into a message to
 * the developers, including the log of what the alarms did ({@link AlarmHistory}). Nothing is sent
 * automatically - the person sees the message in the mail app and presses send.
 */
final class Diagnostics {
	/** How many of the most recent history entries are worth sending - enough to see a bad stretch,
	 *  few enough that the message stays readable. */
	private static final int HISTORY_LINES = 20;

	private Diagnostics() {}

	/** Everything worth knowing about how the app is set, as plain text: where we think we are, which
	 *  shitos and minhag choices are in force, which labs are on, and the alarm trail. */
	static String summary(Context context) {
		StringBuilder text = new StringBuilder();
		text.append("App: ").append(BuildConfig.VERSION_NAME)
				.append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
		text.append("Android: ").append(Build.VERSION.RELEASE)
				.append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		text.append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');

		MakerGuide maker = MakerGuide.forThisPhone();
		if (maker != null)
			text.append("Maker steps (").append(maker.displayName).append("): ")
					.append(MyPreferenceManager.loadBoolean(context, "maker_steps_done", false)
							? "followed" : "not followed")
					.append('\n');

		text.append("Language: ").append(Locale.getDefault()).append('\n');

		// This can save the last known location as the fix, as a side effect of building the
		// summary.
		Location here = DeviceLocation.getCurrentLocation(context);
		text.append("Location: ").append(MyPreferenceManager.loadString(context, "location", "new_york"))
				.append(String.format(Locale.US, " %.2f, %.2f ", here.getLattitude(), here.getLongitude()))
				.append(here.getTimeZoneId()).append('\n');

		text.append("Opinions: alos ").append(MyPreferenceManager.loadString(context, "shita_alos", "default"))
				.append(", tzeis ").append(MyPreferenceManager.loadString(context, "shita_tzeis", "default"))
				.append(", candles ").append(MyPreferenceManager.loadString(context, "shita_candles", "default"))
				.append(", Shabbos ends ").append(MyPreferenceManager.loadString(context, "shita_shabbos_end", "default"))
				.append('\n');

		text.append("Minhag: ").append(Minhag.community(context))
				.append(", Yom Tov days ").append(Minhag.yomTovDays(context)).append('\n');

		text.append("Skip Shabbos/Yom Tov: ").append(HolyTime.skipEnabled(context)).append('\n');

		text.append("Labs: ").append(Labs.describe(context)).append('\n');

		int setAside = StoredData.all(context).size();
		// The line is left out when the count is zero.
		if (setAside > 0)
			text.append("Unreadable saved items set aside: ").append(setAside).append('\n');

		text.append("Clock: ").append(ClockCheck.describe(ClockCheck.check(context))).append('\n');

		text.append("\nAlarm check:\n");
		for (AlarmHealth.Item item : AlarmHealth.all(context))
			text.append("  ").append(item.check).append(": ")
					.append(item.ok ? "ok" : item.serious ? "PROBLEM" : "advice").append('\n');

		List<AlarmHistory.Entry> history = AlarmHistory.newestFirst(context);
		text.append("\nAlarm history (newest first):\n");
		if (history.isEmpty()) text.append("  (empty)\n");
		// Locale.US with a Z offset reads the same whatever the phone's language. Times are in the
		// phone's default zone.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		// At most HISTORY_LINES entries are shown. Because the list is newest first, the oldest
		// ones are dropped.
		for (int i = 0; i < history.size() && i < HISTORY_LINES; i++) {
			AlarmHistory.Entry entry = history.get(i);
			text.append("  ").append(fmt.format(entry.at)).append(' ').append(entry.kind);
			if (entry.test) text.append(" (test)");
			// A due time of 0 or less, zero minutes and a null reason are each left out.
			if (entry.due > 0) text.append(" due ").append(fmt.format(entry.due));
			if (entry.minutes != 0) text.append(" ").append(entry.minutes).append(" min");
			if (entry.reason != null) text.append(" ").append(entry.reason);
			text.append('\n');
		}
		return text.toString();
	}

	/** Opens the mail app on a new message to the developers; falls back to the clipboard when no app
	 *  can send it. */
	static void email(Context context, String subject, String body) {
		String to = context.getString(R.string.feedback_email);
		Intent message = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, body);
		// With an empty feedback_email no recipient is filled in; the person chooses one.
		if (!to.isEmpty()) message.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		// The bare mailto intent is tested before it is wrapped in the chooser.
		if (canOpen(context, message))
			context.startActivity(Intent.createChooser(message, context.getString(R.string.report_send_with)));
		else { // nowhere to send it from; copy it so it can be pasted elsewhere
			// The subject goes on top because the clipboard carries only the text.
			copy(context, subject, subject + "\n\n" + body);
			Toast.makeText(context, context.getString(R.string.report_no_email_app, to), Toast.LENGTH_LONG).show();
		}
	}

	/** Whether anything on the phone can take this intent. */
	static boolean canOpen(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Puts text on the clipboard, so it can be pasted into whatever is doing the sending. */
	static void copy(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard nothing is copied, but the toast is still shown.
		if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}
}
