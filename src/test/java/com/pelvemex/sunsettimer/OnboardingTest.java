/*
 * Walks through the setup screens that a first launch opens, clicking as a user would, and checks
 * that answers are saved only once the last step is passed or skip is pressed. setupFromFirstStart
 * launches MainActivity from the launcher intent with fresh preferences. It confirms that
 * MainActivity started OnboardingActivity, then builds that activity from the very intent it sent.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J33: the first start runs the setup, whose last step saves the answers; skipping saves none. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPrefs() {
        MyPreferenceManager.mPrefs = null;
    }

    private OnboardingActivity setupFromFirstStart() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OnboardingActivity.class, started).setup().get();
    }

    private static View withText(View view, String text) {
        // Searches the view tree depth-first for the first TextView showing exactly the given
        // text, and returns null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void theAnswersAreSavedOnTheLastStep() {
        OnboardingActivity setup = setupFromFirstStart();
        View next = setup.findViewById(R.id.onboarding_next);
        next.performClick(); // past the location
        // The community option is picked by its visible label rather than by an id.
        withText(setup.findViewById(R.id.onboarding_content), app.getString(R.string.minhag_sephardi)).performClick();
        next.performClick(); // community
        next.performClick(); // Yom Tov days
        withText(setup.findViewById(R.id.onboarding_content),
                app.getString(R.string.onboarding_zmanim_rav_ovadia)).performClick();
        // Going back a step and forward again must keep the zmanim choice made here, which the
        // saved alos opinion checks below.
        setup.getOnBackPressedDispatcher().onBackPressed(); // back to the days, then on again
        next.performClick();
        next.performClick(); // zmanim
        next.performClick(); // meat
        // Before the final step nothing has been saved, although every answer has been given.
        assertNull(MyPreferenceManager.loadString(app, "minhag", null));
        next.performClick(); // permissions: done
        // Lets the finishing work posted by the last click run before the checks.
        Screens.idle();

        assertTrue(setup.isFinishing());
        assertTrue(MyPreferenceManager.loadBoolean(app, "onboarded", false));
        assertEquals("sephardi", MyPreferenceManager.loadString(app, "minhag", ""));
        // Picking the Sephardi zmanim option stores SephardiPack's alos opinion under shita_alos.
        assertEquals(SephardiPack.ALOS, MyPreferenceManager.loadString(app, "shita_alos", ""));
        // A location-changed broadcast goes out when the answers are saved.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> LocationPicker.ACTION_LOCATION_CHANGED.equals(i.getAction())));
    }

    @Test
    public void skippingMarksSetupDoneAndSavesNothing() {
        OnboardingActivity setup = setupFromFirstStart();
        setup.findViewById(R.id.onboarding_skip).performClick();
        assertTrue(setup.isFinishing());
        assertTrue(MyPreferenceManager.loadBoolean(app, "onboarded", false));
        // Skipping sets onboarded but leaves the community unsaved.
        assertNull(MyPreferenceManager.loadString(app, "minhag", null));
    }
}
