/*
 * Builds the text naming the opinion behind each zman, reading the location's shitos once at
 * construction. Alos, tzeis and the end of the holy day go through before or after, which pick a
 * localized string by unit: degrees, seasonal minutes, or plain minutes. Numbers come out with at
 * most three decimals. The GRA and MGA hour methods wrap a value the caller has already formatted,
 * adding the opinion it follows.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;

import java.text.DecimalFormat;

/**
 * Describes, as text, the opinion behind each of the day's zmanim, following the
 * location's shitos.
 */
final class ZmanOpinions {

    private final Context context;
    private final Location location;
    private final Shitos shitos;

    ZmanOpinions(Context context, Location location) {
        this.context = context;
        this.location = location;
        // Read once here, and every method reads this field rather than asking the location again.
        shitos = location.getShitos();
    }

    String alos() {
        return before(shitos.alos, shitos.alosUnit);
    }

    String tzeis() {
        return after(shitos.tzeis, shitos.tzeisUnit);
    }

    String midday() {
        return context.getString(R.string.opinion_midday);
    }

    String sunrise() {
        return context.getString(R.string.opinion_sunrise);
    }

    String holyEnd() {
        return after(shitos.holyEnd, shitos.holyEndUnit);
    }

    /** Candle lighting, in minutes before sunset. */
    String candles() {
        // candleMinutes takes the location, so the minutes can differ by place, and String.valueOf
        // prints them without the three-decimal format.
        return context.getString(R.string.opinion_min_before_sunset,
                String.valueOf(shitos.candleMinutes(location)));
    }

    String sunset() {
        return context.getString(R.string.opinion_sunset);
    }

    String graHour(String value) {
        // When the day is measured the amiti way, the GRA hour text also states AMITI_DEGREES,
        // formatted like any other number.
        if (shitos.amitiDay()) {
            return context.getString(R.string.opinion_hour_amiti, value, number(Shitos.AMITI_DEGREES));
        }
        return context.getString(R.string.opinion_hour_gra, value);
    }

    String mgaHour(String value) {
        // The MGA day ends at the mirror of alos: degrees get their own string, and otherwise
        // after turns the same amount into time after sunset, so 72 minutes gives the
        // minutes-after-sunset text with 72.
        String end = shitos.alosUnit == Shitos.Unit.DEGREES
                ? context.getString(R.string.opinion_mga_end_degrees, number(shitos.alos))
                : after(shitos.alos, shitos.alosUnit);
        return context.getString(R.string.opinion_hour_mga, value, end);
    }

    private String before(double amount, Shitos.Unit unit) {
        switch (unit) {
            case DEGREES:
                return degrees(amount);
            case SEASONAL_MINUTES:
                return context.getString(R.string.opinion_seasonal_before_sunrise, number(amount));
            // Any unit other than DEGREES and SEASONAL_MINUTES is read as clock minutes.
            default:
                return context.getString(R.string.opinion_min_before_sunrise, number(amount));
        }
    }

    private String after(double amount, Shitos.Unit unit) {
        switch (unit) {
            case DEGREES:
                return degrees(amount);
            case SEASONAL_MINUTES:
                return context.getString(R.string.opinion_seasonal_after_sunset, number(amount));
            // As in before, any other unit is read as clock minutes.
            default:
                return context.getString(R.string.opinion_min_after_sunset, number(amount));
        }
    }

    private String degrees(double degrees) {
        return context.getString(R.string.opinion_degrees, number(degrees));
    }

    /** Formats with up to three decimals. */
    private static String number(double value) {
        // The pattern drops trailing zeros, so 72.0 gives 72 and 16.10 gives 16.1. Longer
        // fractions are rounded to three places with DecimalFormat's default half-even rounding.
        return new DecimalFormat("0.###").format(value);
    }
}
