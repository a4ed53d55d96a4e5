/*
 * Uses ChangeEffect to predict, before saving, how a shita or place change shifts the alarms and
 * today's zman: alarm counts, the largest shift and the zman before and after. Each test starts
 * and ends with AlarmTestSupport.reset, and teardown also wipes the default preferences.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** What changing a shita or the place does to the alarms and today's zmanim. */
@RunWith(RobolectricTestRunner.class)
public class ChangeEffectTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset(context);
    }

    /** Leaves no stored alarm behind in AlarmStore for the test classes after this one. */
    @After
    public void tearDown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        AlarmTestSupport.reset(context);
    }

    private void saveDaily(AlarmBaseTime base, boolean on) {
        // A daily alarm zero minutes before the given base time, labelled with the base's name;
        // save returns the stored copy, and that copy is what setEnabled gets.
        AlarmData alarm = new AlarmData(-1, 0, true, 0, AlarmBeforeAfter.BEFORE, base, 0,
                AlarmRepeatTypeEnum.DAILY.getValue(), base.name());
        AlarmData saved = AlarmStore.save(context, alarm);
        if (!on) AlarmStore.setEnabled(context, saved, false);
    }

    @Test
    public void alosOf90MinutesMovesDawnAlarmsBy18Minutes() {
        saveDaily(AlarmBaseTime.DAWN, true);
        saveDaily(AlarmBaseTime.SUNRISE, true);
        saveDaily(AlarmBaseTime.DAWN, false);

        ChangeEffect effect = ChangeEffect.ofSaving(context, Shitos.PREF_ALOS, "min:90");

        // Two of the three alarms are on, and only the enabled dawn alarm counts as moved.
        assertEquals(2, effect.alarmsOn);
        assertEquals(1, effect.alarmsMoved);
        // A shift of 18 minutes with dawn earlier gives -18 × 60 000 = -1 080 000 ms between
        // zmanAfter and zmanBefore.
        assertEquals(18, effect.maxShiftMinutes);
        assertEquals(-18 * 60_000L, effect.zmanAfter - effect.zmanBefore);
        assertTrue(ChangeEffect.movesAlarms(Shitos.PREF_ALOS));
        assertFalse(ChangeEffect.movesAlarms("snooze_minutes"));
    }

    @Test
    public void anotherZoneIsComparedInItsOwnWallTime() {
        MyPreferenceManager.save(context, "saved_places", "[{\"id\":\"j\",\"name\":\"Jerusalem\",\"country\":\"IL\","
                + "\"lat\":31.7683,\"lon\":35.2137,\"zone\":\"Asia/Jerusalem\"}]");
        saveDaily(AlarmBaseTime.SUNRISE, true);

        // Sunrise in New York and in Jerusalem are within two hours of each other on the clock.
        ChangeEffect effect = ChangeEffect.between(context, null, Collections.singletonMap("location", "place:j"));

        assertEquals("Asia/Jerusalem", effect.zoneAfter.getID());
        assertTrue(effect.maxShiftMinutes < 120);
    }
}
