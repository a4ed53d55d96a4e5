/*
 * Runs every test inherited from StringFormatTest again with the iw resources. It adds one test
 * that searches the settings in Hebrew while the English resources are loaded.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** values-iw: StringFormatTest's table in Hebrew, and the Hebrew half of the settings search. */
@Config(qualifiers = "iw")
public class HebrewStringsTest extends StringFormatTest {

    @Test
    @Config(qualifiers = "en")
    public void searchFindsAHebrewWordWhileTheAppShowsEnglish() {
        Application app = RuntimeEnvironment.getApplication();
        // The query is matched against the index built from the app. The first hit must be the
        // shita_alos entry, with its title taken from the English resources.
        List<SettingsSearch.Entry> hits = SettingsSearch.find(SettingsSearch.build(app), "עלות השחר");
        assertEquals("shita_alos", hits.get(0).key);
        assertEquals(app.getString(R.string.pref_shita_alos_title), hits.get(0).title.toString());
    }
}
