/*
 * Works out, for a zman shown in a luach, which opinion setting gives its printed time, and what
 * rule the printed time itself implies. rank calls timeFor once per setting value. timeFor runs
 * TimeCalculator on a copy of the place whose Shitos hold only the value under test. Each result
 * becomes a Candidate, and its signed gap in minutes drives the sort and the match and close
 * tests. implied and depression work from the luach time alone: the minutes from sunrise or
 * sunset, and the sun's depression at that instant from TimeCalculator's sun position.
 */
package com.pelvemex.sunsettimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Compares a time printed in a luach with the time each setting for the zman gives, all worked
 * out by TimeCalculator.
 */
final class LuachMatch {

    /** Gaps under a minute count as the same time. */
    private static final double MATCH_MINUTES = 1.0;
    /** Gaps under this many minutes are offered as a one-tap switch. */
    private static final double CLOSE_MINUTES = 3.0;

    /** The zmanim a luach is compared on, in the order of R.array.luach_zman_names. */
    enum Zman {
        /**
         * Dawn, candles, nightfall and Shabbos's end each read one Shitos setting; sunrise and
         * sunset have none, so timeFor gives them the same time for every value.
         */
        DAWN(Shitos.PREF_ALOS, 0),
        SUNRISE(null, 0),
        SUNSET(null, 0),
        CANDLES(Shitos.PREF_CANDLES, Calendar.FRIDAY),
        NIGHTFALL(Shitos.PREF_TZEIS, 0),
        SHABBOS_ENDS(Shitos.PREF_HOLY_END, Calendar.SATURDAY);

        /** The setting that chooses this zman's opinion; null for a single definition. */
        final String pref;
        /**
         * A Calendar weekday constant; those start at 1 for Sunday, so 0 can mean any day without
         * clashing.
         */
        private final int dayOfWeek;

        Zman(String pref, int dayOfWeek) {
            this.pref = pref;
            this.dayOfWeek = dayOfWeek;
        }

        boolean hasOpinions() {
            return pref != null;
        }

        /** The Calendar day of the week a luach prints it for, or 0 for any day. */
        int defaultDayOfWeek() {
            return dayOfWeek;
        }
    }

    /** What one setting gives; a positive diffMinutes is later than the luach. */
    static final class Candidate {
        final String value;
        final int index;
        final long millis;
        /**
         * Computed as (millis - luachMillis) / 60000: a setting giving 19:23:30 against a printed
         * 19:22 has +1.5, which fails matches but passes close.
         */
        final double diffMinutes;

        Candidate(String value, int index, long millis, double diffMinutes) {
            this.value = value;
            this.index = index;
            this.millis = millis;
            this.diffMinutes = diffMinutes;
        }

        boolean matches() {
            // The test is strict: a gap of exactly one minute is not a match, and exactly three is
            // not close.
            return Math.abs(diffMinutes) < MATCH_MINUTES;
        }

        boolean close() {
            return Math.abs(diffMinutes) < CLOSE_MINUTES;
        }
    }

    /**
     * The rule a luach time implies: minutes before sunrise (dawn) or after sunset (the rest),
     * negative on the other side, and the sun's depression then, NaN while the sun is up.
     */
    static final class Implied {
        final double minutes;
        final double degrees;

        Implied(double minutes, double degrees) {
            this.minutes = minutes;
            this.degrees = degrees;
        }
    }

    private LuachMatch() { }

