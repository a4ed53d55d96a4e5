/*
 * Keeps the waiting time after meat or hard cheese and a single running countdown, all in
 * SharedPreferences through MyPreferenceManager. choose and askMinutes store the lengths. start
 * writes the running kind and its end and sets an exact wakeup carrying doneIntent; stop clears
 * both keys, the alarm and any notice. When the wakeup fires, Receiver reads the stored kind back
 * and posts the notification, and the widget reaches start through startIntent and the same
 * Receiver. Every change bumps the changes counter and refreshes the widget, so screens observe
 * one LiveData rather than the stored values.
 */
package com.pelvemex.sunsettimer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The wait between meat and dairy (or hard cheese and meat): the chosen lengths, the one running
 * timer, and the notification when it ends. Observable through {@link #changes()}.
 */
public final class MeatTimer {

    /**
     * A running timer's kind is stored by name(), so renaming a constant makes an already saved
     * timer read as none.
     */
    public enum Kind { MEAT, CHEESE }

    /** 6 hours, 5 hours 1 minute, 3 hours, 1 hour; in step with OnboardingActivity.MEAT_NOTES. */
    static final int[] MEAT_CHOICES = {360, 301, 180, 60};
    /** Off, 1 hour, 6 hours. */
    private static final int[] CHEESE_CHOICES = {0, 60, 360};

    /** Switch that shows the Today card and the widget row. */
    static final String PREF_SHOWN = "meat_timer";
    /** The waits, kept as Strings because Settings keeps them under these keys. */
    private static final String PREF_MEAT = "meat_wait";
    private static final String PREF_CHEESE = "cheese_wait";
    /** The running timer: its kind's name and its end in millis, as a String. */
    private static final String PREF_KIND = "meat_timer_kind";
    /**
     * Read back by until; a missing or unparseable value reads as 0, which running treats as
     * already over.
     */
    private static final String PREF_UNTIL = "meat_timer_until";

    static final String CHANNEL = "meat_timer";
    static final String ACTION_START = "com.pelvemex.sunsettimer.MEAT_START";
    static final String ACTION_DONE = "com.pelvemex.sunsettimer.MEAT_DONE";
    private static final String EXTRA_KIND = "kind";
    /**
     * The one id for the finished notice, so start and stop can cancel it and a new notice
     * replaces an old one.
     */
    private static final int NOTIFICATION_ID = 3003;

    /** A counter, not the data: observers redraw on any change. */
    private static final MutableLiveData<Integer> changes = new MutableLiveData<>(0);

    private MeatTimer() {
    }

    public static LiveData<Integer> changes() {
        return changes;
    }

    static void createChannel(Context context) {
        // Channels exist only from API 26; on older versions NotificationCompat does not use the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.channel_meat_timer), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.channel_meat_timer_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static boolean isShown(Context context) {
        // Defaults to true, so the card and widget row show until the switch is turned off.
        return MyPreferenceManager.loadBoolean(context, PREF_SHOWN, true);
    }

    /** The wait in minutes; 0 when not chosen (meat) or off (cheese, the default). */
    static int waitMinutes(Context context, Kind kind) {
        try {
            // A missing key reads as "0" and any non-integer also gives 0, so a meat wait of 0
            // means none has been chosen.
            return Integer.parseInt(MyPreferenceManager.loadString(context,
                    kind == Kind.MEAT ? PREF_MEAT : PREF_CHEESE, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void setWait(Context context, Kind kind, int minutes) {
        MyPreferenceManager.save(context, kind == Kind.MEAT ? PREF_MEAT : PREF_CHEESE,
                String.valueOf(minutes));
        // Observers redraw at once so the Today card shows the new length.
        changed(context);
    }

    static String waitText(Context context, int minutes) {
        // Order matters: 0 and negatives are off before any arithmetic, and 301 is caught before
        // the whole-hour test. 360 gives the plural for 6 hours; 90 falls through to
        // AlarmText.duration.
        if (minutes <= 0) return context.getString(R.string.meat_cheese_off);
        if (minutes == 301) return context.getString(R.string.meat_wait_sixth_hour);
        if (minutes % 60 == 0) {
            return context.getResources().getQuantityString(R.plurals.meat_hours, minutes / 60, minutes / 60);
        }
        return AlarmText.duration(context, minutes);
    }

    static int indexOf(int[] choices, int minutes) {
        // A linear search; -1 when the minutes are not among the choices, such as a typed 90.
        for (int i = 0; i < choices.length; i++) if (choices[i] == minutes) return i;
        return -1;
    }

    /** Asks for the wait; onChosen runs only after one was picked or typed, not on cancel. */
    static void choose(Context context, Kind kind, Runnable onChosen) {
        int[] choices = kind == Kind.MEAT ? MEAT_CHOICES : CHEESE_CHOICES;
        int current = waitMinutes(context, kind);
        // For meat an unset 0 is not among the choices, so checked is -1 and no item starts
        // ticked; for cheese 0 is Off at index 0.
        int checked = indexOf(choices, current);
        // True only for a stored positive length outside the list, such as 90.
        boolean custom = checked < 0 && current > 0;
        CharSequence[] labels = new CharSequence[choices.length + 1];
        for (int i = 0; i < choices.length; i++) labels[i] = waitText(context, choices[i]);
        // The last item types any length; it is checked while such a length is stored.
        labels[choices.length] = custom
                ? context.getString(R.string.meat_wait_other_current, waitText(context, current))
                : context.getString(R.string.meat_wait_other);
        new MaterialAlertDialogBuilder(context)
                .setTitle(kind == Kind.MEAT ? R.string.meat_wait_title : R.string.meat_cheese_title)
                .setSingleChoiceItems(labels, custom ? choices.length : checked, (dialog, which) -> {
                    dialog.dismiss();
                    // A preset index is saved at once; the last index opens askMinutes, prefilled
                    // only when the stored length was custom, so onChosen then waits for that
                    // second dialog.
                    if (which < choices.length) {
                        setWait(context, kind, choices[which]);
                        onChosen.run();
                    } else {
                        askMinutes(context, kind, custom ? current : 0, onChosen);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A length in minutes; an empty or zero entry changes nothing. */
    private static void askMinutes(Context context, Kind kind, int current, Runnable onChosen) {
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setHint(R.string.editor_minutes);
        // Only a real length is prefilled; 0 leaves the hint showing.
        if (current > 0) field.setText(String.valueOf(current));
        new MaterialAlertDialogBuilder(context)
                .setTitle(kind == Kind.MEAT ? R.string.meat_wait_title : R.string.meat_cheese_title)
                .setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int minutes;
                    try {
                        // Empty text, or a number too large for an int, throws and is ignored; the
                        // dialog still closes.
                        minutes = Integer.parseInt(field.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // TYPE_CLASS_NUMBER allows no sign, but 0 can still be typed and is dropped
                    // here like an empty entry.
                    if (minutes <= 0) return;
                    setWait(context, kind, minutes);
                    onChosen.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Starts the wait from the next whole minute: a tap at 12:00:20 counts from 12:01. */
    static void start(Context context, Kind kind) {
        // Rounds up to a minute boundary: adding 59,999 ms before dividing keeps an exact minute,
        // so 12:00:00.000 starts at 12:00 while 12:00:00.001 starts at 12:01.
        long from = (System.currentTimeMillis() + 59_999L) / 60_000L * 60_000L;
        // The long factor keeps the product in long arithmetic; with no meat wait chosen the wait
        // is 0 and the end is just the rounded start.
        long until = from + waitMinutes(context, kind) * 60_000L;
        MyPreferenceManager.save(context, PREF_KIND, kind.name());
        // Both keys are saved before the wakeup and the redraw, so running and until already see
        // the new timer when observers ask.
        MyPreferenceManager.save(context, PREF_UNTIL, String.valueOf(until));
        // Only one timer runs; starting replaces the earlier one and its finished notice.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        // The wakeup carries doneIntent, the same PendingIntent that stop cancels through
        // AlarmManager.
        ExactWakeup.set(context, until, doneIntent(context));
        changed(context);
    }

    static void stop(Context context) {
        MyPreferenceManager.delete(context, PREF_KIND);
        MyPreferenceManager.delete(context, PREF_UNTIL);
        // getSystemService can return null, so the cancel is guarded; the keys are cleared first,
        // so a wakeup already under way finds no kind and posts nothing.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(doneIntent(context));
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        changed(context);
    }

    /** The kind of the timer still running at {@code now}, or null. */
    static Kind running(Context context, long now) {
        Kind kind = storedKind(context);
        // Needs both a stored kind and a future end: a finished timer keeps its keys until stop,
        // but reads as not running once now reaches the end.
        return kind != null && now < until(context, now) ? kind : null;
    }

    /** The stored end of the last timer started, or 0 if none. */
    static long until(Context context, long now) {
        try {
            return Long.parseLong(MyPreferenceManager.loadString(context, PREF_UNTIL, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "Dairy from …" after meat, "Meat from …" after cheese. */
    static String allowedFrom(Context context, Kind kind, long until) {
        // The end is shown as a clock time in AlarmText's format; after meat this is the dairy
        // line.
        return context.getString(kind == Kind.MEAT ? R.string.meat_dairy_from : R.string.meat_meat_from,
                AlarmText.timeWithAmPm(context, until));
    }

    /** Starts a timer of {@code kind} when sent; one request code per kind. */
    static PendingIntent startIntent(Context context, Kind kind) {
        Intent intent = new Intent(context, Receiver.class).setAction(ACTION_START)
                .putExtra(EXTRA_KIND, kind.name());
        // The request code is the kind's ordinal, so MEAT and CHEESE get separate PendingIntents;
        // FLAG_IMMUTABLE keeps the kind extra as set here.
        return PendingIntent.getBroadcast(context, kind.ordinal(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent doneIntent(Context context) {
        // Request code 0 is also MEAT's start code, but the actions differ, so the system keeps
        // the two PendingIntents apart.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, Receiver.class).setAction(ACTION_DONE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Kind storedKind(Context context) {
        // A missing key reads as "", which matches no kind and gives null.
        String name = MyPreferenceManager.loadString(context, PREF_KIND, "");
        for (Kind kind : Kind.values()) if (kind.name().equals(name)) return kind;
        return null;
    }

    /** Tells the Today card and the widget, which has no refresh of its own at the wait's end. */
    private static void changed(Context context) {
        // postValue can be called from any thread, such as Receiver's; the count itself means
        // nothing beyond prompting observers.
        changes.postValue((changes.getValue() != null ? changes.getValue() : 0) + 1);
        ZmanimWidget.updateAll(context);
    }

    private static void postDone(Context context, Kind kind) {
        // Tapping the notice opens MainActivity; NEW_TASK is needed to start an activity from a
        // receiver's context, and auto-cancel removes the notice on tap.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_restaurant)
                .setContentTitle(context.getString(kind == Kind.MEAT
                        ? R.string.meat_done_dairy : R.string.meat_done_meat))
                .setContentText(context.getString(R.string.meat_done_text))
                .setContentIntent(open).setAutoCancel(true);
        try {
            // notify throws SecurityException when posting is not permitted; it is logged so the
            // receiver finishes instead of crashing.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            Log.w("MeatTimer", "Couldn't post", e);
        }
    }

    /** Starts a timer from the widget, and posts the notice when a wait ends. */
    public static class Receiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (ACTION_START.equals(intent.getAction())) {
                for (Kind kind : Kind.values()) {
                    // An unknown or missing kind extra matches no constant and starts nothing.
                    if (kind.name().equals(intent.getStringExtra(EXTRA_KIND))) start(context, kind);
                }
            } else if (ACTION_DONE.equals(intent.getAction())) {
                // A stopped timer has no kind left and cancelled its wakeup.
                Kind kind = storedKind(context);
                if (kind == null) return;
                postDone(context, kind);
                // The stored keys stay after the notice, but running reports the timer over,
                // because now has passed until.
                changed(context);
            }
        }
    }
}
