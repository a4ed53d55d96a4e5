package com.pelvemex.sunsettimer;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/// The work calendar for a Jewish year, a civil year, or the twelve upcoming months, previewed on
/// screen and shared as a PDF or as plain text.
public class WorkCalendarActivity extends AppCompatActivity {

    /// An optional name shown under the document's title.
    static final String PREF_NAME = "work_name";
    /// Minutes allowed for travel and preparation, used for the leave-by times.
    static final String PREF_LEAVE = "work_leave_minutes";
    /// The usual start and end of the working day, as minutes past midnight.
    static final String PREF_START = "work_start";
    static final String PREF_END = "work_end";
    /// When true (the default) one pair of hours applies to every working day; when false each
    /// weekday has its own.
    static final String PREF_SAME_HOURS = "work_same_hours";
    /// The weekdays worked, as a string of digits (0 = Sunday … 6 = Saturday). Unset means the
    /// default day set.
    static final String PREF_DAYS = "work_days";
    /// Which period the document covers: the Jewish year, a civil calendar year, or the twelve
    /// months from today.
    static final String PREF_PERIOD = "work_period";
    /**
     * These strings are stored under PREF_PERIOD as they stand, so renaming one leaves older saved
     * values matching none of them.
     */
    private static final String PERIOD_HEBREW = "hebrew";
    private static final String PERIOD_CIVIL = "civil";
    private static final String PERIOD_NEXT = "next12";
    // Which of the four listings make it into the document and the preview.
    private static final String[] PREF_LISTS = {
            "work_list_early", "work_list_yomtov", "work_list_cholhamoed", "work_list_tishabav"};
    /**
     * Keeps a stepped-to year across recreation; without it the year would reset to defaultYear().
     */
    private static final String STATE_YEAR = "year";

    private final MaterialButton[] dayButtons = new MaterialButton[7];
    /**
     * Index i pairs with PREF_LISTS[i] and with the order lines() writes the lists: 0 early days,
     * then Yom Tov, Chol Hamoed and Tisha b'Av; reordering either one mislabels the listings.
     */
    private final MaterialSwitch[] listSwitches = new MaterialSwitch[4];
    private MaterialSwitch sameHours;
    private Location place;
    private String period;
    /// The Jewish year shown for Hebrew years, and the civil year for civil years. Not used by the
    /// rolling window, which always starts today.
    private int year;
    /// The last computed result; switch toggles re-render the preview from it without rebuilding.
    private WorkCalendar.Result result;
    /// Set while checks are updated programmatically, so their listeners don't save them.
    private boolean binding;

    static Intent intent(Context context) {
        return new Intent(context, WorkCalendarActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate so the window is set up before any
        // content.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_calendar);

        MaterialToolbar toolbar = findViewById(R.id.work_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        SystemBars.padTop(toolbar);
        SystemBars.padBottom(findViewById(R.id.work_actions));

        // The place comes first, because defaultYear() and workdays() both read its time zone or
        // customs.
        place = DeviceLocation.getCurrentLocation(this);
        period = MyPreferenceManager.loadString(this, PREF_PERIOD, PERIOD_CIVIL);
        // The period must be loaded before this line, because defaultYear() depends on it. The
        // year comes back from saved state, but the period always comes from the preferences.
        year = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_YEAR, defaultYear()) : defaultYear();

        findViewById(R.id.work_leave).setOnClickListener(v -> editLeave());
        findViewById(R.id.work_start).setOnClickListener(
                v -> pickTime(PREF_START, R.string.work_start_pick));
        findViewById(R.id.work_end).setOnClickListener(
                v -> pickTime(PREF_END, R.string.work_end_pick));

        // Every control must exist before refresh() below, which reads dayButtons, sameHours and
        // listSwitches.
        setupDays();
        setupHoursMode();
        setupPeriod();
        setupLists();
        setupName();

        findViewById(R.id.work_share_text).setOnClickListener(v -> shareText());
        findViewById(R.id.work_share_pdf).setOnClickListener(v -> sharePdf());

        // Where the times are for, and the candle-lighting minutes they use.
        ((TextView) findViewById(R.id.work_place)).setText(getString(
                R.string.work_place, DayZmanim.locationName(this),
                AlarmText.duration(this, place.getShitos().candleMinutes(place))));
        // The first refresh builds the result; until then the preview stays empty.
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_YEAR, year);
    }

