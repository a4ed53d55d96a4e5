/*
 * Creates Calendars for two uses: UTC ones that TimeCalculator reads and zoned ones for showing
 * today.
 */
package com.pelvemex.sunsettimer;

import java.util.Calendar;
import java.util.TimeZone;

/** The app's Calendar factory. */
public final class MyCalendar {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private MyCalendar() { }

    /**
     * A fresh calendar at the current instant in UTC. TimeCalculator reads its fields as UTC
     * midnight, so a zone with an offset would move every zman by that offset.
     */
    static Calendar getInstance() {
        return Calendar.getInstance(UTC);
    }

    /** A fresh calendar at the current instant in {@code zone}, or the device's zone for null. */
    public static Calendar today(TimeZone zone) {
        // A null zone falls back to the device's default.
        return Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
    }
}
