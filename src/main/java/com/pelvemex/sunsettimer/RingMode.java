package com.pelvemex.sunsettimer;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * How an alarm rings, and the default chosen under Settings.
 *
 * <p>{@link #VIBRATE_FIRST} buzzes for a while before the sound starts.</p>
 */
enum RingMode {

    /** The usual alarm sound. */
    SOUND("sound"),

    /** No sound at all; the phone buzzes. */
    VIBRATE("vibrate"),

    /** Buzz for a set number of seconds, then start the alarm sound. */
    VIBRATE_FIRST("vibrate_first");

    /** Preference key for the default ring mode. */
    static final String PREF_DEFAULT = "ring_mode";

    /** Preference key for how long {@link #VIBRATE_FIRST} buzzes before the
     * sound starts, stored as a string. */
    static final String PREF_VIBRATE_FIRST_SECONDS = "vibrate_first_seconds";
    static final int DEFAULT_VIBRATE_FIRST_SECONDS = 30;
    static final int MIN_VIBRATE_FIRST_SECONDS = 5;
    static final int MAX_VIBRATE_FIRST_SECONDS = 300;

    final String value;

    RingMode(String value) {
        this.value = value;
    }

    @Nullable
    static RingMode of(@Nullable String value) {
        if (value == null) {
            return null;
        }
        for (RingMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * How an alarm rings: the alarm's own setting if it has one, otherwise
     * the app default, and {@link #SOUND} if neither can be read.
     */
    static RingMode resolve(@Nullable String fromAlarm, @Nullable String fromSettings) {
        RingMode alarm = of(fromAlarm);
        if (alarm != null) {
            return alarm;
        }
        RingMode setting = of(fromSettings);
        // A stored default that matches no mode also gives SOUND.
        return setting != null ? setting : SOUND;
    }

    /** How this alarm rings, reading whatever is current. */
    static RingMode forAlarm(Context context, AlarmData alarm) {
        return resolve(alarm.ringMode, defaultValue(context));
    }

    /** The app default, or {@link #SOUND} when none has been chosen. */
    static String defaultValue(Context context) {
        return MyPreferenceManager.loadString(context, PREF_DEFAULT, SOUND.value);
    }

    /**
     * The vibrate-first buzz length from its stored value, clamped to the
     * allowed range; a value that cannot be read gives the default.
     */
    static int vibrateFirstSeconds(@Nullable String stored) {
        int seconds;
        try {
            // Null, blank or non-numeric text gives the default of 30. A parsed value is then
            // clamped, so "2" gives 5 and "900" gives 300.
            seconds = Integer.parseInt(stored == null ? "" : stored.trim());
        } catch (NumberFormatException badValue) {
            seconds = DEFAULT_VIBRATE_FIRST_SECONDS;
        }
        return Math.max(MIN_VIBRATE_FIRST_SECONDS, Math.min(MAX_VIBRATE_FIRST_SECONDS, seconds));
    }

    static long vibrateFirstMillis(Context context) {
        String stored = MyPreferenceManager.loadString(context, PREF_VIBRATE_FIRST_SECONDS,
                String.valueOf(DEFAULT_VIBRATE_FIRST_SECONDS));
        // Multiplied as a long. The largest is 300 s, which is 300000 ms.
        return vibrateFirstSeconds(stored) * 1000L;
    }

    /**
     * Milliseconds to wait after a ring starts before playing the sound, or
     * -1 if the ring never plays. Zero means play immediately.
     *
     * <p>If the vibration would last as long as the ring or longer, the sound
     * plays at once.</p>
     *
     * @param vibrateFirstMillis configured vibration length
     * @param ringMillis         how long the ring runs before it stops itself
     */
    static long soundDelayMillis(RingMode mode, long vibrateFirstMillis, long ringMillis) {
        switch (mode) {
            case VIBRATE:
                return -1;
            case VIBRATE_FIRST:
                // For example, a 30000 ms buzz with a 20000 ms ring gives 0, so the sound plays at
                // once. Equal lengths also give 0.
                return vibrateFirstMillis < ringMillis ? vibrateFirstMillis : 0;
            case SOUND:
            default:
                return 0;
        }
    }
}
