/*
 * Turns the reminder settings into ReminderCalendar.Options, asks ReminderCalendar for the
 * reminders ahead, and keeps a single broadcast alarm aimed at the earliest one. When that alarm
 * reaches Receiver, it posts every reminder in a window that runs from the end of the last posted
 * window, or two hours back if that is later, to one minute ahead. It then saves the window's end
 * under reminders_posted_until and calls schedule again, which searches only after that saved end.
 * Notifications carry buttons for marking an omer day counted and for turning a reminder type off
 * or back on, and these also come back to Receiver. The per-year omer record is a bitmask kept as
 * a decimal string in preferences.
 */
package com.pelvemex.sunsettimer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Posts the reminder-calendar's notifications and keeps one alarm aimed at the next upcoming reminder.
 */
public final class Reminders {

    /**
     * The four actions Receiver dispatches on: ACTION_FIRE comes from the alarm, and the other
     * three come from notification buttons.
     */
    static final String ACTION_COUNTED = "com.pelvemex.sunsettimer.OMER_COUNTED";
    static final String ACTION_FIRE = "com.pelvemex.sunsettimer.REMINDER";
    static final String ACTION_TURN_OFF = "com.pelvemex.sunsettimer.REMINDERS_OFF";
    static final String ACTION_TURN_ON = "com.pelvemex.sunsettimer.REMINDERS_ON";

    /**
     * Channel id passed to every NotificationCompat.Builder here. createChannel registers it on
     * Android O and later.
     */
    static final String CHANNEL = "reminders";

    // Preference keys.
    public static final String PREF_OMER = "remind_omer";
    /**
     * Each of these toggles is read through ReminderTypes.isOn in options(). The minutes, days and
     * mode values are read as strings and parsed.
     */
    public static final String PREF_ERUV = "remind_eruv_tavshilin";
    public static final String PREF_TAL_UMATAR = "remind_tal_umatar";
    public static final String PREF_ILANOS = "remind_ilanos";
    public static final String PREF_CHANUKAH = "remind_chanukah";
    public static final String PREF_CHANUKAH_TIME = "chanukah_time";
    public static final String PREF_KIDDUSH_LEVANA = "remind_kiddush_levana";
    public static final String PREF_KIDDUSH_LEVANA_FROM = "kiddush_levana_from";
    public static final String PREF_FASTS = "remind_fasts";
    public static final String PREF_FAST_MINOR = "remind_fast_minor";
    public static final String PREF_FAST_BEFORE = "remind_fast_before";
    public static final String PREF_SHNAYIM_MIKRA = "remind_shnayim_mikra";
    public static final String PREF_SHNAYIM_MIKRA_DAY = "remind_shnayim_mikra_day";
    public static final String PREF_ELUL = "remind_elul_shofar";
    public static final String PREF_SELICHOS = "remind_selichos";
    public static final String PREF_TASHLICH = "remind_tashlich";
    public static final String PREF_CHAMETZ = "remind_chametz";
    public static final String PREF_CHAMETZ_SALE = "remind_chametz_sale";
    public static final String PREF_BECHOROS = "remind_bechoros";
    public static final String PREF_LULAV = "remind_lulav";
    public static final String PREF_PURIM = "remind_purim";
    public static final String PREF_SEDER = "remind_seder";
    public static final String PREF_LEARNING = "remind_learning";
    public static final String PREF_SHMITA = "remind_shmita";
    public static final String PREF_TERUMOS = "remind_terumos";
    public static final String PREF_MORNING = "reminder_morning";

    /** When remind_learning fires, as minutes after midnight. */
    public static final String PREF_LEARNING_TIME = "learning_time";

    /**
     * Saved as a decimal string of epoch millis. Its name also starts with "remind", so isPref
     * accepts it too.
     */
    private static final String PREF_POSTED_UNTIL = "reminders_posted_until";
    /**
     * The Hebrew year is appended to this prefix, giving one bitmask per year. See markCounted.
     */
    private static final String PREF_OMER_COUNTED = "omer_counted_";

    /** How many days ahead to look for the next reminder. */
    private static final int LOOK_AHEAD_DAYS = 400;

    /**
     * Whether a preference key belongs to the reminders.
     */
    public static boolean isPref(String key) {
        // The prefix test covers every key starting with "remind", including "reminder_morning"
        // and "reminders_posted_until". The other three keys don't share the prefix, so they are
        // listed one by one. For example, "chanukah_time" passes only through the explicit equals
        // check.
        return key != null && (key.startsWith("remind") || key.equals(PREF_CHANUKAH_TIME) || key.equals(PREF_KIDDUSH_LEVANA_FROM)
                || key.equals(PREF_LEARNING_TIME));
    }

    /**
     * 20 * 60 = 1200 minutes after midnight, which is 20:00.
     */
    static final int DEFAULT_LEARNING_MINUTE = 20 * 60;

    private static final String TAG = "Reminders";

    // PendingIntent extras.
    private static final String EXTRA_AT = "at";
    /**
     * EXTRA_AT holds the alarm time, EXTRA_YEAR and EXTRA_DAY go with the counted action, and
     * EXTRA_KEY, EXTRA_TAG and EXTRA_ID go with the turn-off and turn-on actions.
     */
    private static final String EXTRA_DAY = "day";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_YEAR = "year";

    // how late the receiver may be and still post
    private static final long STALE_MILLIS = 2 * 60 * 60 * 1000L;

    /**
     * Every turned-off confirmation is posted under this tag with id 0, and the undo action
     * cancels that same pair. After 60000 ms (one minute) the notification times out and
     * disappears on its own.
     */
    private static final String TURNED_OFF_TAG = "reminders_turned_off";
    private static final long TURNED_OFF_TIMEOUT_MILLIS = 60000L;

    /**
     * Only static members; never instantiated.
     */
    private Reminders() {
    }

