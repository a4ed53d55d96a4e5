package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinhagTest {

    private Context context;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        MyPreferenceManager.mPrefs = null;
    }

    @Test
    public void yomTovDaysAreNormalized() {
        assertEquals("israel", Minhag.normalizeDays("israel"));
        assertEquals("abroad", Minhag.normalizeDays("abroad"));
        assertEquals("auto", Minhag.normalizeDays(null));
        assertEquals("auto", Minhag.normalizeDays(""));
        assertEquals("auto", Minhag.normalizeDays("Israel"));
    }

    @Test
    public void communityRules() {
        assertEquals("ashkenaz", Minhag.community(context));
        assertFalse(Minhag.plainAdarYahrzeitInAdarII(context));
        assertEquals(OmerText.Nusach.ASHKENAZ, Minhag.omerNusach(context));

        MyPreferenceManager.save(context, "minhag", "edot_hamizrach");
        assertTrue(Minhag.isSephardi(Minhag.community(context)));
        assertTrue(Minhag.plainAdarYahrzeitInAdarII(context));
        assertEquals(OmerText.Nusach.EDOT_HAMIZRACH, Minhag.omerNusach(context));

        // Chassidim say nusach Sefard but are not Sephardim.
        MyPreferenceManager.save(context, "minhag", "sefard");
        assertFalse(Minhag.isSephardi(Minhag.community(context)));
        assertEquals(OmerText.Nusach.SEFARD, Minhag.omerNusach(context));
        assertFalse(Minhag.isSephardi("chabad"));
        assertFalse(Minhag.isSephardi(null));

        assertTrue(Minhag.needsOnboarding(context));
        MyPreferenceManager.save(context, "onboarded", true);
        assertFalse(Minhag.needsOnboarding(context));
    }
}
