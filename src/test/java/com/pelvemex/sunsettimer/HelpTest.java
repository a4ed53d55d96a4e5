/*
 * Drives HelpActivity under Robolectric. It is opened from MainActivity's toolbar, a question is
 * expanded, and each answer's button is followed to another screen or a dialog. A topic intent
 * opens with that question already expanded and the others collapsed. Rows are found by position,
 * so the list's children must stay in Help.Topic's declaration order.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J36: help, from the toolbar, a question opened and its button to the screen it talks about. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPrefs() {
        // Resets the static mPrefs field, which otherwise lives on across tests.
        MyPreferenceManager.mPrefs = null;
    }

    /**
     * Takes the topic's row as the list child at the enum's ordinal.
     */
    private static View topic(HelpActivity help, Help.Topic topic) {
        return ((ViewGroup) help.findViewById(R.id.help_list)).getChildAt(topic.ordinal());
    }

    @Test
    public void toolbarHelpOpensQuestionsWhoseButtonsLeadOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops any activity started during setup, so the next one read is the menu click's.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The help item starts HelpActivity, and the same intent is then used to build it.
        assertEquals(HelpActivity.class.getName(), opened.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, opened).setup().get();
        View luach = topic(help, Help.Topic.LUACH_DIFFERS);
        // Questions start collapsed, and tapping the question row shows the body with its answer.
        assertEquals(View.GONE, luach.findViewById(R.id.help_body).getVisibility());
        luach.findViewById(R.id.help_question_row).performClick();
        assertEquals(View.VISIBLE, luach.findViewById(R.id.help_body).getVisibility());
        assertEquals(app.getString(R.string.help_luach_a),
                ((TextView) luach.findViewById(R.id.help_answer)).getText().toString());
        // The luach topic's button starts LuachMatchActivity.
        luach.findViewById(R.id.help_action).performClick();
        assertEquals(LuachMatchActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The feedback topic's button shows a dialog instead of starting an activity. The looper
        // is idled so the dialog is showing before the check.
        topic(help, Help.Topic.FEEDBACK).findViewById(R.id.help_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void topicIntentOpensThatQuestion() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                HelpActivity.intent(app, Help.Topic.MISSED)).setup().get();
        // The requested topic opens expanded while others, such as SHITA, stay closed.
        assertEquals(View.VISIBLE, topic(help, Help.Topic.MISSED).findViewById(R.id.help_body).getVisibility());
        assertEquals(View.GONE, topic(help, Help.Topic.SHITA).findViewById(R.id.help_body).getVisibility());
        // The missed topic's button starts AlarmHealthActivity.
        topic(help, Help.Topic.MISSED).findViewById(R.id.help_action).performClick();
        assertEquals(AlarmHealthActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