    /** The time {@code value} gives for the zman on {@code day}; place itself is left as it is. */
    static long timeFor(Location place, Calendar day, Zman zman, String value) {
        // "same" follows the place's own nightfall, not the default one.
        if (zman == Zman.SHABBOS_ENDS && Shitos.HOLY_END_SAME.equals(value))
            return new TimeCalculator(place, day).tzeisMillis();
        // The copy keeps the place's name, coordinates and zone but gets its own Shitos, in which
        // only the slot for this zman holds value and the other three are null.
        Location copy = new Location(place.getName(), place.getLattitude(), place.getLongitude(),
                place.getTimeZoneObject().getID());
        copy.setShitos(new Shitos(zman == Zman.DAWN ? value : null,
                zman == Zman.NIGHTFALL ? value : null,
                zman == Zman.CANDLES ? value : null,
                zman == Zman.SHABBOS_ENDS ? value : null));
        TimeCalculator calc = new TimeCalculator(copy, day);
        // SUNRISE and SUNSET never read the Shitos; default covers SHABBOS_ENDS, the only case
        // left.
        switch (zman) {
            case DAWN:
                return calc.alosMillis();
            case SUNRISE:
                return calc.getSunrise().getTimeInMillis();
            case SUNSET:
                return calc.getSunset().getTimeInMillis();
            case CANDLES:
                return calc.candleLightingMillis();
            case NIGHTFALL:
                return calc.tzeisMillis();
            default:
                return calc.holyEndMillis();
        }
    }

    /** One candidate per value, nearest to the luach first; ties keep the values' order. */
    static List<Candidate> rank(Location place, Calendar day, Zman zman, long luachMillis,
                                String[] values) {
        List<Candidate> out = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            long millis = timeFor(place, day, zman, values[i]);
            // The index is kept because the sort below loses the values' order; the gap is signed,
            // so a time 18 minutes before the luach gives -18.
            out.add(new Candidate(values[i], i, millis, (millis - luachMillis) / 60000.0));
        }
        // List.sort is stable, which keeps equal gaps in the values' order; only the absolute gap
        // counts, so 2 minutes early and 2 minutes late tie.
        out.sort(Comparator.comparingDouble(c -> Math.abs(c.diffMinutes)));
        return out;
    }

    static Implied implied(Location place, Calendar day, Zman zman, long luachMillis) {
        TimeCalculator calc = new TimeCalculator(place, day);
        // Dawn counts back from sunrise and the others forward from sunset: sunrise 06:30 with a
        // printed dawn of 05:18 gives 72, and sunset 19:40 with printed candles at 19:22 gives
        // -18.
        double minutes = zman == Zman.DAWN
                ? (calc.getSunrise().getTimeInMillis() - luachMillis) / 60000.0
                : (luachMillis - calc.getSunset().getTimeInMillis()) / 60000.0;
        return new Implied(minutes, depression(place, luachMillis));
    }

    /** Degrees of the sun's centre below the horizon, as Shitos "deg:" counts them. */
    private static double depression(Location place, long millis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(millis);
        // Minutes since UTC midnight with the fraction, so 06:30:30 is 390.5; it places the
        // instant within the Julian day and feeds the hour angle.
        double minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
                + (utc.get(Calendar.SECOND) * 1000 + utc.get(Calendar.MILLISECOND)) / 60000.0;
        // sun[0] is used below as the declination in degrees and sun[1] as minutes added to the
        // clock time; the Julian day is the UTC date's plus the fraction of the day gone.
        double[] sun = TimeCalculator.sun(TimeCalculator.julianDay(utc.get(Calendar.YEAR),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH)) + minutes / 1440.0);
        // Four minutes of solar time per degree of hour angle, zero at apparent noon.
        double hourAngle = Math.toRadians((minutes + sun[1] + 4.0 * place.getLongitude() - 720.0) / 4.0);
        double lat = Math.toRadians(place.getLattitude());
        double dec = Math.toRadians(sun[0]);
        // Altitude from latitude, declination and hour angle: sin(alt) = sin(lat)·sin(dec) +
        // cos(lat)·cos(dec)·cos(H).
        double altitude = Math.toDegrees(Math.asin(Math.sin(lat) * Math.sin(dec)
                + Math.cos(lat) * Math.cos(dec) * Math.cos(hourAngle)));
        // An altitude of -8.5 gives 8.5; at zero or above the sun counts as up, and NaN is passed
        // on through Implied.
        return altitude < 0 ? -altitude : Double.NaN;
    }
}
