/*
 * Builds TimeCalculator days for fixed places and dates. It checks sunrise, sunset, seasonal-hour
 * zmanim and the Shitos settings against almanac times, against each other and against simple
 * arithmetic. day() pins each calculation to local noon in the place's own zone, so the date read
 * is the place's date; at() turns ISO instants into epoch milliseconds and zman() reads one zman's
 * millis. Tolerances are in milliseconds: 2 * 60e3 is two minutes, 90e3 is ninety seconds, and 1.0
 * allows only rounding.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

/** TimeCalculator's sun, seasonal hours and shitos, checked against almanac values and geometry. */
public class SunRulesTest {

    /**
     * Milliseconds in one clock minute, for offsets such as 72 * MIN.
     */
    private static final long MIN = 60_000L;

    /**
     * month is 1-based here while Calendar's is 0-based, hence month - 1. clear() drops the
     * current time's fields, so only the date and 12:00:00 remain, with zero milliseconds.
     */
    private static TimeCalculator day(Location loc, int year, int month, int date) {
        Calendar c = Calendar.getInstance(loc.getTimeZoneObject());
        c.clear();
        c.set(year, month - 1, date, 12, 0, 0);
        return new TimeCalculator(loc, c);
    }

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    private static long zman(TimeCalculator td, AlarmBaseTime base) {
        return td.getZman(base).getTimeInMillis();
    }

    private static Location jerusalem(Shitos shitos) {
        return new Location("Jerusalem", 31.7683, 35.2137, "Asia/Jerusalem").setShitos(shitos);
    }

    @Test
    public void newYorkSummerFromAWholeHourZoneKeepsDaylightTime() {
        // The last two arguments are a whole-hour offset and a daylight flag. With the flag set,
        // -5 resolves to the America/New_York zone; without it, it resolves to a fixed GMT-05:00
        // zone.
        Location ny = new Location("New York", 40.7128, -74.0060, -5, true);
        assertEquals("America/New_York", ny.getTimeZoneObject().getID());
        assertEquals(TimeZoneEnum.Eastern, ny.getTimeZoneEnum());
        assertEquals("GMT-05:00", new Location("x", 40.7, -74.0, -5, false).getTimeZoneObject().getID());
        TimeCalculator td = day(ny, 2024, 6, 21);
        // Almanac: sunrise 05:25, sunset 20:31 EDT.
        assertEquals(at("2024-06-21T09:25:00Z"), td.getSunrise().getTimeInMillis(), 2 * 60e3);
        assertEquals(at("2024-06-22T00:31:00Z"), td.getSunset().getTimeInMillis(), 2 * 60e3);
        // localTimeMillis takes minutes after local midnight: 8 * 60 = 480 is 08:00 EDT, which is
        // 12:00Z, so daylight time is applied.
        assertEquals(at("2024-06-21T12:00:00Z"), td.localTimeMillis(8 * 60));
    }

    @Test
    public void degreesAtTheEquinoxInJerusalem() {
        // 16.1° is 72 minutes before sunrise at the equinox in Jerusalem; 8.5° about 36 after sunset.
        TimeCalculator td = day(jerusalem(new Shitos("deg:16.1", "deg:8.5", "auto")), 2024, 3, 20);
        long sunrise = td.getSunrise().getTimeInMillis(), sunset = td.getSunset().getTimeInMillis();
        // Both depression-angle shitos are checked in clock minutes from the plain sunrise and
        // sunset, within 90 seconds.
        assertEquals(sunrise - 72 * MIN, zman(td, AlarmBaseTime.DAWN), 90e3);
        assertEquals(sunset + 36 * MIN, zman(td, AlarmBaseTime.TZEIS), 90e3);
        assertEquals(sunset + 72 * MIN, td.mgaNightfallMillis(), 90e3);
        // With only three values given, the holy-day end follows tzeis exactly.
        assertEquals(td.tzeisMillis(), td.holyEndMillis());
        long alos = td.alosMillis();
        // SHMA1 is dawn plus a quarter of the span from alos to the MGA nightfall, that is, three
        // of that span's twelve hours.
        assertEquals(alos + (td.mgaNightfallMillis() - alos) / 4, zman(td, AlarmBaseTime.SHMA1), 1.0);
    }

