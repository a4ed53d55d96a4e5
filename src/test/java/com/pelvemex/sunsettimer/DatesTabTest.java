/*
 * Drives the Dates tab of MainActivity under Robolectric, opened through MainActivity.datesIntent,
 * together with the sheet that adds, edits and deletes anniversaries. Each test starts from reset
 * preferences with every reminder type off, so the stored dates and any scheduled alarm come only
 * from the test's own taps. The sheet is always reached as the latest dialog, after the add
 * button's popup menu or a row tap. The main looper is idled after each action, so posted work
 * finishes before views or the store are checked.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.List;

/** J19: the Dates tab, opened as an anniversary reminder opens it, and its sheet. */
@RunWith(RobolectricTestRunner.class)
public class DatesTabTest {
    /**
     * The Robolectric application, shared by the preferences, AnniversaryStore, the alarm service
     * and the intent builder.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // Resets the static mPrefs field, which otherwise lives on across tests in the same
        // process.
        MyPreferenceManager.mPrefs = null;
        MyPreferenceManager.save(context, "onboarded", true);
        // Turns every reminder type off, so in the yahrzeit test the new date's reminder is the
        // only one that could schedule the wakeup.
        for (ReminderTypes.Type type : ReminderTypes.ALL) MyPreferenceManager.save(context, type.key, false);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs work it posted, such as the list's first update, before the caller reads views.
     */
    private MainActivity openDatesTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivity.datesIntent(context)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aDestroyedListNoLongerObservesTheKeptAdapter() {
        RecyclerView list = openDatesTab().findViewById(R.id.date_list);
        // The adapter is fetched before the detach so it can still be checked once the list view
        // is gone.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Finds the fragment that owns the list's view.
        Fragment dates = FragmentManager.findFragment(list);
        // commitNow applies the detach at once, so the view is already destroyed when the
        // assertion runs.
        dates.getParentFragmentManager().beginTransaction().detach(dates).commitNow();
        assertFalse(adapter.hasObservers());
    }

    @Test
    public void yahrzeitAddedFromTheButtonNeedsANameAndIsRemindedOf() {
        MainActivity activity = openDatesTab();
        // With nothing stored, the empty state shows first.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        activity.findViewById(R.id.add_date).performClick();
        // The shadow returns the popup that the add button just showed. Its listener is called
        // directly with the yahrzeit item, as a tap on that item would be.
        PopupMenu kinds = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(kinds).getOnMenuItemClickListener().onMenuItemClick(kinds.getMenu().findItem(R.id.add_yahrzeit));
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is the latest dialog shown once the looper has run the menu's work. Its title
        // identifies it as the new-yahrzeit form.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dates_new_yahrzeit_title),
                ((TextView) sheet.findViewById(R.id.date_title)).getText().toString());

        // Saving without a name shows the error and stores nothing.
        sheet.findViewById(R.id.date_save).performClick();
        assertEquals(context.getString(R.string.dates_error_name),
                String.valueOf(((TextInputLayout) sheet.findViewById(R.id.date_name_layout)).getError()));
        assertTrue(AnniversaryStore.all(context).isEmpty());

        ((TextView) sheet.findViewById(R.id.date_name_input)).setText("Moshe ben Avraham");
        // A new yahrzeit's reminder switch starts on.
        assertTrue(((Checkable) sheet.findViewById(R.id.remind_switch)).isChecked());
        sheet.findViewById(R.id.date_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Anniversary> stored = AnniversaryStore.all(context);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).yahrzeit && stored.get(0).remind);
        Calendar today = Calendar.getInstance();
        // The saved date defaults to today, checked here by day of month only.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), stored.get(0).civilDay);
        // Its reminder is the only one on, so the reminders' wakeup is now set.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
        // row lays out the list and returns its first row, which must show the saved name.
        assertEquals("Moshe ben Avraham", ((TextView) row(activity).findViewById(R.id.date_name)).getText().toString());
    }

    @Test
    public void aPickedHebrewDayIsSavedAfterARotation() {
        // Keeps the controller rather than the activity, so recreate can be called later as a
        // rotation would.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                MainActivity.datesIntent(context)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.add_date).performClick();
        PopupMenu kinds = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(kinds).getOnMenuItemClickListener().onMenuItemClick(kinds.getMenu().findItem(R.id.add_birthday));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Switches the sheet to Hebrew-date entry.
        sheet.findViewById(R.id.mode_hebrew).performClick();
        // The result stays within 1 to 29 and never equals today's day. Today 29 gives 29 % 29 + 1
        // = 1, and today 12 gives 13. So a saved day equal to it can only come from the pick.
        int day = HebDateTime.fromCalendar(Calendar.getInstance()).getDay() % 29 + 1;
        AutoCompleteTextView days = sheet.findViewById(R.id.hebrew_day);
        // Passing false sets the text without filtering the dropdown. The item listener is then
        // called with position day - 1, as tapping that entry would.
        days.setText(String.valueOf(day), false);
        days.getOnItemClickListener().onItemClick(null, null, day - 1, day - 1);

        // Destroys and rebuilds the activity. The sheet fetched afterwards is the dialog shown
        // again, and the saved day proves the pick survived.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.date_name_input)).setText("Rivka");
        sheet.findViewById(R.id.date_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day, AnniversaryStore.all(context).get(0).hebrewDate().getDay());
    }

    @Test
    public void rowOpensTheDateToDelete() {
        // Stored before the activity starts, so the list shows it as its only row.
        AnniversaryStore.save(context, new Anniversary(0L, "Sarah", false, HebDateTime.of(5750, HebMonth.Nisan, 3)));
        MainActivity activity = openDatesTab();
        row(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Tapping a row opens the sheet in edit mode, filled with the stored name.
        assertEquals(context.getString(R.string.dates_edit_title),
                ((TextView) sheet.findViewById(R.id.date_title)).getText().toString());
        assertEquals("Sarah", ((TextView) sheet.findViewById(R.id.date_name_input)).getText().toString());

        // Deleting removes the only entry, and the list falls back to its empty state.
        sheet.findViewById(R.id.date_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AnniversaryStore.all(context).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 1920 size, so that position 0 is bound to
     * a view holder. It then returns that row's view. If the list is empty, there is no holder and
     * the call throws.
     */
    private static View row(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.date_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }
}
