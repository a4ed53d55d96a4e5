package com.pelvemex.sunsettimer;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise, sunset and the seasonal times built on them, for one date at one location. Instants are
 * unix milliseconds. Solar times are minutes after mUtcDayStart.
 */
public class TimeCalculator {
    /**
     * Each pass re-evaluates the sun at the latest estimate, because declination and the equation
     * of time depend on the instant.
     */
    private static final int ITERATIONS = 3;
    private static final double ZENITH = 90.833; // where sunrise/sunset is considered to be,
    // taking into account refraction of light and the diameter of the sun's disc

    private int mYear;
    private int mMonth;
    private int mDay;
    private long    mSunriseMillis; // unix time in milliseconds
    private long    mSunsetMillis;
    private Location mLocation = null; // latitude, longitude, timezoneobject
    private TimeZone  mZone; // from location

    // Day geometry (used both for sunrise/sunset and for depression-angle calculations),
    // kept so it need not be recomputed each time.
    private long   mDayStartMillis;   // local midnight (using the raw offset), as a unix time
    private long   mUtcDayStart;      // UTC midnight of this date, as a unix time
    private double mJd0;              // Julian day at UTC midnight
    private double mNoon;             // approximate solar noon, in minutes after UTC midnight
    private double mDayShift;         // whole-day shift (in minutes) applied to the noon estimate