    @Test
    public void seasonalAndClockMinutes() {
        // As the assertions below show: alos of 72 and tzeis of 90 seasonal minutes, candle
        // lighting 10 clock minutes before sunset, and a holy-day end 72 clock minutes after
        // sunset.
        TimeCalculator td = day(jerusalem(new Shitos("zmn:72", "zmn:90", "10", "min:72")), 2024, 6, 21);
        long sunrise = td.getSunrise().getTimeInMillis(), sunset = td.getSunset().getTimeInMillis();
        // A seasonal minute is a 720th of sunrise-to-sunset. A 14-hour day (50,400,000 ms) gives
        // 70,000 ms, so 72 of them come to 84 clock minutes.
        double minute = (sunset - sunrise) / 720.0;
        assertEquals(sunrise - 72 * minute, td.alosMillis(), 1.0);
        assertEquals(sunset + 90 * minute, td.tzeisMillis(), 1.0);
        assertEquals(sunset + 72 * MIN, td.holyEndMillis());
        assertEquals(sunset - 10 * MIN, td.candleLightingMillis());
    }

    @Test
    public void unreadableShitosFallBackToTheDefaults() {
        // Each value is unreadable in a different way: an unknown unit, a non-number, a negative
        // count, and an extra field.
        Shitos s = new Shitos("hours:2", "min:abc", "-5", "deg:8.5:1");
        // An unreadable alos falls back to 72 minutes, and an unreadable tzeis or holy-day end
        // falls back to 50.
        assertEquals(Shitos.Unit.MINUTES, s.alosUnit);
        assertEquals(72, s.alos, 0);
        assertEquals(50, s.tzeis, 0);
        assertEquals(50, s.holyEnd, 0);
        // With no location, the rejected negative candle value yields 0.
        assertEquals(0, s.candleMinutes(null));
        Location telAviv = new Location("Tel Aviv", 32.0853, 34.7818, "Asia/Jerusalem");
        // The default candle time depends on the place: 18 minutes in Tel Aviv and 40 in
        // Jerusalem.
        assertEquals(18, Shitos.DEFAULT.candleMinutes(telAviv));
        assertEquals(40, Shitos.DEFAULT.candleMinutes(jerusalem(null)));
    }

    @Test
    public void seasonalHoursByDayAndByNight() {
        TimeCalculator td = day(jerusalem(null), 2024, 3, 1);
        // getDOW numbers Friday as 5. daysUntilFriday gives 0 on a Friday and 6 from the day
        // after.
        assertEquals(5, td.getDOW()); // a Friday
        assertEquals(0, TimeCalculator.daysUntilFriday(5));
        assertEquals(6, TimeCalculator.daysUntilFriday(6));
        long sunrise = td.getSunrise().getTimeInMillis(), sunset = td.getSunset().getTimeInMillis();
        // A seasonal hour is a twelfth of sunrise-to-sunset, and each zman below is a fixed
        // multiple of it after sunrise.
        double hour = (sunset - sunrise) / 12.0;
        assertEquals(sunrise + 4 * hour, zman(td, AlarmBaseTime.TEFILA), 1.0);
        assertEquals(sunrise + 6 * hour, zman(td, AlarmBaseTime.MIDDAY), 1.0);
        assertEquals(sunrise + 6.5 * hour, zman(td, AlarmBaseTime.MINCHA_GEDOLAH), 1.0);
        assertEquals(sunrise + 9.5 * hour, zman(td, AlarmBaseTime.MINCHA_KETANAH), 1.0);
        assertEquals(sunrise + 10.75 * hour, zman(td, AlarmBaseTime.PLAG), 1.0);
        assertEquals(sunset, zman(td, AlarmBaseTime.SUNSET));
        // Nights: from Thursday 29 February's sunset, and on to Shabbos' sunrise.
        TimeCalculator before = td.onDayOffset(-1);
        assertEquals(29, before.getDateTime().get(Calendar.DAY_OF_MONTH));
        long prevSunset = before.getSunset().getTimeInMillis();
        // Night chatzos is the midpoint of Thursday's sunset and Friday's sunrise, so it belongs
        // to the night before this day, not the one after.
        assertEquals((prevSunset + sunrise) / 2, zman(td, AlarmBaseTime.CHATZOS_NIGHT), 1.0);
        // getHalachicTime(0, 0) gives the same midpoint, which puts hour 0 six night hours after
        // the previous sunset.
        assertEquals((prevSunset + sunrise) / 2, td.getHalachicTime(0.0, 0.0).getTimeInMillis(), 1.0);
        long next = td.onDayOffset(1).getSunrise().getTimeInMillis();
        // Hour 21 is three night hours after this day's sunset, which is a quarter of the span to
        // the next sunrise.
        assertEquals(sunset + (next - sunset) / 4.0, td.getHalachicTime(21.0, 0.0).getTimeInMillis(), 1.0);
    }