    // region -- Preferences --------------------------------------------------------------------

    private int leaveMinutes() {
        // Defaults to one hour.
        return MyPreferenceManager.loadInt(this, PREF_LEAVE, 60);
    }

    private int minutePref(String pref) {
        // Start falls back to 9:00 (540); every other key, including the end, falls back to 17:00
        // (1020).
        int fallback = PREF_START.equals(pref) ? 9 * 60 : 17 * 60;
        return MyPreferenceManager.loadInt(this, pref, fallback);
    }

    private int dayMinute(String pref, int day) {
        // Per-day keys look like "work_start_3", the start for Wednesday. An unset day falls back
        // to the shared hours. renderDayHours writes the same keys, so both spellings must change
        // together.
        return MyPreferenceManager.loadInt(this, pref + "_" + day, minutePref(pref));
    }

    /// Per-day working hours: index 0 holds the start times, index 1 the end times, one per
    /// weekday.
    private int[][] hours() {
        boolean same = MyPreferenceManager.loadBoolean(this, PREF_SAME_HOURS, true);
        int[][] hours = new int[2][7];
        for (int day = 0; day < 7; day++) {
            // In shared mode the per-day values stay stored but are ignored, so switching back
            // restores them.
            hours[0][day] = same ? minutePref(PREF_START) : dayMinute(PREF_START, day);
            hours[1][day] = same ? minutePref(PREF_END) : dayMinute(PREF_END, day);
        }
        return hours;
    }

    /// The weekdays worked — the default day set until the person has chosen their own.
    private boolean[] workdays() {
        String saved = MyPreferenceManager.loadString(this, PREF_DAYS, null);
        if (saved == null) {
            // Until days are chosen, the default set depends on whether the place keeps one-day
            // Yom Tov.
            return WorkCalendar.Settings.defaultWorkdays(place.keepsOneDayYomTov());
        }
        boolean[] days = new boolean[7];
        // Characters outside '0'..'6' are skipped and repeats are harmless; for example "1235"
        // gives Monday, Tuesday, Wednesday and Friday.
        for (char c : saved.toCharArray()) {
            if (c >= '0' && c <= '6') days[c - '0'] = true;
        }
        return days;
    }