    /**
     * The date is read in the location's zone, so a late-evening instant from another zone can
     * land on a different date here. Everything is computed in init, so the getters only read
     * stored values.
     */
    public TimeCalculator(Location loc, Calendar dt) {
        mLocation = loc;
        mZone = loc.getTimeZoneObject();
        // Read the date as it is in the location's time zone.
        Calendar local = Calendar.getInstance(mZone);
        local.setTimeInMillis(dt.getTimeInMillis());
        init(local.get(Calendar.YEAR), local.get(Calendar.MONTH) + 1, local.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Creates a calculator for another date in the given zone (used for neighbouring days).
     */
    private TimeCalculator(Location loc, TimeZone zone, int year, int month, int day) {
       mLocation = loc;
       mZone = zone;
       init(year, month, day);
    }

    private void init(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;

        // Build the date at midnight, then shift to this location's local midnight by the
        // raw UTC offset.
        Calendar midnightUtc = MyCalendar.getInstance();
        // clear() drops the current time's fields and milliseconds, so the instant is exactly
        // midnight.
        midnightUtc.clear();
        midnightUtc.set(year, month - 1, day, 0, 0, 0);
        long utcDayStart = midnightUtc.getTimeInMillis();
        // The raw offset ignores daylight saving, so this is standard-time midnight. For example,
        // a raw offset of +2 h puts it 7,200,000 ms before utcDayStart.
        mDayStartMillis = utcDayStart - mZone.getRawOffset();

        double lat = getLocation().getLattitude();
        double lon = getLocation().getLongitude();
        double jd0 = julianDay(year, month, day);

        // Local midnight relative to UTC midnight (in minutes).
        double localMidnightMin = (mDayStartMillis - utcDayStart) / 60000.0;

        // Shift by whole days so that the first noon estimate (720 = 12 hours, 4 minutes per
        // degree of longitude) falls within the local day.
        double dayShift = 0.0;
        while (720.0 - lon * 4.0 + dayShift < localMidnightMin) dayShift += 1440;
        while (720.0 - lon * 4.0 + dayShift >= localMidnightMin + 1440) dayShift -= 1440;

        // Compute the noon time of the local day, refined with the equation of time
        double noon = 720.0 - lon * 4.0 + dayShift; // no equation of time at first
        // Worked example: longitude 35 gives a first estimate of 720 − 140 = 580 minutes. With a
        // raw offset of +2 h, local midnight is −120, so no shift is needed. Each pass subtracts
        // the equation of time taken at the current estimate.
        for (int i = 0; i < ITERATIONS; i++) {
            // eqtimemin1 is the equation of time in minutes, see sun() below
            double solarAt = jd0 + noon / 1440.0;
            double eqtimemin1 = sun(solarAt)[1];
            noon = 720.0 - lon * 4.0 + dayShift - eqtimemin1;
        }

        // Keep the geometry for later calculations
        mUtcDayStart = utcDayStart;
        mJd0 = jd0;
        mNoon = noon;
        mDayShift = dayShift;

        double sunriseMins = eventMinutes(lat, lon, jd0, noon, dayShift, true, ZENITH);
        double sunsetMins = eventMinutes(lat, lon, jd0, noon, dayShift, false, ZENITH);
        // If the sun never crosses the horizon, sunrise and sunset fall back to 06:00 and 18:00
        // standard local time, so the seasonal-hour arithmetic still has a 12-hour day.
        mSunriseMillis = Double.isNaN(sunriseMins) ? mDayStartMillis + 6 * 3600000L
                : Math.round(sunriseMins * 60000.0) + utcDayStart;
        mSunsetMillis = Double.isNaN(sunsetMins) ? mDayStartMillis + 18 * 3600000L
                : Math.round(sunsetMins * 60000.0) + utcDayStart;
    }

    /**
     * Returns the time (in minutes after UTC midnight) at which the sun reaches the given zenith
     * in the morning (rising) or evening, or NaN if it doesn't reach it (e.g. polar latitudes).
     */
    private static double eventMinutes(double lat, double lon, double jd0, double noon,
                                       double dayShift, boolean rising, double zenith) {
        // The search starts at noon and moves to the event. Each pass takes the sun at the
        // previous estimate, so declination and the equation of time match the event rather than
        // noon.
        double t = noon;
        for (int i = 0; i < ITERATIONS; i++) {
            double solarAt = t / 1440.0 + jd0;
            double[] solar = sun(solarAt);
            double hourAngle = hourAngle(lat, solar[0], zenith);
            // A NaN on any pass aborts the search, even if earlier passes produced a value.
            if (Double.isNaN(hourAngle)) {
                return Double.NaN; // this zenith is never reached at this latitude/season
            }
            // Rising events come before noon: four minutes per degree of hour angle plus longitude
            // are subtracted from 720. With H = 90° and lon = 0 that gives 360 minutes before the
            // equation of time.
            double offset = rising ? hourAngle : -hourAngle;     // degrees before/after noon
            double solarTermMin = offset + lon;                  // in degrees
            double solarTerm = 720.0 - solarTermMin * 4.0;       // in minutes
            double equationOfTimeMin = solar[1];
            // dayShift keeps the result on the same local day as the noon estimate.
            t = solarTerm - equationOfTimeMin + dayShift;
        }
        return t;
    }

    // Julian day at 0h UT of the given Gregorian date
    static double julianDay(int y, int m, int d) {
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counting year.
        if (m <= 2) {
            y -= 1;
            m += 12;
        }
        // b is the Gregorian century correction; the input is taken as a Gregorian date.
        int a = y / 100;
        int b = 2 - a + a / 4;
        // Worked example: 2000-01-01 gives 2452653 + 428 + 1 − 13 − 1524.5 = 2451544.5.
        return (Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5);
    }

    // returns the declination in degrees and the eq. of time in minutes
    static double[] sun(double jd) {
        // Julian centuries from JD 2451545.0; the value is negative for earlier dates.
        double T = (jd - 2451545.0) / 36525.0;
        // Java's % keeps the sign, so L0 is negative for dates far enough before 2000. It only
        // feeds sines and cosines, so the sign makes no difference to them.
        double L0 = (280.46646 + T * (36000.76983 + 0.0003032 * T)) % 360;
        double M = 357.52911 + T * (35999.05029 - 0.0001537 * T);
        double Mrad = Math.toRadians(M);
        double e = 0.016708634 - T * (0.000042037 + 0.0000001267 * T); // eccentricity of Earth's orbit
        double C = Math.sin(Mrad) * (1.914602 - T * (0.004817 + 0.000014 * T)) +
                Math.sin(Math.toRadians(M * 2.0)) * (0.019993 - 0.000101 * T)
                + Math.sin(Math.toRadians(3.0 * M)) * 0.000289;
        // omega feeds the small longitude and obliquity corrections on the next lines.
        double omega = 125.04 - 1934.136 * T;
        double earthTrueLongitude = L0 + C - 0.00569 - 0.00478 * Math.sin(Math.toRadians(omega));
        double omegaRad = Math.toRadians(omega); // radians
        double epsilon = 23.0 + (26.0 + (21.448 - T * (46.815 + T * (0.00059 - T * 0.001813))) /
                60.0) / 60.0 + 0.00256 * Math.cos(omegaRad); // degrees
        double epsilonRad = Math.toRadians(epsilon);
        double sinDeclination = Math.sin(epsilonRad) * Math.sin(Math.toRadians(earthTrueLongitude));
        double declination = Math.toDegrees(Math.asin(sinDeclination));
        // y = tan²(ε/2), the factor used throughout the equation-of-time series.
        double y = Math.pow(Math.tan(Math.toRadians(epsilon / 2.0)), 2.0);
        double L0rad = Math.toRadians(L0);
        double eqTimeRadians = y * Math.sin(2.0 * L0rad) - 2.0 * e * Math.sin(Mrad) + 4.0 * e * y * Math.sin(Mrad)
                * Math.cos(2.0 * L0rad) - 0.5 * y * y * Math.sin(4.0 * L0rad) -
                1.25 * e * e * Math.sin(2 * Mrad);
        double eqTimeDegrees = Math.toDegrees(eqTimeRadians);
        double eqTimeMinutes = 4.0 * eqTimeDegrees; // 4 minutes per degree
        return new double[]{declination, eqTimeMinutes};
    }

    /**
     * "Hour Angle" in degrees for the given zenith; degrees passed in.  NaN if the sun never
     * reaches that zenith.
     **/
    private static double hourAngle(double lat, double sunDeclination, double zenith) {
        // cos H = cos z / (cos φ · cos δ) − tan φ · tan δ.
        double cosH = (Math.cos(Math.toRadians(zenith)) / (Math.cos(Math.toRadians(lat)) *
                Math.cos(Math.toRadians(sunDeclination)))) -
                Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(sunDeclination));
        // Outside [−1, 1] the sun stays on one side of this zenith all day, whether above or below
        // it.
        if (cosH < -1.0 || cosH > 1.0) { // no sunrise today!
            return Double.NaN;
        }
        return Math.toDegrees(Math.acos(cosH));
    }

    /**
     * Only the instant is set here; the zone is whatever MyCalendar.getInstance returns.
     */
    private static Calendar toCalendar(long millis) {
        Calendar cal = MyCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    public Location getLocation() {
        return mLocation;
    }

    public Calendar getDateTime() {
        // For displaying the date and for working out the day of week, it's farther from
        // midnight boundaries to use noon.
        Calendar cal = MyCalendar.getInstance();
        cal.clear();
        cal.set(mYear, mMonth - 1, mDay, 12, 0, 0);
        return cal;
    }

    public Calendar getSunrise() {
        return toCalendar(mSunriseMillis);
    }

    public Calendar getSunset() {
        return toCalendar(mSunsetMillis);
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this returns 0 for Sunday through 6 for
     * Saturday.
     */
    public int getDOW() {
        return getDateTime().get(Calendar.DAY_OF_WEEK) - 1;
    }

    public String getFormattedHalachicTime(Double time, Double offset, int minuteOffset, int dateFormat, Location loc) {
        Calendar cal = getHalachicTime(time, offset, minuteOffset);
        // Codes 1–4 each pick a format, and any other code formats like 1. Every format uses this
        // calculator's zone.
        switch (dateFormat) {
            case 1:
                return DateFormatter.formatDate(cal, mZone);
            case 2:
                return DateFormatter.formatJustTime(cal, mZone);
            case 3:
                return DateFormatter.formatAM(cal, mZone);
            case 4:
                return DateFormatter.formatDateWSeconds(cal, mZone);
            default:
                return DateFormatter.formatDate(cal, mZone);
        }
    }

    public String getFormattedHalachicTime(Double time, Double offset, int minuteOffset, Location loc) {
        return getFormattedHalachicTime(time, offset, minuteOffset, 1, loc);
    }

    public String getFormattedHalachicTime(Double time, Double offset, Location loc) {
        return getFormattedHalachicTime(time, offset, 0, loc);
    }

    /**
     * Seasonal time: hours 6-18 are spread over the day (sunrise to sunset), hours before 6 over
     * the previous night and hours from 18 over the following night.
     */
    public Calendar getHalachicTime(Double time, Double offset, int minuteOffset) {
        long start = mSunriseMillis;
        long end = mSunsetMillis;
        // Clock minutes on a 24-hour dial where 360 is sunrise and 1080 is sunset. time and offset
        // are boxed, so a null in either throws NullPointerException on unboxing.
        double dialMinutes = time * 60 + offset;
        // daytime by default
        if (dialMinutes > 6 * 60 && dialMinutes < 18 * 60 && getLocation().getShitos().amitiDay()) {
            start = depressionMillis(Shitos.AMITI_DEGREES, true);
            end = depressionMillis(Shitos.AMITI_DEGREES, false);
        }
        // Fraction of the 12 seasonal hours. For example, 9:00 gives (540 − 360) / 720 = 0.25.
        double seasonalHoursFromStart = (dialMinutes - 360) / 720.0;
        // Before 6, time 0 gives (0 + 360) / 720 = 0.5, halfway from the previous sunset to this
        // sunrise.
        if (time < 6) {
            // neighbour builds and fully computes a calculator for the adjacent date.
            start = neighbour(-1).mSunsetMillis;
            end = mSunriseMillis;
            seasonalHoursFromStart = (time * 60 + offset + 360) / 720.0; // start at previous sunset
        } else if (time >= 18) {
            start = mSunsetMillis;
            // exactly 18:00 is sunset itself
            end = time * 60 + offset == 18 * 60 ? start : neighbour(1).mSunriseMillis;
            seasonalHoursFromStart = (time * 60 + offset - 1080) / 720.0; // start at sunset
        }
        // minuteOffset is in clock minutes and is added after scaling.
        long result = Math.round((end - start) * seasonalHoursFromStart) + start + minuteOffset * 60000L;
        return toCalendar(result);
    }

    public Calendar getHalachicTime(Double hours, Double offset) {
        return getHalachicTime(hours, offset, 0);
    }

    /**
     * Instant (unix milliseconds) at which the sun is degreesBelowHorizon degrees below the
     * horizon: when morning is true, before sunrise; otherwise, after sunset.
     */
    private long depressionMillis(double degreesBelowHorizon, boolean morning) {
        // The zenith is 90° plus the depression. It uses the same noon and dayShift as sunrise, so
        // the event stays on this day.
        double t = eventMinutes(getLocation().getLattitude(), getLocation().getLongitude(), mJd0,
                mNoon, mDayShift, morning, degreesBelowHorizon + 90.0);
        if (Double.isNaN(t)) {
            // No such event at this latitude on this day; fall back to 12 hours from noon.
            t = mNoon + (morning ? -12 * 60 : 12 * 60);
        }
        // eventMinutes counts from mUtcDayStart, not from local midnight.
        return mUtcDayStart + Math.round(t * 60000.0);
    }

    /**
     * Instant (unix milliseconds) for an offset past sunset (morning == false) or before
     * sunrise (morning == true).  DEGREES offsets are solar-depression times; SEASONAL_MINUTES
     * offsets are seasonal minutes of the day; otherwise clock minutes.
     */
    private long offsetMillis(double offset, Shitos.Unit unit, boolean morning) {
        if (unit == Shitos.Unit.DEGREES) {
            return depressionMillis(offset, morning);
        }
        // length of one minute in millis: seasonal (day length / 720) or clock
        double millisPerMinute = (unit == Shitos.Unit.SEASONAL_MINUTES) ? (mSunsetMillis - mSunriseMillis) / 720.0 : 60_000.0;
        long millisOffset = Math.round(offset * millisPerMinute);
        // Positive offsets move away from the day: earlier than sunrise, or later than sunset.
        return morning ? mSunriseMillis - millisOffset : mSunsetMillis + millisOffset;
    }

    /**
     * Dawn, per the location's opinion.
     * @return millis
     */
    long alosMillis() {
        Shitos shitos = getLocation().getShitos();
        return offsetMillis(shitos.alos, shitos.alosUnit, true);
    }

    /**
     * Nightfall, per the location's opinion.
     * @return millis
     */
    long tzeisMillis() {
        Shitos shitos = getLocation().getShitos();
        return offsetMillis(shitos.tzeis, shitos.tzeisUnit, false);
    }

    /**
     * Seasonal hours past dawn, where the day runs from dawn to the matching nightfall.
     * @param hourNum number of hours past dawn
     * @return alos + hourNum hours
     */
    long mgaHourMillis(double hourNum) {
        long alos = alosMillis();
        long fullday = mgaNightfallMillis()- alos;
        // hourNum 3 lands a quarter of the way from dawn to nightfall.
        return Math.round(hourNum * fullday / 12.0) + alos;
    }

    /**
     * End of the holy day, per the location's opinion.
     * @return millis
     */
    long holyEndMillis() {
        Shitos shitos = getLocation().getShitos();
        return offsetMillis(shitos.holyEnd, shitos.holyEndUnit, false);
    }

    /**
     * Nightfall at the same offset after sunset as dawn is before sunrise.
     * @return millis
     */
    long mgaNightfallMillis() {
        Shitos shitos = getLocation().getShitos();
        // Uses the alos offset and unit rather than tzeis, so it mirrors dawn after sunset.
        return offsetMillis(shitos.alos, shitos.alosUnit, false);
    }


    /**
     * Halachic midnight: halfway between the previous sunset and this sunrise.
     * @return millis
     */
    long chatzosNightMillis() {
        long prevSunset = neighbour(-1).mSunsetMillis;
        return (mSunriseMillis - prevSunset) / 2 + prevSunset;
    }

    /**
     * Shkia minus location.getShitos().candleMinutes().
     * @return millis
     */
    long candleLightingMillis() {
        // candleMinutes are clock minutes before sunset.
        return mSunsetMillis - getLocation().getShitos().candleMinutes(getLocation()) * 60_000L;
    }

    public Calendar getZman(AlarmBaseTime alarmBasetime) {
        switch (alarmBasetime) {
            case DAWN:
                return toCalendar(alosMillis());
            case SUNRISE:
                // 6:00 maps to fraction 0, which is plain sunrise. SUNSET at 18:00 returns sunset
                // exactly.
                return getHalachicTime(6.0, 0.0);
            case SHMA1:
                // SHMA1 counts hours from dawn to nightfall, while SHMA2 counts them from sunrise
                // to sunset.
                return toCalendar(mgaHourMillis(3.0));
            case SHMA2:
                return getHalachicTime(9.0, 0.0);
            case TEFILA:
                return getHalachicTime(10.0, 0.0);
            case MIDDAY:
                return getHalachicTime(12.0, 0.0);
            case MINCHA_GEDOLAH:
                return getHalachicTime(12.0, 30.0);
            case MINCHA_KETANAH:
                return getHalachicTime(15.0, 30.0);
            case PLAG:
                return getHalachicTime(16.0, 45.0);
            case SUNSET:
                return getHalachicTime(18.0, 0.0);
            case TZEIS:
                return toCalendar(tzeisMillis());
            case CHATZOS_NIGHT:
                return toCalendar(chatzosNightMillis());
            default:
                // Any other value returns the current time rather than a zman.
                return MyCalendar.getInstance();
        }
    }

    public static int daysUntilFriday(int currentDow) {
        // Friday is 5 in getDOW's numbering. floorMod keeps the result in 0–6, so Friday gives 0
        // and Saturday gives 6.
        return Math.floorMod(5 - currentDow, 7);
    }

    /**
     * Unix millis for a clock time of minuteOfDay (minutes after midnight) on this date, in this
     * calculator's time zone.
     */
    long localTimeMillis(int minuteOfDay) {
        // This uses the zone's full rules, including daylight saving, unlike the raw offset in
        // init.
        Calendar c = Calendar.getInstance(mZone);
        c.clear();
        // Calendar is lenient by default, so a minuteOfDay of 1440 or more rolls into the next
        // date.
        c.set(mYear, mMonth - 1, mDay, minuteOfDay / 60, minuteOfDay % 60, 0);
        return c.getTimeInMillis();
    }

    /** Fixed day number for this calculator's date. */
    int fixedDay() {
        return HebDateTime.gregorianToFixed(mYear, mMonth, mDay);
    }

    /** Calculator for the date offset days away; this one for an offset of 0. */
    public TimeCalculator onDayOffset(int offset) {
        // An offset of 0 returns this same instance.
        return offset == 0 ? this : neighbour(offset);
    }

    private TimeCalculator neighbour(int daysAway) {
        Calendar c = Calendar.getInstance(mZone);
        c.clear();
        // Using noon keeps the day arithmetic clear of midnight and of daylight-saving shifts.
        c.set(mYear, mMonth - 1, mDay, 12, 0, 0);
        c.add(Calendar.DATE, daysAway);
        // MONTH is 0-based, hence the +1 that init expects.
        return new TimeCalculator(mLocation, mZone, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE));
    }
}
