/*
 * Checks the text the reader sees: the ZmanOpinions wording for each configured opinion, and
 * DateFormatter and TimeCalculator output in a place's zone rather than the device's. It also
 * checks the place label and warnings from TravelCheck. Tests change the JVM default zone and
 * saved preferences, so both are reset around each test.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

/** What the reader is told: each shita's wording, times in the place's zone, the place line. */
@RunWith(RobolectricTestRunner.class)
public class ZmanTextTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void freshPrefs() {
        MyPreferenceManager.mPrefs = null;
    }

    @After
    public void restoreZone() {
        // TimeZone.setDefault is global to the JVM, so a Tokyo or London default left in place
        // would shift later tests.
        TimeZone.setDefault(deviceZone);
    }

    private static Location jerusalem() {
        return new Location("Jerusalem", 31.7683, 35.2137, "Asia/Jerusalem");
    }

    @Test
    public void eachShitaIsDescribedInItsOwnUnit() {
        // The prefixes pick the unit, as the expected strings below show: deg gives degrees below
        // the horizon, zmn gives seasonal minutes and min gives plain minutes.
        Location place = jerusalem().setShitos(new Shitos("deg:16.1", "zmn:90", "auto", "min:72").withDay("amiti"));
        ZmanOpinions o = new ZmanOpinions(app, place);
        assertEquals("The sun 16.1° below the horizon", o.alos());
        assertEquals("90 seasonal minutes after sunset", o.tzeis());
        assertEquals("72 minutes after sunset", o.holyEnd());
        assertEquals("40 minutes before sunset", o.candles());
        // The MGA hour reuses the 16.1° dawn setting to end the day, so changing the dawn opinion
        // changes this wording too.
        assertEquals("3 halachic hours after dawn (Magen Avraham: the day from dawn to the sun 16.1° below"
                + " the horizon after sunset)", o.mgaHour("3"));
        assertTrue(o.graHour("3").contains("netz amiti") && o.graHour("3").contains("1.583°"));

        ZmanOpinions plain = new ZmanOpinions(app, jerusalem());
        // With no Shitos set, dawn falls back to 72 fixed minutes before sunrise, and the MGA day
        // ends 72 minutes after sunset.
        assertEquals("72 minutes before sunrise", plain.alos());
        assertTrue(plain.mgaHour("3").endsWith("dawn to 72 minutes after sunset)"));
        assertTrue(plain.graHour("3").contains("GRA"));
    }

    @Test
    public void timesShowInThePlacesZoneWithoutALeadingZero() {
        // With a Tokyo device zone, a result in Jerusalem time proves that the zone argument is
        // used.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        TimeZone israel = TimeZone.getTimeZone("Asia/Jerusalem");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Instant.parse("2024-06-21T06:05:09Z").toEpochMilli());
        // 06:05:09 UTC is 9:05 at Jerusalem's summer offset of +3 and shows with no leading zero.
        // In Tokyo at +9 it is 15:05, which gives "3:05" and "PM" from the forms that take no
        // zone.
        assertEquals("9:05 AM", DateFormatter.formatDate(cal, israel));
        assertEquals("9:05:09 AM", DateFormatter.formatDateWSeconds(cal, israel));
        assertEquals("3:05", DateFormatter.formatJustTime(cal)); // Tokyo
        assertEquals("PM", DateFormatter.formatAM(cal));

        Location place = jerusalem();
        Calendar friday = Calendar.getInstance(israel);
        friday.set(2024, Calendar.JUNE, 21, 12, 0);
        TimeCalculator td = new TimeCalculator(place, friday);
        Calendar candles = Calendar.getInstance();
        candles.setTimeInMillis(td.getSunset().getTimeInMillis() - 40 * 60_000L);
        // The -40 argument matches the 40 minutes taken off sunset above. The extra 2 and 3
        // arguments ask for the time alone and for the AM/PM marker.
        assertEquals(DateFormatter.formatDate(candles, israel), td.getFormattedHalachicTime(18.0, 0.0, -40, place));
        assertEquals(DateFormatter.formatJustTime(candles, israel), td.getFormattedHalachicTime(18.0, 0.0, -40, 2, place));
        assertEquals("PM", td.getFormattedHalachicTime(18.0, 0.0, -40, 3, place));
    }

    @Test
    public void theFixsAgeIsShownFromHalfADayInHoursThenDays() {
        MyPreferenceManager.save(app, "location", DeviceLocation.USE_CURRENT);
        MyPreferenceManager.save(app, "current_fix_lat", "31.7683");
        MyPreferenceManager.save(app, "current_fix_lon", "35.2137");
        String place = DayZmanim.locationName(app);
        long hour = 3_600_000L, now = System.currentTimeMillis();
        // Eleven hours is under half a day, so the label carries no age.
        MyPreferenceManager.save(app, "current_fix_time", String.valueOf(now - 11 * hour));
        assertEquals(place, TravelCheck.placeLabel(app));
        // 47 hours and one minute shows as "47 h", so the spare minute is dropped.
        MyPreferenceManager.save(app, "current_fix_time", String.valueOf(now - 47 * hour - 60_000));
        assertEquals(app.getString(R.string.location_with_age, place, "47 h"), TravelCheck.placeLabel(app));
        // 71 hours and 59 minutes shows as "2 d", so whole days are counted down, not rounded up.
        MyPreferenceManager.save(app, "current_fix_time", String.valueOf(now - 72 * hour + 60_000));
        assertEquals(app.getString(R.string.location_found_ago, "2 d"), TravelCheck.shortPlaceLabel(app));
    }

    @Test
    public void aMissingFixOutranksAZoneChange() {
        MyPreferenceManager.save(app, "location", DeviceLocation.USE_CURRENT);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The zone is marked in New York and then changed, yet with no saved fix the missing-fix
        // warning still takes precedence.
        DeviceLocation.markPlaceZone(app);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        assertEquals(app.getString(R.string.location_no_permission_warning), TravelCheck.warning(app));
        assertEquals(app.getString(R.string.location_not_found_short), TravelCheck.shortPlaceLabel(app));

        // With a named place, the zone change is reported, and marking the zone again clears the
        // warning.
        MyPreferenceManager.save(app, "location", "new_york");
        assertTrue(TravelCheck.warning(app).endsWith("The times are still for New York."));
        DeviceLocation.markPlaceZone(app);
        assertEquals(null, TravelCheck.warning(app));
    }
}