    /// Writes the checked days; an empty string means no workdays, unlike the unset default.
    private void saveWorkdays() {
        StringBuilder days = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if (dayButtons[day].isChecked()) days.append(day);
        }
        // An empty string is saved when no day is checked, and workdays() reads it as no workdays
        // rather than the default set.
        MyPreferenceManager.save(this, PREF_DAYS, days.toString());
    }

    // endregion

    // region -- Controls -------------------------------------------------------------------------

    /// One toggle per weekday, labelled with its letter.
    private void setupDays() {
        LinearLayout row = findViewById(R.id.work_days);
        String[] letters = AlarmText.dayLetters(this);
        // getWeekdays() is indexed by Calendar.SUNDAY (1) through SATURDAY (7), with index 0
        // empty, hence day + 1.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
        boolean[] workdays = workdays();
        for (int day = 0; day < 7; day++) {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.item_day_toggle, row, false);
            MaterialButton button = view.findViewById(R.id.day_toggle);
            button.setText(letters[day]);
            // A single letter is ambiguous (T / Th, S / Sa) for a screen reader, so the button
            // carries the full name it stands for.
            button.setContentDescription(weekdays[day + 1]);
            // The checked state comes from the preferences, not from saved view state.
            button.setSaveEnabled(false);
            // The check is set before the listener is attached, so loading does not save.
            button.setChecked(workdays[day]);
            button.addOnCheckedChangeListener((b, checked) -> {
                // refresh() calls setChecked on every button; without this guard each call would
                // save the days and call refresh() again from inside itself.
                if (binding) return;
                saveWorkdays();
                // Workdays change the computed result, so this rebuilds rather than only
                // re-rendering.
                refresh();
            });
            dayButtons[day] = button;
            row.addView(view);
        }
    }

    private void setupHoursMode() {
        sameHours = findViewById(R.id.work_same_hours);
        // Loaded before the listener is attached, so this does not re-save.
        sameHours.setChecked(
                MyPreferenceManager.loadBoolean(this, PREF_SAME_HOURS, true));
        sameHours.setOnCheckedChangeListener((b, checked) -> {
            MyPreferenceManager.save(this, PREF_SAME_HOURS, checked);
            refresh();
        });
    }

    private void setupPeriod() {
        ChipGroup group = findViewById(R.id.work_period);
        String[] ids = {PERIOD_CIVIL, PERIOD_NEXT, PERIOD_HEBREW};
        int[] labels = {R.string.work_period_civil, R.string.work_period_next, R.string.work_period_hebrew};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            Chip chip = (Chip) LayoutInflater.from(this)
                    .inflate(R.layout.item_preset_chip, group, false);
            // ChipGroup tracks its chips by id, so each inflated chip needs its own.
            chip.setId(View.generateViewId());
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setChecked(id.equals(period));
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already selected keeps the stepped year instead of
                // resetting it.
                if (id.equals(period)) return;
                period = id;
                MyPreferenceManager.save(this, PREF_PERIOD, id);
                // Hebrew and civil year numbers are not interchangeable, so each period change
                // restarts at that period's default.
                year = defaultYear();
                refresh();
            });
            group.addView(chip);
        }
        findViewById(R.id.work_year_prev).setOnClickListener(v -> { year--; refresh(); });
        findViewById(R.id.work_year_next).setOnClickListener(v -> { year++; refresh(); });
    }

    private void setupLists() {
        listSwitches[0] = findViewById(R.id.work_list_early);
        listSwitches[1] = findViewById(R.id.work_list_yomtov);
        listSwitches[2] = findViewById(R.id.work_list_cholhamoed);
        listSwitches[3] = findViewById(R.id.work_list_tishabav);
        for (int i = 0; i < listSwitches.length; i++) {
            String pref = PREF_LISTS[i];
            // Each listing is on by default.
            listSwitches[i].setChecked(MyPreferenceManager.loadBoolean(this, pref, true));
            listSwitches[i].setOnCheckedChangeListener((b, checked) -> {
                MyPreferenceManager.save(this, pref, checked);
                // The listings only filter the output, and result does not depend on them, so
                // re-rendering is enough.
                renderPreview();
            });
        }
    }

    private void setupName() {
        EditText name = findViewById(R.id.work_name);
        name.setText(MyPreferenceManager.loadString(this, PREF_NAME, ""));
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) { }

            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is saved trimmed on every edit, and lines() reads the saved value
                // rather than the field.
                MyPreferenceManager.save(WorkCalendarActivity.this, PREF_NAME, s.toString().trim());
                renderPreview();
            }
        });
    }

    // endregion

    // region -- Editors --------------------------------------------------------------------------

    /// Edits the leave minutes; the trip and preparation fields fill in their sum.
    private void editLeave() {
        View body = LayoutInflater.from(this).inflate(R.layout.dialog_work_leave, null);
        EditText trip = body.findViewById(R.id.work_leave_trip);
        EditText ready = body.findViewById(R.id.work_leave_ready);
        EditText total = body.findViewById(R.id.work_leave_total);
        total.setText(String.valueOf(leaveMinutes()));

        // Typing in either part rewrites the total, unless both parts are empty.
        TextWatcher add = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Clearing both parts leaves the total as loaded or typed. A part that is not a
                // number counts as 0; for example, trip 45 and ready 15 give 60.
                if (trip.length() == 0 && ready.length() == 0) return;
                total.setText(String.valueOf(number(trip) + number(ready)));
            }
        };
        trip.addTextChangedListener(add);
        ready.addTextChangedListener(add);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.work_leave_title)
                .setView(body)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // A negative total is stored as 0, and an unreadable total is also stored as
                    // 0.
                    MyPreferenceManager.save(this, PREF_LEAVE, Math.max(0, number(total)));
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Empty, non-numeric or out-of-int-range text yields 0; negative numbers pass through.
     */
    private static int number(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void pickTime(String pref, int titleResId) {
        pickTime(pref, minutePref(pref), getString(titleResId));
    }

    private void pickTime(String pref, int minute, CharSequence title) {
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(DateFormat.is24HourFormat(this)
                        ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(minute / 60)
                .setMinute(minute % 60)
                .setTitleText(title)
                .build();
        picker.addOnPositiveButtonClickListener(v -> {
            // Stored as minutes past midnight; for example, 5:30 PM is saved as 1050.
            MyPreferenceManager.save(this, pref, picker.getHour() * 60 + picker.getMinute());
            refresh();
        });
        picker.show(getSupportFragmentManager(), pref);
    }

    // endregion

    // region -- Period ------------------------------------------------------------------------

    /// The Hebrew year as of 30 days from today, or the civil year, moving to the next one from
    /// October on.
    private int defaultYear() {
        // "Today" is taken in the place's time zone, not the device's.
        Calendar today = MyCalendar.today(place.getTimeZoneObject());
        if (PERIOD_HEBREW.equals(period)) {
            // Late in Elul the coming year is already the one to plan.
            today.add(Calendar.DATE, 30);
            return HebDateTime.fromCalendar(today).getYear();
        }
        int civil = today.get(Calendar.YEAR);
        // From October on, the civil default is the coming year; any day in October of year N
        // gives N + 1.
        return today.get(Calendar.MONTH) >= Calendar.OCTOBER ? civil + 1 : civil;
    }

    /// [start, end) for the current period: Rosh Hashanah to Rosh Hashanah, or one year from
    /// noon today (moved to January 1 for a civil year).
    private Calendar[] range() {
        // The range runs from Rosh Hashanah of the year up to, but not including, the next one.
        if (PERIOD_HEBREW.equals(period)) {
            return new Calendar[]{
                    WorkCalendar.roshHashanah(place, year),
                    WorkCalendar.roshHashanah(place, year + 1)};
        }
        Calendar today = MyCalendar.today(place.getTimeZoneObject());
        Calendar start = WorkCalendar.noon(place, today);
        // Only the date moves to January 1; the time of day from noon() stays.
        if (PERIOD_CIVIL.equals(period)) start.set(year, Calendar.JANUARY, 1);
        // The end is a clone, so adding a year does not also move the start.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 1);
        return new Calendar[]{start, end};
    }

    /// The period's title: the civil year, the Hebrew year with its civil years, or the rolling
    /// window's first and last dates.
    private String periodName() {
        if (PERIOD_CIVIL.equals(period)) return String.valueOf(year);
        Calendar[] range = range();
        Calendar last = (Calendar) range[1].clone();
        // The range end is exclusive, so the last day shown is the day before it.
        last.add(Calendar.DATE, -1);
        if (PERIOD_HEBREW.equals(period)) {
            String hebrewYear = AppLocale.isHebrew(this)
                    ? HebrewText.number(year) : String.valueOf(year);
            return getString(R.string.work_hebrew_year, hebrewYear,
                    range[0].get(Calendar.YEAR), last.get(Calendar.YEAR));
        }
        SimpleDateFormat monthDay = dateFormat("MMMdyyyy");
        return monthDay.format(range[0].getTime()) + " \u2013 " + monthDay.format(last.getTime());
    }

    // endregion

    // region -- Document --------------------------------------------------------------------------

    /// Rebuilds the result and every control, then renders the preview from it.
    private void refresh() {
        int dayStart = minutePref(PREF_START);
        int dayEnd = minutePref(PREF_END);
        boolean[] workdays = workdays();
        int[][] hours = hours();

        // setChecked fires listeners, so binding keeps them from saving.
        binding = true;
        for (int day = 0; day < 7; day++) dayButtons[day].setChecked(workdays[day]);
        binding = false;
        ((MaterialButton) findViewById(R.id.work_leave)).setText(getString(
                R.string.work_leave_button, AlarmText.duration(this, leaveMinutes())));
        ((MaterialButton) findViewById(R.id.work_start))
                .setText(getString(R.string.work_start_button, clock(dayStart)));
        ((MaterialButton) findViewById(R.id.work_end))
                .setText(getString(R.string.work_end_button, clock(dayEnd)));

        // One pair, or a pair per weekday a person works.
        boolean same = sameHours.isChecked();
        findViewById(R.id.work_hours_same).setVisibility(same ? View.VISIBLE : View.GONE);
        // Passing null clears the per-day rows and shows only the shared pickers.
        renderDayHours(same ? null : workdays, hours);

        // The arrows step the Hebrew or civil year; the rolling window shows no year row.
        boolean steppable = !PERIOD_NEXT.equals(period);
        findViewById(R.id.work_year_row).setVisibility(steppable ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.work_year)).setText(periodName());

        Calendar[] range = range();
        // The settings always get per-day arrays; in shared mode all seven entries hold the same
        // pair.
        result = WorkCalendar.build(place, range[0], range[1],
                new WorkCalendar.Settings(leaveMinutes(), hours[0], hours[1], workdays));

        // The counts sit on the switches themselves.
        int[] labels = {
                R.string.work_list_early, R.string.work_list_yomtov,
                R.string.work_list_cholhamoed, R.string.work_list_tishabav};
        int[] counts = {
                result.early.size(), result.yomTov.size(),
                result.cholHamoed.size(), result.tishaBav.size()};
        for (int i = 0; i < listSwitches.length; i++) {
            listSwitches[i].setText(getString(R.string.work_list_count, getString(labels[i]),
                    getResources().getQuantityString(R.plurals.work_days_count, counts[i], counts[i])));
        }
        renderPreview();
    }

    /// One row per working day with its own pair of pickers; none when all days share the same
    /// hours.
    private void renderDayHours(boolean[] workdays, int[][] hours) {
        LinearLayout list = findViewById(R.id.work_hours_per_day);
        // The rows are rebuilt on every refresh, so the old ones are removed first.
        list.removeAllViews();
        if (workdays == null) return;
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
        for (int day = 0; day < 7; day++) {
            if (!workdays[day]) continue;
            String name = weekdays[day + 1];
            View row = LayoutInflater.from(this).inflate(R.layout.item_work_day_hours, list, false);
            ((TextView) row.findViewById(R.id.work_day_name)).setText(name);
            MaterialButton start = row.findViewById(R.id.work_day_start);
            MaterialButton end = row.findViewById(R.id.work_day_end);
            start.setText(clock(hours[0][day]));
            end.setText(clock(hours[1][day]));
            // The content descriptions name the day as well as the time.
            start.setContentDescription(getString(R.string.work_day_start, name, clock(hours[0][day])));
            end.setContentDescription(getString(R.string.work_day_end, name, clock(hours[1][day])));
            // The loop variable is not effectively final, so the lambdas capture this copy.
            final int d = day;
            // The key built here must match dayMinute's pref + "_" + day. The picker opens on the
            // day's current time, which may still be the shared one.
            start.setOnClickListener(v -> pickTime("work_start_" + d, hours[0][d],
                    getString(R.string.work_day_start_pick, name)));
            end.setOnClickListener(v -> pickTime("work_end_" + d, hours[1][d],
                    getString(R.string.work_day_end_pick, name)));
            list.addView(row);
        }
    }

    /// The preview is the shared text itself, built from the document's own lines.
    private void renderPreview() {
        // The result is null until the first refresh(), and the preview waits for it.
        if (result == null) return;
        ((TextView) findViewById(R.id.work_preview)).setText(plainText(lines()));
    }

    /// The whole document. Each listing that is switched on gets a heading and a note, and says so
    /// when it is empty.
    private List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        // The title must stay the first line, because both share paths use lines.get(0) as the
        // subject.
        lines.add(new Line(Line.TITLE, getString(R.string.work_doc_title, periodName())));

        String name = MyPreferenceManager.loadString(this, PREF_NAME, "");
        if (!name.isEmpty()) lines.add(new Line(Line.SUBTITLE, name));
        lines.add(new Line(Line.SUBTITLE, getString(
                R.string.work_place, DayZmanim.locationName(this),
                AlarmText.duration(this, place.getShitos().candleMinutes(place)))));

        // Dates carry the year unless the period is a single civil year.
        boolean dated = !PERIOD_CIVIL.equals(period);
        // Locale-appropriate patterns come from skeletons, so field order follows the user's
        // locale.
        SimpleDateFormat day = dateFormat(dated ? "EEEMMMdyyyy" : "EEEMMMd");

        boolean any = false;
        if (listSwitches[0].isChecked()) {
            any = true;
            lines.add(new Line(Line.HEADER, getString(R.string.work_list_early)));
            lines.add(new Line(Line.NOTE, getString(R.string.work_doc_early_note,
                    AlarmText.duration(this, leaveMinutes()))));
            for (WorkCalendar.EarlyDay d : result.early) {
                String line = day.format(d.day.getTime());
                String holiday = earlyLabel(d);
                if (holiday != null) line += " · " + holiday;
                // On a whole day off only candle-lighting is shown; otherwise both the leave-by
                // time and candle-lighting are shown.
                line += " · " + (d.wholeDay
                        ? getString(R.string.work_doc_whole_day, AlarmText.timeWithAmPm(this, d.candles))
                        : getString(R.string.work_doc_leave_by,
                        AlarmText.timeWithAmPm(this, d.leaveBy),
                        AlarmText.timeWithAmPm(this, d.candles)));
                lines.add(new Line(Line.ROW, line));
            }
            if (result.early.isEmpty()) lines.add(new Line(Line.ROW, getString(R.string.work_doc_none)));
        }

        List<List<WorkCalendar.DayOff>> allOff = new ArrayList<>();
        allOff.add(result.yomTov);
        allOff.add(result.cholHamoed);
        allOff.add(result.tishaBav);
        int[] headers = {R.string.work_list_yomtov, R.string.work_list_cholhamoed, R.string.work_list_tishabav};
        int[] notes = {R.string.work_doc_yomtov_note, R.string.work_doc_cholhamoed_note, R.string.work_doc_tishabav_note};
        for (int i = 0; i < allOff.size(); i++) {
            // Switch 0 is the early-day list, so off-list i belongs to switch i + 1; allOff,
            // headers and notes must keep that same order.
            if (!listSwitches[i + 1].isChecked()) continue;
            any = true;
            lines.add(new Line(Line.HEADER, getString(headers[i])));
            lines.add(new Line(Line.NOTE, getString(notes[i])));
            for (WorkCalendar.DayOff d : allOff.get(i)) {
                String line = day.format(d.day.getTime()) + " · " + getString(d.holiday.name);
                lines.add(new Line(Line.ROW, line));
            }
            if (allOff.get(i).isEmpty()) lines.add(new Line(Line.ROW, getString(R.string.work_doc_none)));
        }
        if (!any) lines.add(new Line(Line.NOTE, getString(R.string.work_doc_nothing)));
        return lines;
    }

    /// Names the holiday an early day leads into, or null when there is none.
    private String earlyLabel(WorkCalendar.EarlyDay d) {
        if (d.yomTov == null) return null;
        String block = getString(d.yomTov.name);
        // A Friday early day leads into both Shabbos and the holiday, so it is labelled with both.
        if (d.friday) return getString(R.string.work_erev_shabbos_and, block);
        // An erev that has its own name is used in preference to the generic "erev" label.
        return d.erev != null
                ? getString(d.erev.name)
                : getString(R.string.work_erev, block);
    }

    /// The document flattened to text, with a blank line before each heading.
    private static String plainText(List<Line> lines) {
        StringBuilder sb = new StringBuilder();
        for (Line line : lines) {
            // The check on length keeps a blank line from opening the text when it starts with a
            // heading.
            if (line.style == Line.HEADER && sb.length() > 0) sb.append('\n');
            sb.append(line.text).append('\n');
        }
        // The trim drops the newline left after the last line.
        return sb.toString().trim();
    }

    /// The locale's best pattern for the skeleton, in the place's time zone.
    private SimpleDateFormat dateFormat(String skeleton) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat format =
                new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale);
        // Dates are formatted in the place's zone, so a computed day does not shift to a neighbour
        // on devices set elsewhere.
        format.setTimeZone(place.getTimeZoneObject());
        return format;
    }

    private String clock(int minutesOfDay) {
        // Only the hour and minute are set; the rest of the instant is the current time in the
        // default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
        c.set(Calendar.MINUTE, minutesOfDay % 60);
        return AlarmText.timeWithAmPm(this, c.getTimeInMillis());
    }

    // endregion

    // region -- Sharing ------------------------------------------------------------------------

    private void shareText() {
        List<Line> lines = lines();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, lines.get(0).text)
                .putExtra(Intent.EXTRA_TEXT, plainText(lines));
        if (!Diagnostics.canOpen(this, send)) {
            // With no app to share to, the document goes to the clipboard instead.
            Diagnostics.copy(this, lines.get(0).text, plainText(lines));
            Toast.makeText(this, R.string.work_no_app, Toast.LENGTH_LONG).show();
            return;
        }
        startShare(send);
    }

    private void sharePdf() {
        List<Line> lines = lines();
        File dir = new File(getCacheDir(), "shared");
        // The file name is fixed, so each share overwrites the last PDF.
        File file = new File(dir, getString(R.string.work_pdf_file) + ".pdf");
        try {
            // A directory is created only when missing; failure to create it is reported like a
            // write failure.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            writePdf(lines, file);
        } catch (IOException e) {
            Toast.makeText(this, R.string.work_pdf_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_SUBJECT, lines.get(0).text)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip data carries the read grant to the chosen app.
        send.setClipData(ClipData.newRawUri(null, uri));
        if (!Diagnostics.canOpen(this, send)) {
            Toast.makeText(this, R.string.work_no_app_pdf, Toast.LENGTH_LONG).show();
            return;
        }
        startShare(send);
    }

    private void startShare(Intent send) {
        // The chooser is shown every time rather than reusing a default app.
        startActivity(Intent.createChooser(send, getString(R.string.work_share_with)));
    }

    // endregion

    // region -- PDF -----------------------------------------------------------------------------

    /// One line of the document, styled on the way out.
    private static final class Line {
        static final int TITLE = 0;
        static final int SUBTITLE = 1;
        static final int HEADER = 2;
        static final int ROW = 3;
        static final int NOTE = 4;

        final int style;
        final String text;

        Line(int style, String text) {
            this.style = style;
            this.text = text;
        }
    }

    /// Lays the document out on Letter pages (US, Canada) or A4 pages elsewhere and writes the PDF.
    private void writePdf(List<Line> lines, File file) throws IOException {
        String country = Locale.getDefault().getCountry();
        boolean letter = "US".equals(country) || "CA".equals(country);
        // Sizes are in PDF points, 72 to an inch: 612 × 792 is 8.5 × 11 in, and 595 × 842 is A4.
        int pageWidth = letter ? 612 : 595;
        int pageHeight = letter ? 792 : 842;
        int margin = 54; // 3/4 inch
        int textWidth = pageWidth - 2 * margin;

        PdfDocument document = new PdfDocument();
        int pageNumber = 1;
        PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
        Canvas canvas = page.getCanvas();
        float y = margin;

        for (Line line : lines) {
            // A fresh paint per line, since each style sets size, weight and colour differently.
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            float gap = 0;
            switch (line.style) {
                case Line.TITLE:
                    paint.setTextSize(18);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    break;
                case Line.SUBTITLE:
                    paint.setTextSize(11);
                    break;
                case Line.HEADER:
                    paint.setTextSize(13);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    // Headings get 16 points of space above them.
                    gap = 16;
                    break;
                case Line.NOTE:
                    paint.setTextSize(9.5f);
                    paint.setColor(Color.DKGRAY);
                    break;
                default:
                    paint.setTextSize(11);
                    break;
            }

            // StaticLayout wraps each line to the text width with 1.2 line spacing.
            StaticLayout block = new StaticLayout(line.text, paint,
                    textWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
            // A line that would cross the bottom margin moves whole to the next page; lines are
            // never split across pages.
            if (y + gap + block.getHeight() > pageHeight - margin) {
                // The line doesn't fit: close the page and open the next.
                document.finishPage(page);
                pageNumber++;
                page = document.startPage(new PdfDocument.PageInfo.Builder(
                        pageWidth, pageHeight, pageNumber).create());
                canvas = page.getCanvas();
                y = margin;
                // No heading gap at the top of a fresh page.
                gap = 0;
            }
            canvas.save();
            canvas.translate(margin, y + gap);
            block.draw(canvas);
            canvas.restore();
            // 6 points follow the title and 2 follow every other line.
            y += gap + block.getHeight() + (line.style == Line.TITLE ? 6 : 2);
        }
        // All pages must be finished before writeTo.
        document.finishPage(page);

        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } finally {
            // The document is closed even when writing fails.
            document.close();
        }
    }

    // endregion
}
