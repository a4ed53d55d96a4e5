/*
 * Unit tests, without Robolectric, for repairing stored values. SettingsTypes.fix returns a value
 * of the declared kind as the same object, converts a few readable forms, and otherwise returns
 * the REMOVE marker. StoredData.parse keeps the valid rows of a JSON list and hands back each
 * rejected row as raw text.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Stored values that do not fit: settings of the wrong kind, and stored lists read row by row. */
public class StoredValuesTest {

    @Test
    public void aSettingIsKeptConvertedOrRemovedByItsDeclaredKind() {
        Boolean on = Boolean.TRUE;
        assertSame(on, SettingsTypes.fix(SettingsTypes.Kind.BOOLEAN, on));
        // False with a capital F is still read as false, but yes and the number 1 are not
        // booleans.
        assertEquals(false, SettingsTypes.fix(SettingsTypes.Kind.BOOLEAN, "False"));
        assertSame(SettingsTypes.REMOVE, SettingsTypes.fix(SettingsTypes.Kind.BOOLEAN, "yes"));
        assertSame(SettingsTypes.REMOVE, SettingsTypes.fix(SettingsTypes.Kind.BOOLEAN, 1));
        // A boolean is converted to its string form, but a float is not converted.
        assertEquals("true", SettingsTypes.fix(SettingsTypes.Kind.STRING, true));
        assertSame(SettingsTypes.REMOVE, SettingsTypes.fix(SettingsTypes.Kind.STRING, 1.5f));
        Set<String> days = new HashSet<>(Arrays.asList("Daf_Yomi"));
        assertSame(days, SettingsTypes.fix(SettingsTypes.Kind.STRING_SET, days));
        // A set is kept only if its members are strings; a set of integers or a lone string is
        // removed.
        assertSame(SettingsTypes.REMOVE, SettingsTypes.fix(SettingsTypes.Kind.STRING_SET, Collections.singleton(3)));
        assertSame(SettingsTypes.REMOVE, SettingsTypes.fix(SettingsTypes.Kind.STRING_SET, "Daf_Yomi"));
    }

    @Test
    public void aStoredListKeepsGoodRowsAndHandsBackTheRestRaw() {
        // The four rows are a valid one, a null, one with repeat type 512 and one with a
        // non-numeric hourOffset. Only the first passes. The null is skipped without being
        // reported, so two rows are rejected, and the second of them is the raw text that holds
        // the x.
        StoredData.Parsed<AlarmData> rows = StoredData.parse(
                "[{\"alarmRepeatType\":2,\"baseTime\":\"SUNSET\",\"before_after\":\"AFTER\"},null,"
                        + "{\"alarmRepeatType\":512,\"baseTime\":\"SUNSET\",\"before_after\":\"AFTER\"},"
                        + "{\"hourOffset\":\"x\"}]",
                AlarmData.class, StoredData::validAlarm);
        assertEquals(1, rows.items.size());
        assertEquals(AlarmBaseTime.SUNSET, rows.items.get(0).baseTime);
        assertEquals(2, rows.rejected.size());
        assertTrue(rows.rejected.get(1).contains("\"x\""));

        StoredData.Parsed<AlarmData> notAList = StoredData.parse("{\"a\":1}", AlarmData.class, StoredData::validAlarm);
        // Text that is not a list comes back whole as a single rejected entry, while null gives no
        // rows and nothing rejected.
        assertEquals(Collections.singletonList("{\"a\":1}"), notAList.rejected);
        assertTrue(StoredData.parse("null", AlarmData.class, StoredData::validAlarm).rejected.isEmpty());
    }
}