    static void createChannel(Context context) {
        // Channels don't exist before Android O, so there is nothing to create there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.channel_reminders_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Reads today's settings from preferences. */
    static ReminderCalendar.Options options(Context context) {
        // A new Options object is filled from preferences on each call, so a changed setting takes
        // effect at the next schedule or firing.
        ReminderCalendar.Options o = new ReminderCalendar.Options();
        o.omer = ReminderTypes.isOn(context, PREF_OMER);
        o.eruvTavshilin = ReminderTypes.isOn(context, PREF_ERUV);
        o.talUmatar = ReminderTypes.isOn(context, PREF_TAL_UMATAR);
        o.ilanos = ReminderTypes.isOn(context, PREF_ILANOS);
        o.chanukah = ReminderTypes.isOn(context, PREF_CHANUKAH);
        o.kiddushLevana = ReminderTypes.isOn(context, PREF_KIDDUSH_LEVANA);
        o.fasts = ReminderTypes.isOn(context, PREF_FASTS);
        // With no stored value, the minor-fast mode comes from the string "evening".
        o.minorFast = ReminderCalendar.MinorFast.parse(
                MyPreferenceManager.loadString(context, PREF_FAST_MINOR, "evening"));
        // A value that can't be parsed falls back to 60 minutes. No range check is made here.
        o.fastBeforeMinutes = parse(MyPreferenceManager.loadString(context, PREF_FAST_BEFORE, "60"), 60);
        o.shnayimMikra = ReminderTypes.isOn(context, PREF_SHNAYIM_MIKRA);
        o.shnayimMikraDay = parse(
                MyPreferenceManager.loadString(context, PREF_SHNAYIM_MIKRA_DAY, "5"), 5);
        o.elulShofar = ReminderTypes.isOn(context, PREF_ELUL);
        o.selichos = ReminderTypes.isOn(context, PREF_SELICHOS);
        // Sephardi selichos follows the chosen community and has no toggle of its own.
        o.sephardiSelichos = Minhag.isSephardi(Minhag.community(context));
        o.tashlich = ReminderTypes.isOn(context, PREF_TASHLICH);
        o.chametz = ReminderTypes.isOn(context, PREF_CHAMETZ);
        o.chametzSaleDays = parse(
                MyPreferenceManager.loadString(context, PREF_CHAMETZ_SALE, "7"), 7);
        o.bechoros = ReminderTypes.isOn(context, PREF_BECHOROS);
        o.lulav = ReminderTypes.isOn(context, PREF_LULAV);
        o.purim = ReminderTypes.isOn(context, PREF_PURIM);
        o.seder = ReminderTypes.isOn(context, PREF_SEDER);
        o.learning = ReminderTypes.isOn(context, PREF_LEARNING);
        o.shmita = ReminderTypes.isOn(context, PREF_SHMITA);
        o.terumos = ReminderTypes.isOn(context, PREF_TERUMOS);

        o.learningMinute = learningMinute(context);
        // Any stored value other than exactly "sunset", the default "tzeis" included, means
        // Chanukah reminders come at nightfall.
        o.chanukahAtNightfall = !"sunset".equals(
                MyPreferenceManager.loadString(context, PREF_CHANUKAH_TIME, "tzeis"));
        o.kiddushLevanaDays = kiddushLevanaDays(context);
        // The default of 540 minutes after midnight is 9:00.
        o.morningMinute = parse(
                MyPreferenceManager.loadString(context, PREF_MORNING, "540"), 540);
        o.skipHoly = HolyTime.skipEnabled(context);
        // Anniversaries are loaded into the options so ReminderCalendar can produce YAHRZEIT and
        // BIRTHDAY reminders.
        o.anniversaries = AnniversaryStore.all(context);
        return o;
    }

    /** Minutes after midnight; anything outside a day falls back to the default. */
    static int learningMinute(Context context) {
        // If nothing is stored, loadString passes null on. Integer.parseInt(null) throws
        // NumberFormatException, so parse returns the default. Examples: "1500" stays 1500 (25:00
        // is out, but 1500 is 25:00? no, 1500 is 01:00 past the day's end) — values of 1440 or
        // more, or below 0, are replaced by 1200.
        int minute = parse(MyPreferenceManager.loadString(context, PREF_LEARNING_TIME, null),
                DEFAULT_LEARNING_MINUTE);
        return minute >= 0 && minute < 24 * 60 ? minute : DEFAULT_LEARNING_MINUTE;
    }

    /** Days after the molad from which kiddush levana is reminded. */
    static int kiddushLevanaDays(Context context) {
        // Unlike learningMinute, this value is not range-checked; any integer that parses is
        // returned.
        return parse(MyPreferenceManager.loadString(
                context, PREF_KIDDUSH_LEVANA_FROM, "3"), 3);
    }

    /**
     * Returns the fallback for null, blank, non-numeric or out-of-int-range strings, since all of
     * these make parseInt throw NumberFormatException. Surrounding spaces also count as
     * non-numeric.
     */
    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Cancels the pending alarm and sets one for the next upcoming reminder, if any. */
    public static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarms = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        ReminderCalendar.Options options = options(appContext);
        // Searching from the later of now and the last posted window's end keeps a reminder
        // already posted by the last firing from being scheduled again. Example: a firing at
        // 20:00:00 records 20:01:00, so the next search starts at 20:01:00.
        long after = Math.max(System.currentTimeMillis(), postedUntil(appContext));
        // The code treats the first element as the reminder to wake for, and an empty list as
        // nothing ahead within 400 days.
        List<ReminderCalendar.Reminder> upcoming = ReminderCalendar.next(DeviceLocation.getCurrentLocation(appContext), after, options, LOOK_AHEAD_DAYS);
        // The action, component and request code 0 never change, and extras play no part in
        // PendingIntent matching. So this PendingIntent matches the one behind any earlier alarm,
        // and cancel removes that alarm whatever time it was set for.
        PendingIntent intent = firePendingIntent(appContext, upcoming.isEmpty() ? 0 : upcoming.get(0).millis);
        alarms.cancel(intent);
        // When nothing is ahead, the method ends right after the cancel, so no alarm is left set.
        if (upcoming.isEmpty()) return; // everything off: the alarm stays gone
        // The alarm is aimed at the earliest reminder's time. Receiver then handles everything due
        // around it, not just that one reminder.
        ExactWakeup.set(appContext, upcoming.get(0).millis, intent);
        Log.d(TAG, "Next reminder: " + upcoming);
    }

