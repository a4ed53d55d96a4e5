/*
 * Inflates the app's layouts and menus in a bare themed AppCompatActivity and checks the ids,
 * widget types and XML attribute values that other code looks up. activity() must set the theme
 * and a fragment factory before setup, because both apply from creation onward. inflate() gives
 * each layout a parent only so its root layout parameters resolve. One test sweeps every layout
 * resource, one checks the main screen's navigation host and tabs, one checks menu items, and one
 * checks specific attribute values.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** An activity in the app's theme; the tabs' fragments get a blank stand-in. */
    private AppCompatActivity activity() {
        // setTheme runs before setup so every view inflated later uses the app's theme.
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_HalachicAlarms);
        // Fragments whose class name starts with "com.pelvemex." come out as plain Fragment
        // instances, so the nav host's tabs are created without running their own code. Every
        // other fragment class, such as the navigation library's host, is created normally.
        controller.get().getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull @Override
            public Fragment instantiate(@NonNull ClassLoader loader, @NonNull String name) {
                return name.startsWith("com.pelvemex.") ? new Fragment()
                        : super.instantiate(loader, name);
            }
        });
        return controller.setup().get();
    }

    private View inflate(AppCompatActivity activity, int layout) {
        // The FrameLayout parent lets the root's layout_ attributes become LayoutParams. With
        // false, the view is not attached to that parent.
        return activity.getLayoutInflater().inflate(layout, new FrameLayout(activity), false);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = activity();
        // Reads every int field of R.layout by reflection. activity_main is skipped because the
        // next test sets it as content. A failure is rethrown under the field's name, so the
        // broken layout is named.
        for (Field field : R.layout.class.getFields()) {
            if (field.getInt(null) == R.layout.activity_main) continue;
            try {
                assertNotNull(inflate(activity, field.getInt(null)));
            } catch (RuntimeException e) {
                throw new AssertionError(field.getName(), e);
            }
        }
    }

    @Test
    public void mainHostsTheFourTabsStartingAtToday() throws Exception {
        AppCompatActivity activity = activity();
        // Setting activity_main as content creates the nav host, after which findNavController can
        // find its graph.
        activity.setContentView(R.layout.activity_main);
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.navigation_dashboard, nav.getGraph().getStartDestinationId());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(4, tabs.size());
        // Each of the four bottom-nav items must map to a fragment destination. The class named
        // there is loaded without initialisation (false) and must extend Fragment.
        for (int i = 0; i < tabs.size(); i++) {
            FragmentNavigator.Destination tab = (FragmentNavigator.Destination)
                    nav.getGraph().findNode(tabs.getItem(i).getItemId());
            assertTrue(Fragment.class.isAssignableFrom(
                    Class.forName(tab.getClassName(), false, getClass().getClassLoader())));
        }
        assertNotNull(activity.findViewById(R.id.permission_banner).findViewById(R.id.banner_fix));
    }

    @Test
    public void menusHoldTheItemsTheCodeHandles() {
        AppCompatActivity activity = activity();
        // inflateMenu adds to the toolbar's existing menu, so one Menu holds the items of all
        // three resources for the lookups below.
        Toolbar toolbar = new Toolbar(activity);
        toolbar.inflateMenu(R.menu.action_bar_menu);
        toolbar.inflateMenu(R.menu.add_date_menu);
        toolbar.inflateMenu(R.menu.settings_menu);
        Menu menu = toolbar.getMenu();
        for (int id : new int[] {R.id.action_settings, R.id.action_help, R.id.add_yahrzeit})
            assertNotNull(menu.findItem(id));
        // The search item's action view must be a SearchView, and the item must expand.
        assertTrue(menu.findItem(R.id.settings_search).getActionView() instanceof SearchView);
        assertTrue(menu.findItem(R.id.settings_search).expandActionView());

        // The history and reviewer toolbars get their menus from their layouts, so inflating the
        // layout alone is enough to find the items.
        Menu history = ((Toolbar) inflate(activity, R.layout.activity_alarm_history)
                .findViewById(R.id.history_toolbar)).getMenu();
        assertNotNull(history.findItem(R.id.history_send));
        assertNotNull(history.findItem(R.id.history_clear));
        Menu review = ((Toolbar) inflate(activity, R.layout.activity_reviewer)
                .findViewById(R.id.review_toolbar)).getMenu();
        assertNotNull(review.findItem(R.id.review_menu_send));
        assertNotNull(review.findItem(R.id.review_menu_off));
    }

    @Test
    public void layoutsHoldTheSettingsTheCodeReliesOn() {
        AppCompatActivity activity = activity();
        // The zman progress bar counts to 1000 and starts hidden; a health row's body and fix
        // button also start hidden.
        LinearProgressIndicator progress =
                inflate(activity, R.layout.item_zman_row).findViewById(R.id.zman_progress);
        assertEquals(1000, progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        View health = inflate(activity, R.layout.item_health_row);
        assertEquals(View.GONE, health.findViewById(R.id.health_body).getVisibility());
        assertEquals(View.GONE, health.findViewById(R.id.health_fix).getVisibility());

        View editor = inflate(activity, R.layout.sheet_alarm_editor);
        // The slider runs from 15 to 120 in steps of 15, giving (120 − 15) / 15 + 1 = 8 positions:
        // 15, 30, … 120.
        Slider length = editor.findViewById(R.id.shabbos_length);
        assertEquals(15f, length.getValueFrom(), 0);
        assertEquals(120f, length.getValueTo(), 0);
        assertEquals(15f, length.getStepSize(), 0);
        assertTrue(((ChipGroup) editor.findViewById(R.id.shabbos_again)).isSingleSelection());
        MaterialButtonToggleGroup beforeAfter = editor.findViewById(R.id.before_after);
        assertTrue(beforeAfter.isSingleSelection());
        // Checking option_after in a single-selection group must leave it as the one checked
        // button.
        beforeAfter.check(R.id.option_after);
        assertEquals(R.id.option_after, beforeAfter.getCheckedButtonId());
        View dates = inflate(activity, R.layout.sheet_anniversary);
        assertTrue(((MaterialButtonToggleGroup) dates.findViewById(R.id.date_kind_group)).isSingleSelection());
        assertTrue(((MaterialButtonToggleGroup) dates.findViewById(R.id.date_mode_group)).isSingleSelection());

        assertTrue(((Chip) inflate(activity, R.layout.item_preset_chip)).isCheckable());
        assertTrue(((MaterialButton) inflate(activity, R.layout.item_day_toggle)
                .findViewById(R.id.day_toggle)).isCheckable());
        // alarm_when must sit directly in a ConstraintLayout, as its LayoutParams type shows.
        assertTrue(inflate(activity, R.layout.item_alarm).findViewById(R.id.alarm_when)
                .getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        // Each pair is a layout and the RecyclerView inside it. The layout manager must already
        // come from the XML, since nothing here sets one.
        for (int[] list : new int[][] {{R.layout.fragment_alarms, R.id.alarm_list},
                {R.layout.fragment_dates, R.id.date_list}}) {
            RecyclerView recycler = inflate(activity, list[0]).findViewById(list[1]);
            assertNotNull(recycler.getLayoutManager());
        }

        // The widget root's id is android.R.id.background, and its countdown is a Chronometer.
        View widget = inflate(activity, R.layout.widget_zmanim);
        assertEquals(android.R.id.background, widget.getId());
        assertTrue(widget.findViewById(R.id.widget_countdown) instanceof Chronometer);
    }
}