    @Test
    public void amitiHoursRunFromTheSunOneAndAHalfDegreesDown() {
        // With dawn at the amiti depression, the GRA hours of an amiti day are the MGA hours.
        Shitos amiti = new Shitos("deg:1.583", "min:50", "auto").withDay("amiti");
        TimeCalculator td = day(jerusalem(amiti), 2024, 3, 20);
        TimeCalculator plain = day(jerusalem(null), 2024, 3, 20);
        // Alos at 1.583 degrees still falls before sunrise. SHMA1 and SHMA2 agree within 2 ms.
        // Sunrise equals the plain day's exactly, while midday may differ from it by up to 30
        // seconds.
        assertTrue(td.alosMillis() < td.getSunrise().getTimeInMillis());
        assertEquals(zman(td, AlarmBaseTime.SHMA1), zman(td, AlarmBaseTime.SHMA2), 2.0);
        assertEquals(zman(plain, AlarmBaseTime.SUNRISE), zman(td, AlarmBaseTime.SUNRISE));
        assertEquals(zman(plain, AlarmBaseTime.MIDDAY), zman(td, AlarmBaseTime.MIDDAY), 30e3);
    }

    @Test
    public void withoutSunriseTheDayRunsSixToSixStandardTime() {
        Location tromso = new Location("Tromsø", 69.6492, 18.9553, "Europe/Oslo");
        for (int month : new int[]{6, 12}) { // midnight sun, then polar night
            TimeCalculator td = day(tromso, 2024, month, 21);
            // month / 10 + month % 10 pads the month to two digits by string concatenation: 6
            // gives "06" and 12 gives "12". 05:00Z and 17:00Z are 06:00 and 18:00 in Oslo's
            // standard time, UTC+1, even in June.
            assertEquals(at("2024-" + month / 10 + month % 10 + "-21T05:00:00Z"), td.getSunrise().getTimeInMillis());
            assertEquals(at("2024-" + month / 10 + month % 10 + "-21T17:00:00Z"), td.getSunset().getTimeInMillis());
        }
        // London's June sun sinks only 15° at night: dawn at 16.1° falls back to solar midnight.
        Location london = new Location("London", 51.5074, -0.1278, "Europe/London")
                .setShitos(new Shitos("deg:16.1", "deg:8.5", "auto"));
        // Solar midnight in London falls near 00:02Z, and dawn lands there within two minutes.
        assertEquals(at("2024-06-21T00:02:00Z"), day(london, 2024, 6, 21).alosMillis(), 2 * 60e3);
    }

    @Test
    public void theDateIsReadInThePlacesZoneAcrossTheDateLine() {
        // Kiritimati keeps UTC+14, though its longitude is west of Hawaii.
        Location kiritimati = new Location("Kiritimati", 1.87, -157.4, "Pacific/Kiritimati");
        TimeZone zone = kiritimati.getTimeZoneObject();
        Calendar noonUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // UTC noon on the 19th is 02:00 on the 20th at UTC+14, so the calculator must read the
        // place's date, not UTC's.
        noonUtc.setTimeInMillis(at("2024-03-19T12:00:00Z")); // already the 20th there
        TimeCalculator td = new TimeCalculator(kiritimati, noonUtc);
        // The results are read back in the place's zone, so day and hour are local.
        Calendar sunrise = Calendar.getInstance(zone), sunset = Calendar.getInstance(zone);
        sunrise.setTimeInMillis(td.getSunrise().getTimeInMillis());
        sunset.setTimeInMillis(td.getSunset().getTimeInMillis());
        assertEquals(20, sunrise.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, sunrise.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, sunset.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, sunset.get(Calendar.HOUR_OF_DAY));
        assertFalse(kiritimati.keepsOneDayYomTov());
    }
}