    /** The end of the window the last firing covered. 0 if none was recorded. */
    private static long postedUntil(Context context) {
        try {
            // Anything that isn't a long, the stored default "0" included, gives 0. Example: if
            // the stored end is three days ahead, for instance after the clock was moved back, the
            // method returns 0. Then schedule searches from now and Receiver's window starts two
            // hours back.
            long value = Long.parseLong(
                    MyPreferenceManager.loadString(context, PREF_POSTED_UNTIL, "0"));
            // A value more than a day in the future is ignored.
            return value <= System.currentTimeMillis() + 24 * 60 * 60 * 1000L ? value : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The "at" extra only records the time. Because the request code is a constant 0 and
     * FLAG_UPDATE_CURRENT is set, every call returns the same PendingIntent with its extras
     * replaced.
     */
    private static PendingIntent firePendingIntent(Context context, long at) {
        Intent intent = new Intent(context, Receiver.class).setAction(ACTION_FIRE).putExtra(EXTRA_AT, at);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Confirms that a reminder type was turned off, with an action to undo it.
     */
    private static void postTurnedOff(Context context, ReminderTypes.Type type) {
        // On Android 13 and later without POST_NOTIFICATIONS, no confirmation is posted. The
        // caller has already changed the preference by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        // The type's position in ReminderTypes.ALL plus 2100 gives the undo's request code. The
        // turn-off buttons use 2000 plus the position, and the counted buttons use 1000 plus the
        // day.
        int id = Arrays.asList(ReminderTypes.ALL).indexOf(type);
        Intent undo = new Intent(context, Receiver.class).setAction(ACTION_TURN_ON).putExtra(EXTRA_KEY, type.key);
        // Tapping the body opens settings at the reminders page for this type's key, with request
        // code 3. The undo button sends ACTION_TURN_ON with the same key.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notifications).setAutoCancel(true).setTimeoutAfter(TURNED_OFF_TIMEOUT_MILLIS)
                .setSilent(true)
                .setContentTitle(context.getString(R.string.reminders_turned_off_title, context.getString(type.title)))
                .setContentText(context.getString(R.string.reminders_turned_off_text))
                .setContentIntent(PendingIntent.getActivity(context, 3, SettingsActivity.intent(context, "page_reminders", type.key), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_notifications, context.getString(R.string.reminders_undo),
                        PendingIntent.getBroadcast(context, id + 2100, undo, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManagerCompat.from(context).notify(TURNED_OFF_TAG, 0, builder.build()); // one tag, so a later confirmation replaces an earlier one
    }

    private static PendingIntent turnOffIntent(Context context, ReminderTypes.Type type, String tag, int id) {
        // One PendingIntent per notification: its data names the tag and id, so a later notification
        // of the same type leaves an earlier one's extras as they are. If the type is missing from
        // ALL, indexOf gives -1 and the code is 1999.
        int requestCode = Arrays.asList(ReminderTypes.ALL).indexOf(type) + 2000;
        Intent intent = new Intent(context, Receiver.class).setAction(ACTION_TURN_OFF)
                .setData(Uri.fromParts("reminder", tag + "/" + id, null))
                .putExtra(EXTRA_KEY, type.key).putExtra(EXTRA_TAG, tag).putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Posts one reminder. */
    private static void post(Context context, Location location, ReminderCalendar.Reminder reminder) {
        // Same notification-permission gate as postTurnedOff. Without it, the reminder is dropped
        // quietly, and Receiver still records the window as posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        // Tapping opens MainActivity by default. The anniversary branch replaces this with the
        // dates screen.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notifications)
                .setAutoCancel(true)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The default tag joins kind, Hebrew year and number, and the id is the kind's ordinal.
        // Posting the same tag and id again replaces the notification instead of adding a second
        // one. Several branches swap the tag for a key of their own.
        String tag = reminder.kind + ":" + reminder.hebrewYear + ":" + reminder.number;
        int id = reminder.kind.ordinal();
        String title;
        String text;
        // If expanded stays null, no BigTextStyle is set unless an explanation is added below.
        String expanded = null;
        // Each branch sets title and text. A branch that returns posts nothing at all.
        switch (reminder.kind) {
            case OMER:
                boolean early = reminder.early;
                // The early reminder's title names the weekday evening of reminder.about, and the
                // regular one gives only the day number.
                title = early
                        ? context.getString(R.string.reminder_omer_title_early, weekdayNight(reminder.about), reminder.number)
                        : context.getString(R.string.reminder_omer_title, reminder.number);
                boolean showMiddah = MyPreferenceManager.loadBoolean(context, "omer_middah", true);
                // Looked up before the body is built, because it decides both whether the bracha
                // is shown and whether the missed-day note is added.
                boolean wholeDayMissed = missedAWholeDay(context, location, reminder.hebrewYear, reminder.number);
                StringBuilder body = new StringBuilder(omerWords(context, reminder.number));
                if (showMiddah) {
                    body.append("\n").append(OmerText.sefirah(reminder.number));
                    if (!AppLocale.isHebrew(context)) body.append(" \u00b7 ").append(Transliteration.sefirah(reminder.number, Transliteration.style(context)));
                }
                // No bracha once a whole day was missed.
                if (!wholeDayMissed && MyPreferenceManager.loadBoolean(context, "omer_bracha", true))
                    body.append("\n\n").append(context.getString(R.string.reminder_omer_bracha))
                            .append("\n").append(brachaWords(context));
                if (wholeDayMissed) body.append("\n\n").append(context.getString(R.string.reminder_omer_missed));
                // The collapsed line is the Hebrew count alone. The full body with the middah,
                // bracha and notes goes only into the expanded text.
                text = OmerText.hebrew(reminder.number, Minhag.omerNusach(context));
                expanded = body.toString();
                // The reminder and its follow-up share the omerTag but keep different ids (their
                // kinds' ordinals). This lets the counted action cancel both by tag.
                tag = omerTag(reminder.hebrewYear, reminder.number);
                // The early reminder gets no "counted" action.
                if (!early) builder.addAction(R.drawable.ic_check, context.getString(R.string.reminder_omer_counted),
                    countedIntent(context, reminder.hebrewYear, reminder.number));
                break;
            case OMER_FOLLOW_UP:
                // Only for someone tracking this year, and only if this day is not marked counted.
                if (!isTracking(context, reminder.hebrewYear) || isCounted(context, reminder.hebrewYear, reminder.number)) return;
                // Someone who has never tapped "counted" this year gets no follow-up, because
                // isTracking is false for an all-zero mask.
                title = context.getString(R.string.reminder_omer_follow_up_title, reminder.number);
                text = context.getString(R.string.reminder_omer_follow_up_text);
                expanded = text + "\n\n" + omerWords(context, reminder.number);
                tag = omerTag(reminder.hebrewYear, reminder.number);
                builder.addAction(R.drawable.ic_check, context.getString(R.string.reminder_omer_counted),
                        countedIntent(context, reminder.hebrewYear, reminder.number));
                break;
            case ERUV_TAVSHILIN:
                title = context.getString(R.string.reminder_eruv_title);
                // reminder.about is shown as a clock time in the device's 12 or 24 hour style.
                text = context.getString(R.string.reminder_eruv_text, AlarmText.timeWithAmPm(context, reminder.about));
                expanded = text;
                break;
            case TAL_UMATAR:
                title = reminder.early ? context.getString(R.string.reminder_tal_umatar_title_early, weekdayNight(reminder.about))
                        : context.getString(R.string.reminder_tal_umatar_title);
                text = context.getString(R.string.reminder_tal_umatar_text);
                expanded = text;
                break;
            case ILANOS:
                title = context.getString(R.string.reminder_ilanos_title);
                text = context.getString(R.string.reminder_ilanos_text);
                expanded = text;
                break;
            case CHANUKAH:
                // The plural form and the inserted number are both the Chanukah night, for example
                // 3 for the third night.
                title = context.getResources().getQuantityString(R.plurals.reminder_chanukah_title, reminder.number, reminder.number);
                // Using dayOfWeek's numbering, 5 is Friday and 6 is Saturday, and each gets its
                // own wording. Every other day uses the general text.
                int dayOfWeek = dayOfWeek(location, reminder.about);
                String time = AlarmText.timeWithAmPm(context, reminder.about);
                if (dayOfWeek == 5) text = context.getString(R.string.reminder_chanukah_friday, time);
                else if (dayOfWeek == 6) text = context.getString(R.string.reminder_chanukah_motzei_shabbos, time);
                else text = context.getString(R.string.reminder_chanukah_text, time);
                // Night 1 gets one more line after the time text.
                if (reminder.number == 1) text += "\n" + context.getString(R.string.reminder_chanukah_first_night);
                expanded = text;
                break;
            case KIDDUSH_LEVANA_START:
            case KIDDUSH_LEVANA_LAST:
                // These kinds leave expanded null, so they get big text only when an explanation
                // is added.
                title = reminder.kind == ReminderCalendar.Kind.KIDDUSH_LEVANA_START
                        ? context.getString(R.string.reminder_kiddush_levana_start_title) : context.getString(R.string.reminder_kiddush_levana_last_title);
                // The until-time is shown as weekday plus time, formatted by dayAndTime.
                text = context.getString(R.string.reminder_kiddush_levana_until, dayAndTime(context, reminder.about));
                break;
            case FAST_EVE:
            case FAST_BEGINS:
                // reminder.fast.name is a string resource id. It is resolved once and used in all
                // three fast layouts below.
                String name = context.getString(reminder.fast.name);
                // Three layouts follow: the eve reminder; a fast that starts in the morning, where
                // the title has the start and the text has the end; and a fast that starts at
                // sunset. All three use reminder.key() as the tag.
                if (reminder.kind == ReminderCalendar.Kind.FAST_EVE) {
                    title = context.getString(R.string.reminder_fast_eve_title, name);
                    text = context.getString(R.string.reminder_fast_eve_text,
                            AlarmText.timeWithAmPm(context, reminder.about),
                            AlarmText.timeWithAmPm(context, reminder.until));
                    expanded = text;
                    tag = reminder.key();
                } else if (!reminder.fast.fastStartsTheEveningBefore()) {
                    title = context.getString(R.string.reminder_fast_dawn_title, name, AlarmText.timeWithAmPm(context, reminder.about));
                    text = context.getString(R.string.reminder_fast_dawn_text, dayAndTime(context, reminder.until));
                    expanded = text;
                    tag = reminder.key();
                } else {
                    // For a fast that starts at sunset, the early variant names the evening's
                    // weekday in the title. Its text uses the _shabbos string, which shows the
                    // start time and the end day and time.
                    title = reminder.early
                            ? context.getString(R.string.reminder_fast_sunset_title_early, name, weekdayNight(reminder.about))
                            : context.getString(R.string.reminder_fast_sunset_title, name, AlarmText.timeWithAmPm(context, reminder.about));
                    text = reminder.early
                            ? context.getString(R.string.reminder_fast_sunset_text_shabbos, AlarmText.timeWithAmPm(context, reminder.about), dayAndTime(context, reminder.until))
                            : context.getString(R.string.reminder_fast_sunset_text, dayAndTime(context, reminder.until));
                    expanded = text;
                    tag = reminder.key();
                }
                break;
            case SHNAYIM_MIKRA:
                // number holds the fixed day of the reading
                String parsha = HebParsha.readingFor(HebDateTime.fromFixed(reminder.number), AppLocale.isHebrew(context), location.isInIsrael());
                title = context.getString(R.string.reminder_shnayim_mikra_title, parsha);
                text = context.getString(R.string.reminder_shnayim_mikra_text);
                expanded = text;
                break;
            case ELUL_SHOFAR:
                title = context.getString(R.string.reminder_elul_shofar_title);
                // The plural count is 30 minus number. For example, number 25 gives 5.
                text = context.getResources().getQuantityString(R.plurals.reminder_elul_shofar_text,
                        30 - reminder.number, 30 - reminder.number);
                expanded = text;
                break;
            case SELICHOS:
                boolean sephardi = reminder.number == 1; // number 1 marks the Sephardi start
                title = context.getString(sephardi ? R.string.reminder_selichos_sephardi_title : R.string.reminder_selichos_title);
                text = context.getString(sephardi ? R.string.reminder_selichos_sephardi_text : R.string.reminder_selichos_text);
                expanded = text;
                break;
            case TASHLICH:
                title = reminder.early ? context.getString(R.string.reminder_tashlich_title_early, weekdayNight(reminder.about))
                        : context.getString(R.string.reminder_tashlich_title);
                text = context.getString(R.string.reminder_tashlich_text, AlarmText.timeWithAmPm(context, reminder.about));
                expanded = text;
                break;
            case BEDIKAS_CHAMETZ:
                title = context.getString(R.string.reminder_bedikah_title);
                text = context.getString(R.string.reminder_bedikah_text, AlarmText.timeWithAmPm(context, reminder.about));
                expanded = text;
                break;
            case BIUR_CHAMETZ:
                // The day is rebuilt from reminder.about at this location, and chametzTimes
                // returns at least four times for that day.
                TimeCalculator fourteenth = new TimeCalculator(location, calendarAt(reminder.about));
                long[] times = ReminderCalendar.chametzTimes(fourteenth);
                // For a Friday Erev Pesach, the text combines the Friday's times[2] and times[3]
                // with the next day's times[0] and times[1], which come from onDayOffset(1).
                if (reminder.number == 1) { // Erev Pesach is Friday
                    long[] saturday = ReminderCalendar.chametzTimes(fourteenth.onDayOffset(1));
                    title = context.getString(R.string.reminder_biur_friday_title);
                    text = context.getString(R.string.reminder_biur_friday_text,
                            AlarmText.timeWithAmPm(context, times[2]), AlarmText.timeWithAmPm(context, times[3]),
                            AlarmText.timeWithAmPm(context, saturday[0]), AlarmText.timeWithAmPm(context, saturday[1]));
                    expanded = text;
                } else {
                    title = context.getString(R.string.reminder_biur_title);
                    // Otherwise all four of the day's times go into one string, which serves as
                    // both the collapsed and the expanded text.
                    expanded = context.getString(R.string.reminder_biur_text,
                            AlarmText.timeWithAmPm(context, times[0]), AlarmText.timeWithAmPm(context, times[1]),
                            AlarmText.timeWithAmPm(context, times[2]), AlarmText.timeWithAmPm(context, times[3]));
                    text = expanded;
                }
                break;
            case CHAMETZ_SALE:
                title = context.getString(R.string.reminder_chametz_sale_title);
                // The weekday of reminder.about and reminder.number both go into the sale text.
                text = context.getString(R.string.reminder_chametz_sale_text, weekdayNight(reminder.about), reminder.number);
                expanded = text;
                break;
            case SHMITA_BEGINS:
                title = context.getString(R.string.reminder_shmita_title);
                text = context.getString(R.string.reminder_shmita_text);
                expanded = text;
                break;
            case PRUZBUL:
                title = context.getString(R.string.reminder_pruzbul_title);
                // Number 0 chooses the "today" wording. Any other number chooses the general text
                // with the weekday.
                text = context.getString(reminder.number == 0 ? R.string.reminder_pruzbul_text_today : R.string.reminder_pruzbul_text, weekdayNight(reminder.about));
                expanded = text;
                break;
            case BIUR_MAASROS:
                title = context.getString(R.string.reminder_biur_maasros_title);
                text = context.getString(R.string.reminder_biur_maasros_text);
                expanded = text;
                break;
            case TERUMOS:
                title = context.getString(R.string.reminder_terumos_title);
                text = context.getString(R.string.reminder_terumos_text);
                expanded = text;
                break;
            case TAANIS_BECHOROS:
                title = context.getString(R.string.reminder_bechoros_title);
                text = context.getString(R.string.reminder_bechoros_text);
                expanded = text;
                break;
            case LULAV:
                // Day 7 gets the hoshana wording. Otherwise the first lulav day of the year, taken
                // from ReminderCalendar.firstLulavDay, gets its own text, and every other day gets
                // the general one.
                boolean hoshana = reminder.number == 7;
                title = reminder.early ? context.getString(R.string.reminder_lulav_title_early, weekdayNight(reminder.about))
                        : context.getString(hoshana ? R.string.reminder_lulav_title_hoshana : R.string.reminder_lulav_title);
                text = hoshana ? context.getString(R.string.reminder_lulav_text_hoshana)
                        : reminder.number == ReminderCalendar.firstLulavDay(reminder.hebrewYear)
                                ? context.getString(R.string.reminder_lulav_text_first) : context.getString(R.string.reminder_lulav_text);
                expanded = text;
                break;
            case PURIM_NIGHT:
                title = context.getString(R.string.reminder_purim_night_title);
                text = context.getString(R.string.reminder_purim_night_text);
                expanded = text;
                break;
            case PURIM_DAY:
                String at = AlarmText.timeWithAmPm(context, reminder.about);
                // Number picks the case: 1 is the Friday of a three-day Purim, 3 is its Sunday, 5
                // is a Friday day text without a time, and any other number is the usual day text
                // with the time.
                if (reminder.number == 1) {
                    title = context.getString(R.string.reminder_purim_meshulash_friday_title);
                    text = context.getString(R.string.reminder_purim_meshulash_friday_text);
                    expanded = text;
                } else if (reminder.number == 3) {
                    title = context.getString(R.string.reminder_purim_meshulash_sunday_title);
                    text = context.getString(R.string.reminder_purim_meshulash_sunday_text, at);
                    expanded = text;
                } else {
                    title = context.getString(R.string.reminder_purim_day_title);
                    text = reminder.number == 5
                            ? context.getString(R.string.reminder_purim_day_text_friday) : context.getString(R.string.reminder_purim_day_text, at);
                    expanded = text;
                }
                break;
            case PURIM_SEUDAH:
                at = AlarmText.timeWithAmPm(context, reminder.about);
                title = context.getString(R.string.reminder_purim_seudah_title);
                // Number 3 chooses the three-day-Purim seudah wording. Both wordings show the
                // time.
                text = reminder.number == 3 ? context.getString(R.string.reminder_purim_seudah_text_meshulash, at)
                        : context.getString(R.string.reminder_purim_seudah_text, at);
                expanded = text;
                break;
            case SEDER:
                // The seder times are computed for the day of reminder.about. Two-seder reminders
                // (number 2) show three marks, and others show two.
                long[] marks = ReminderCalendar.sederTimes(new TimeCalculator(location, calendarAt(reminder.about)));
                title = reminder.early ? context.getString(R.string.reminder_seder_title_early, weekdayNight(reminder.about))
                        : context.getString(R.string.reminder_seder_title);
                text = reminder.number == 2
                        ? context.getString(R.string.reminder_seder_text_two, AlarmText.timeWithAmPm(context, marks[0]), AlarmText.timeWithAmPm(context, marks[1]), AlarmText.timeWithAmPm(context, marks[2]))
                        : context.getString(R.string.reminder_seder_text_one, AlarmText.timeWithAmPm(context, marks[0]), AlarmText.timeWithAmPm(context, marks[1]));
                expanded = text;
                // Only the early seder reminder makes a sound. The one at the seder itself is
                // posted silently.
                if (!reminder.early) builder.setSilent(true);
                break;
            case LEARNING:
                // One notification listing all chosen learning.
                List<String> chosen = learningLines(context, reminder.number);
                title = context.getString(R.string.reminder_learning_title);
                expanded = TextUtils.join("\n", chosen);
                text = expanded;
                tag = ReminderCalendar.Kind.LEARNING.name(); // one tag, so each day's reminder replaces the last
                break;
            case YAHRZEIT:
            case BIRTHDAY:
                // The anniversary is looked up by id when posting, so any edits since scheduling
                // show up. If it was deleted, nothing is posted.
                Anniversary anniversary = find(context, reminder.anniversaryId);
                if (anniversary == null) return; // deleted while the alarm was pending
                // reminder.fixedDay is the anniversary's day, shown as a Hebrew date in both the
                // yahrzeit and the birthday text.
                String hebrewDate = AnniversaryText.hebrewDate(context, HebDateTime.fromFixed(reminder.fixedDay));
                if (reminder.kind == ReminderCalendar.Kind.YAHRZEIT) {
                    title = reminder.early
                            ? context.getString(R.string.reminder_yahrzeit_title_early, anniversary.name, weekdayNight(reminder.about))
                            : context.getString(R.string.reminder_yahrzeit_title, anniversary.name);
                    text = context.getString(R.string.reminder_yahrzeit_text, hebrewDate,
                            AnniversaryText.ordinal(context, reminder.number), AlarmText.timeWithAmPm(context, reminder.about));
                } else {
                    title = reminder.early
                            ? context.getString(R.string.reminder_birthday_title_early, anniversary.name, AnniversaryText.weekday(Anniversary.civil(reminder.fixedDay, location.getTimeZoneObject())))
                            : context.getString(R.string.reminder_birthday_title, anniversary.name);
                    text = context.getString(R.string.reminder_birthday_text, hebrewDate, reminder.number);
                }
                tag = reminder.key();
                // Calling setContentIntent again replaces the MainActivity intent set above, so a
                // tap opens the dates screen (request code 2).
                builder.setContentIntent(PendingIntent.getActivity(context, 2, MainActivity.datesIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                break;
            default:
                // Kinds without a case here are never posted.
                return;
        }

        // Optional explanation appended to the expanded text.
        int explain = Explanations.isOn(context) ? Explanations.forReminder(reminder) : 0;
        // When a kind left expanded null, the explanation is added to the collapsed text. For
        // example, a kiddush levana reminder with explanations on gets text, a blank line, then
        // the explanation as its big text.
        if (explain != 0) expanded = (expanded == null ? text : expanded) + "\n\n" + context.getString(explain);
        if (expanded != null) builder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(expanded));
        builder.setContentTitle(title).setContentText(text);
        // A "stop these" button is added only for kinds that map to a reminder type. It carries
        // the final tag and id, so Receiver can cancel exactly this notification.
        ReminderTypes.Type type = ReminderTypes.of(reminder.kind);
        if (type != null) builder.addAction(R.drawable.ic_notifications, context.getString(R.string.reminders_stop_these),
                turnOffIntent(context, type, tag, id));
        // If an earlier notification has the same tag and id, this one replaces it.
        NotificationManagerCompat.from(context).notify(tag, id, builder.build());
    }

    /**
     * One line per chosen learning cycle, with Daf Yomi first when it is displayed or nothing else was chosen.
     */
    static List<String> learningLines(Context context, int date) {
        boolean hebrew = AppLocale.isHebrew(context);
        boolean israel = DeviceLocation.getCurrentLocation(context).isInIsrael();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The learning cycles the user chose. When none are stored, the set is empty, and then at
        // most the Daf Yomi line is returned.
        Set<String> chosen = prefs.getStringSet("daily_learning", Collections.<String>emptySet());

        // values and names are parallel arrays read by index. Each chosen value must name a
        // DailyLearning.Cycle constant, because valueOf throws IllegalArgumentException for any
        // other string.
        String[] values = context.getResources().getStringArray(R.array.daily_learning_values);
        String[] names = context.getResources().getStringArray(R.array.daily_learning_entries);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < values.length; i++)
            if (chosen.contains(values[i]))
                lines.add(names[i] + ": "
                        + DailyLearning.describe(DailyLearning.Cycle.valueOf(values[i]), date, hebrew, israel));
        // A null set means the displayed-zmanim choice was never saved, and that counts as showing
        // Daf Yomi.
        Set<String> shown = prefs.getStringSet("displayed_zmanim", null);
        // Daf Yomi is inserted at position 0 when it is displayed or when no cycle produced a
        // line. Example: with no cycles chosen and Daf Yomi hidden, the list still gets the Daf
        // Yomi line.
        if (shown == null || shown.contains("Daf_Yomi") || lines.isEmpty()) {
            // The day is converted to a civil date in the device's default zone, not the
            // location's.
            String daf = DafYomi.describe(Anniversary.civil(date, TimeZone.getDefault()), hebrew);
            // An empty description is left out, so the returned list can be empty.
            if (!daf.isEmpty()) lines.add(0, context.getString(R.string.daf_yomi) + ": " + daf);
        }
        return lines;
    }

    /** The count in Hebrew, followed outside Hebrew locales by an optional transliteration and the English. */
    private static String omerWords(Context context, int number) {
        // The nusach decides the Hebrew wording, and the transliteration below uses it too.
        OmerText.Nusach nusach = Minhag.omerNusach(context);
        String words = OmerText.hebrew(number, nusach);

        // Hebrew locales get only the Hebrew count. Other locales get the transliteration, if it
        // is on, and then the English.
        if (AppLocale.isHebrew(context)) return words;
        if (Transliteration.isOn(context)) words += "\n" + Transliteration.omerCount(number, nusach, Transliteration.style(context));
        return words + "\n" + OmerText.english(number);
    }

    /** The bracha: Hebrew, then transliteration if on, then English. */
    private static String brachaWords(Context context) {
        // Hebrew locales get only the Hebrew line.
        if (AppLocale.isHebrew(context)) return "\u05d1\u05e8\u05d5\u05da \u05d0\u05ea\u05d4 \u05d4\u05f3 \u05d0\u05dc\u05e7\u05d9\u05e0\u05d5 \u05de\u05dc\u05da \u05d4\u05e2\u05d5\u05dc\u05dd, \u05d0\u05e9\u05e8 \u05e7\u05d3\u05e9\u05e0\u05d5 \u05d1\u05de\u05e6\u05d5\u05ea\u05d9\u05d5 \u05d5\u05e6\u05d5\u05e0\u05d5 \u05e2\u05dc \u05e1\u05e4\u05d9\u05e8\u05ea \u05d4\u05e2\u05d5\u05de\u05e8";
        // The same escaped Hebrew string as the Hebrew-locale branch above, followed here by the
        // optional transliteration and the fixed English sentence.
        String result = "\u05d1\u05e8\u05d5\u05da \u05d0\u05ea\u05d4 \u05d4\u05f3 \u05d0\u05dc\u05e7\u05d9\u05e0\u05d5 \u05de\u05dc\u05da \u05d4\u05e2\u05d5\u05dc\u05dd, \u05d0\u05e9\u05e8 \u05e7\u05d3\u05e9\u05e0\u05d5 \u05d1\u05de\u05e6\u05d5\u05ea\u05d9\u05d5 \u05d5\u05e6\u05d5\u05e0\u05d5 \u05e2\u05dc \u05e1\u05e4\u05d9\u05e8\u05ea \u05d4\u05e2\u05d5\u05de\u05e8";
        if (Transliteration.isOn(context)) result += "\n" + Transliteration.omerBracha(Transliteration.style(context));
        return result + "\nBlessed are You, Hashem our God, King of the universe, who made us holy with His commandments and commanded us to count the Omer.";
    }

    /**
     * A linear scan over all stored anniversaries. Returns null when no id matches.
     */
    private static Anniversary find(Context context, long id) {
        for (Anniversary a : AnniversaryStore.all(context))
            if (a.id == id) return a;
        return null;
    }

    /**
     * One tag per omer night, shared by the reminder and its follow-up.
     */
    private static String omerTag(int year, int number) {
        // Example: year Y and day 12 give "omer:Y:12". post() and Receiver's cancel must both
        // build the tag this way to reach the same notification.
        return "omer:" + year + ":" + number;
    }

    private static PendingIntent countedIntent(Context context, int year, int number) {
        Intent intent = new Intent(context, Receiver.class).setAction(ACTION_COUNTED)
                .putExtra(EXTRA_YEAR, year).putExtra(EXTRA_DAY, number);
        // The request code is 1000 plus the day, so days 1 to 49 use 1001 to 1049. The year
        // travels only in the extras, which FLAG_UPDATE_CURRENT overwrites.
        return PendingIntent.getBroadcast(context, 1000 + number, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String weekdayNight(long evening) {
        // The full weekday name in the default locale. SimpleDateFormat uses the device's default
        // time zone here.
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(evening);
    }

    private static String dayAndTime(Context context, long millis) {
        Locale locale = Locale.getDefault();
        boolean h24 = DateFormat.is24HourFormat(context);
        // A skeleton, so the locale orders the fields.
        String pattern = DateFormat.getBestDateTimePattern(locale, h24 ? "EEEHmm" : "EEEhmma");
        return new SimpleDateFormat(pattern, locale).format(millis);
    }

    private static Calendar calendarAt(long millis) {
        // A MyCalendar instance set to the given instant, used to build TimeCalculators for that
        // day.
        Calendar c = MyCalendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** 0 for Sunday through 6 for Saturday, in the location's time zone. */
    private static int dayOfWeek(Location location, long millis) {
        Calendar c = Calendar.getInstance(location.getTimeZoneObject());
        c.setTimeInMillis(millis);
        // Calendar numbers SUNDAY as 1 through SATURDAY as 7, so subtracting 1 gives 0 to 6.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private static long countedBits(Context context, int year) {
        try {
            // A missing record reads as "0", and one that can't be parsed also gives 0, which
            // means nothing counted.
            return Long.parseLong(MyPreferenceManager.loadString(context, PREF_OMER_COUNTED + year, "0"));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** bit N is day N */
    static void markCounted(Context context, int year, int number) {
        // Only days 1 to 49 are stored, so the shift stays within a long and bit 0 is never set.
        // Example: marking day 3 when days 1 and 2 are set turns 6 into 6 | 8 = 14, saved as "14".
        if (number >= 1 && number <= 49)
            MyPreferenceManager.save(context, PREF_OMER_COUNTED + year, Long.toString(countedBits(context, year) | (1L << number)));
    }

    static boolean isCounted(Context context, int year, int number) {
        // No range check is made. Because bit 0 is never set, day 0 always reads as not counted.
        return (countedBits(context, year) & (1L << number)) != 0;
    }

    /** Whether any day was marked counted this year. */
    static boolean isTracking(Context context, int year) {
        // Any set bit counts, so a year is being tracked from the first "counted" tap onward.
        return countedBits(context, year) != 0;
    }

    /**
     * Whether a day between the first one marked counted and the given one was left unmarked.
     */
    static boolean missedAWholeDay(Context context, Location location, int year, int number) {
        long bits = countedBits(context, year);
        if (bits == 0) return false; // nothing marked: nothing to have missed
        // The lowest set bit is the first day marked. Example: days 2 and 4 marked give bits 20,
        // so earliest is 2. Asking about day 5 then checks days 3 and 4, and day 3 is unmarked.
        int earliest = Long.numberOfTrailingZeros(bits);
        // A calculator for the current moment, from which ReminderCalendar.omerEve finds each
        // checked day's eve.
        TimeCalculator now = new TimeCalculator(location, MyCalendar.getInstance());
        for (int day = earliest + 1; day < number; day++)
            if (!isCounted(context, year, day) && HolyTime.eveningMillis(ReminderCalendar.omerEve(now, year, day)) >= 0) return true;
        return false;
    }

    /**
     * Posts what is due and handles the notifications' actions.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null intent the action is null, and no branch runs.
            String action = intent == null ? null : intent.getAction();
            Context app = context.getApplicationContext();
            if (ACTION_FIRE.equals(action)) {
                long now = System.currentTimeMillis();
                // The window reaches one minute ahead, so a reminder due within the next minute is
                // posted now instead of waiting for another alarm.
                long windowEnd = now + 60000L;
                // Reminders up to STALE_MILLIS late are still posted.
                long windowStart = Math.max(postedUntil(app), now - STALE_MILLIS);
                Location location = DeviceLocation.getCurrentLocation(app);
                // Example: last end 19:00:30 and now 20:00:00 give a window from 19:00:30 to
                // 20:01:00. If the last end was 15:00, the window starts at 18:00, two hours back,
                // and reminders from 15:00 to 18:00 are not posted.
                for (ReminderCalendar.Reminder reminder : ReminderCalendar.between(location, windowStart, windowEnd, options(app)))
                    post(app, location, reminder);
                // Saved before schedule runs, because schedule starts its search at this end and
                // so skips the reminders just posted.
                MyPreferenceManager.save(app, PREF_POSTED_UNTIL, Long.toString(windowEnd));
                schedule(app);
            } else if (ACTION_COUNTED.equals(action)) {
                // Both extras default to 0. markCounted ignores day 0, and the cancels below then
                // match nothing posted.
                int year = intent.getIntExtra(EXTRA_YEAR, 0);
                int number = intent.getIntExtra(EXTRA_DAY, 0);
                markCounted(app, year, number);
                NotificationManagerCompat notifications = NotificationManagerCompat.from(app);
                // Both the reminder and the follow-up for that night share the omer tag and use
                // their kinds' ordinals as ids, so both are removed.
                notifications.cancel(omerTag(year, number), ReminderCalendar.Kind.OMER.ordinal());
                notifications.cancel(omerTag(year, number), ReminderCalendar.Kind.OMER_FOLLOW_UP.ordinal());
            } else if (ACTION_TURN_OFF.equals(action)) {
                // A missing or unknown key stops here without changing any setting.
                ReminderTypes.Type type = ReminderTypes.find(intent.getStringExtra(EXTRA_KEY));
                if (type == null) return;
                ReminderTypes.set(app, type.key, false);
                // Removes the exact notification whose button was tapped, using the tag and id it
                // carried. Then a confirmation with an undo button is posted.
                NotificationManagerCompat.from(app).cancel(intent.getStringExtra(EXTRA_TAG), intent.getIntExtra(EXTRA_ID, 0));
                postTurnedOff(app, type);
            } else if (ACTION_TURN_ON.equals(action)) {
                ReminderTypes.Type type = ReminderTypes.find(intent.getStringExtra(EXTRA_KEY));
                if (type == null) return;
                // Undo turns the type back on and removes the confirmation, which always uses
                // TURNED_OFF_TAG and id 0.
                ReminderTypes.set(app, type.key, true);
                NotificationManagerCompat.from(app).cancel(TURNED_OFF_TAG, 0);
            }
        }
    }
}
