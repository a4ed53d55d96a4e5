package com.pelvemex.sunsettimer;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Reads how far the phone clock is from an outside time source.
 * <p>
 * Three sources, best first:
 * <ul>
 *     <li>Satellites: the GNSS time clock (API 31);</li>
 *     <li>Network: the network time clock (API 33);</li>
 *     <li>The last GPS fix, corrected for how long ago it was taken using
 *     the elapsed-realtime clock.</li>
 * </ul>
 * Fixes older than three days are not used.
 */
final class ClockCheck {

    /** A clock more than this far off is worth telling the reader about. */
    static final long TOLERANCE_MILLIS = 60_000;

    enum Source { SATELLITES, NETWORK, GPS_FIX }

    /**
     * offsetMillis is phone time minus outside time. A positive value means the phone is ahead.
     */
    static final class Result {
        final long offsetMillis;
        final Source source;

        Result(long offsetMillis, Source source) {
            this.offsetMillis = offsetMillis;
            this.source = source;
        }

        boolean isOff() {
            // Strictly greater, so exactly one minute off is still within tolerance.
            return Math.abs(offsetMillis) > TOLERANCE_MILLIS;
        }

        /** The offset in whole minutes, rounded to the nearest. */
        long minutes() {
            // Rounded half up on the absolute value, e.g. 90 000 ms gives 2 and 89 999 ms gives 1.
            return Math.round(Math.abs(offsetMillis) / 60_000.0);
        }
    }

    /** 3 days: an older fix is not used. */
    static final long MAX_FIX_AGE_MILLIS = 72L * 60 * 60 * 1000;

    private static final String TAG = "ClockCheck";

    private ClockCheck() {
    }

    /** The offset from outside time, or null when no source is available. */
    static Result check(Context context) {
        // Read once, so whichever source answers is compared with the same phone reading.
        long now = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // This throws when no satellite time is available, and the catch below moves on.
                return new Result(now - SystemClock.currentGnssTimeClock().millis(),
                        Source.SATELLITES);
            } catch (RuntimeException ignored) {
                // Unavailable right now; fall through to the next source.
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                return new Result(now - SystemClock.currentNetworkTimeClock().millis(),
                        Source.NETWORK);
            } catch (RuntimeException ignored) {
                // Same: the GPS-fix source is next.
            }
        }
        return fromLastGpsFix(context, now);
    }

    private static Result fromLastGpsFix(Context context, long now) {
        // Without location permission there is no fix to read.
        if (!LocationPicker.hasLocationPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            android.location.Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                return null;
            }
            Long offset = offsetFromFix(fix.getTime(),
                    fix.getElapsedRealtimeNanos() / 1_000_000L,
                    now, SystemClock.elapsedRealtime());
            return offset == null ? null : new Result(offset, Source.GPS_FIX);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the last GPS fix", e);
            return null;
        }
    }

    /**
     * How far the clock read at {@code nowEpochMillis} (elapsed-realtime
     * {@code nowElapsedMillis}) is from the time the fix recorded, corrected
     * for the fix's age. Null when the fix is too old or invalid.
     */
    static Long offsetFromFix(long fixEpochMillis, long fixElapsedMillis,
            long nowEpochMillis, long nowElapsedMillis) {
        // An age below zero or over 72 h (259 200 000 ms) rejects the fix, as do non-positive
        // timestamps.
        long fixAge = nowElapsedMillis - fixElapsedMillis;
        if (fixEpochMillis <= 0 || fixElapsedMillis <= 0
                || fixAge < 0 || fixAge > MAX_FIX_AGE_MILLIS) {
            return null;
        }
        // Example: fix epoch 1 000 000 at elapsed 5 000, now elapsed 65 000 (age 60 000) and epoch
        // 1 070 000 give +10 000, i.e. 10 s ahead.
        return nowEpochMillis - (fixEpochMillis + fixAge);
    }

    /** A short factual line for the report email: the offset and its source. */
    static String describe(Result result) {
        if (result == null) {
            return "no outside time";
        }
        // Truncated toward zero, so 500 ms prints "+0 s" and -1 500 ms prints "-1 s".
        long seconds = result.offsetMillis / 1000;
        return (seconds >= 0 ? "+" : "") + seconds + " s vs "
                + result.source.name().toLowerCase(Locale.US);
    }
}
