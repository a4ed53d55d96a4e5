package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Alarms tab (J6) and the alarm editor sheet it opens (J7). */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTabTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset(context);
    }

    @Test
    public void switchingARowOffCancelsItsAlarm() {
        AlarmStore.save(context, AlarmTestSupport.daily("Shacharis"));
        View row = firstRow(openAlarmsTab());
        assertTrue(((TextView) row.findViewById(R.id.alarm_rule)).getText().toString().startsWith("Shacharis · "));

        row.findViewById(R.id.alarm_switch).performClick();
        idle();

        assertFalse(AlarmStore.all(context).get(0).toggled);
        assertTrue(AlarmTestSupport.rings(context).isEmpty());
    }

    @Test
    public void deletingARowCanBeUndone() {
        AlarmStore.save(context, AlarmTestSupport.daily("Shacharis"));
        MainActivity activity = openAlarmsTab();
        View row = firstRow(activity);
        for (AccessibilityNodeInfo.AccessibilityAction action : row.createAccessibilityNodeInfo().getActionList())
            if ("Delete".contentEquals(String.valueOf(action.getLabel()))) row.performAccessibilityAction(action.getId(), null);
        idle();
        assertTrue(AlarmStore.all(context).isEmpty());
        assertTrue(AlarmTestSupport.rings(context).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        List<AlarmData> alarms = AlarmStore.all(context);
        assertEquals("Shacharis", alarms.get(0).alarmName);
        assertEquals(alarms.get(0).alarmTimeMiliseconds, AlarmTestSupport.rings(context).get(0).getTriggerAtMs());
    }

    @Test
    public void addButtonOpensTheEditorAndSaveSchedulesTheAlarm() {
        MainActivity activity = openAlarmsTab();
        activity.findViewById(R.id.add_alarm).performClick();
        idle();
        View sheet = editor(activity);
        sheet.findViewById(R.id.option_after).performClick();
        ((EditText) sheet.findViewById(R.id.alarm_label_input)).setText("Maariv");
        sheet.findViewById(R.id.editor_save).performClick();
        idle();

        AlarmData saved = AlarmStore.all(context).get(0);
        assertEquals("Maariv", saved.alarmName);
        assertEquals(15, saved.getOffsetMinutes());
        assertEquals(AlarmRepeatTypeEnum.SINGLE.getValue(), saved.alarmRepeatType);
        assertEquals(saved.alarmTimeMiliseconds, AlarmTestSupport.rings(context).get(0).getTriggerAtMs());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
    }

    @Test
    public void anAlarmOnlyOnShabbosCannotBeSavedUnlessItRingsOnHolyDays() {
        MainActivity activity = openAlarmsTab();
        activity.findViewById(R.id.add_alarm).performClick();
        idle();
        View sheet = editor(activity);
        ((ViewGroup) sheet.findViewById(R.id.repeat_days)).getChildAt(6).performClick();

        assertFalse(sheet.findViewById(R.id.editor_save).isEnabled());
        assertEquals(context.getString(R.string.editor_never_holy),
                ((TextView) sheet.findViewById(R.id.preview_when)).getText().toString());

        sheet.findViewById(R.id.switch_holy_days).performClick();
        assertTrue(sheet.findViewById(R.id.editor_save).isEnabled());
    }

    @Test
    public void tappingARowEditsTheAlarmAndDeleteRemovesIt() {
        AlarmStore.save(context, AlarmTestSupport.daily("Shacharis"));
        MainActivity activity = openAlarmsTab();
        firstRow(activity).performClick();
        idle();
        View sheet = editor(activity);
        assertEquals(context.getString(R.string.editor_edit_title),
                ((TextView) sheet.findViewById(R.id.editor_title)).getText().toString());

        sheet.findViewById(R.id.editor_delete).performClick();
        idle();
        assertTrue(AlarmStore.all(context).isEmpty());
        assertTrue(AlarmTestSupport.rings(context).isEmpty());
    }

    @Test
    public void anEditFromDailyToOnceLeavesOnlyTheNewRing() {
        AlarmStore.save(context, AlarmTestSupport.daily("Shacharis"));
        MainActivity activity = openAlarmsTab();
        firstRow(activity).performClick();
        idle();
        View sheet = editor(activity);
        ViewGroup days = sheet.findViewById(R.id.repeat_days);
        for (int i = 0; i < 7; i++) days.getChildAt(i).performClick();
        sheet.findViewById(R.id.editor_save).performClick();
        idle();

        assertEquals(AlarmRepeatTypeEnum.SINGLE.getValue(), AlarmStore.all(context).get(0).alarmRepeatType);
        assertEquals(1, AlarmTestSupport.rings(context).size());
        assertEquals("1", AlarmTestSupport.intentOf(AlarmTestSupport.rings(context).get(0)).getAction());
    }

    private MainActivity openAlarmsTab() {
        Intent intent = new Intent(context, MainActivity.class).putExtra("open_tab", "alarms");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View firstRow(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.alarm_list);
        return list.getChildAt(0);
    }

    private static View editor(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("alarm_editor").requireView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
