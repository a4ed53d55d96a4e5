/*
 * Lets the user enter a time printed in a luach for one of the LuachMatch zmanim on a chosen day,
 * and compares it with the time each setting for that zman would give at the place returned by
 * DeviceLocation.getCurrentLocation. The screen's state is the chosen zman, the day (held as noon
 * in the place's zone), the entered minute of the day and the place. The chips and the date and
 * time pickers each change that state and then call render, which rebuilds every result view from
 * LuachMatch.rank. Tapping a close candidate saves it as the setting and refreshes alarms,
 * listeners and the widget, and the state survives recreation through the saved-instance bundle.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/// Compares a time posted in a luach with the times each setting for the zman
/// would give, and offers to switch to a matching one.
public class LuachMatchActivity extends AppCompatActivity {

    /**
     * The zman chosen when the screen first opens.
     */
    private LuachMatch.Zman zman = LuachMatch.Zman.NIGHTFALL;
    /**
     * Always noon in the place's zone, so adding days or reading the date never lands near a
     * midnight boundary.
     */
    private Calendar day;
    /**
     * Minutes after midnight of the luach's time, for example 1185 for 19:45; -1 means nothing has
     * been entered yet, and render and pickTime branch on that.
     */
    private int luachMinute = -1;
    /**
     * Set in onCreate before noon or defaultDay is first called, because both read its time zone.
     */
    private Location place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luach_match);

        MaterialToolbar toolbar = findViewById(R.id.luach_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        SystemBars.padTop(toolbar);
        SystemBars.padBottom(findViewById(R.id.luach_scroll));

        // Must come before the state is restored or defaulted below, since noon needs the place's
        // zone.
        place = DeviceLocation.getCurrentLocation(this);

        if (savedInstanceState != null) {
            // The zman is stored as its ordinal in onSaveInstanceState, so this indexes values()
            // with the same number.
            zman = LuachMatch.Zman.values()[savedInstanceState.getInt(STATE_ZMAN, zman.ordinal())];
            // Re-normalized to noon in the place's zone rather than trusting the saved instant as
            // is.
            day = noon(savedInstanceState.getLong(STATE_DAY));
            luachMinute = savedInstanceState.getInt(STATE_MINUTE, -1);
        } else {
            day = defaultDay(zman);
        }

        ChipGroup group = findViewById(R.id.luach_zman);
        String[] labels = getResources().getStringArray(R.array.luach_zman_names);
        // One chip per zman; its label is taken from luach_zman_names by ordinal, so that array
        // must list names in the enum's order.
        for (LuachMatch.Zman option : LuachMatch.Zman.values()) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.item_preset_chip, group, false);
            // All chips are inflated from one layout, so each gets its own id for the ChipGroup to
            // tell them apart.
            chip.setId(View.generateViewId());
            chip.setText(labels[option.ordinal()]);
            chip.setCheckable(true);
            chip.setChecked(option == zman);
            chip.setOnClickListener(v -> {
                // Tapping the chip already chosen keeps the entered day and time; switching to
                // another zman resets the day to that zman's default and clears the time.
                if (zman == option) return;
                zman = option;
                day = defaultDay(option);
                luachMinute = -1;
                render();
            });
            group.addView(chip);
        }

        findViewById(R.id.luach_date).setOnClickListener(v -> pickDate());
        findViewById(R.id.luach_time).setOnClickListener(v -> pickTime());
        findViewById(R.id.luach_send).setOnClickListener(v -> sendDetails());

        TextView where = findViewById(R.id.luach_place);
        where.setText(getString(R.string.luach_place, DayZmanim.locationName(this)));

        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_ZMAN, zman.ordinal());
        out.putLong(STATE_DAY, day.getTimeInMillis());
        out.putInt(STATE_MINUTE, luachMinute);
    }

    /// Today at noon, moved forward to the day of the week the zman names, if any.
    private Calendar defaultDay(LuachMatch.Zman option) {
        // Starts from today's noon in the place's zone.
        Calendar cal = noon(System.currentTimeMillis());
        int target = option.defaultDayOfWeek();
        // A target of zero or less means the zman names no weekday. Otherwise days are added until
        // the weekday matches: if today is a Wednesday (4) and the target is Friday (6), two days
        // are added, and a matching today stays as is.
        if (target > 0) {
            while (cal.get(Calendar.DAY_OF_WEEK) != target) cal.add(Calendar.DATE, 1);
        }
        return cal;
    }

    private Calendar noon(long millis) {
        // The calendar is in the place's zone, so the date kept is the one the instant falls on
        // there, not on the device.
        Calendar cal = Calendar.getInstance(place.getTimeZoneObject());
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /// The time the app gives for the chosen zman under its current setting.
    private long currentTime() {
        return LuachMatch.timeFor(place, day, zman, currentValue());
    }

    private String currentValue() {
        // Zmanim without opinions have no setting, so null is passed on as the value.
        if (!zman.hasOpinions()) return null;
        String value = MyPreferenceManager.loadString(this, zman.pref, defaultValue(zman));
        /// "same" is not a shita; look at what Tzais is actually set to.
        if (zman == LuachMatch.Zman.SHABBOS_ENDS && "same".equals(value)) {
            value = MyPreferenceManager.loadString(this, "shita_tzeis",
                    defaultValue(LuachMatch.Zman.NIGHTFALL));
        }
        return value;
    }

    /**
     * Fallbacks for a setting that has never been saved.
     */
    private static String defaultValue(LuachMatch.Zman option) {
        switch (option) {
            case DAWN:
                return "min:72";
            case CANDLES:
                return "auto";
            case SHABBOS_ENDS:
                return "same";
            default:
                return "min:50";
        }
    }

    /**
     * Splits the entered minute on the stored day, for example 1185 gives hour 19 and minute 45;
     * only meaningful once luachMinute is not -1.
     */
    private long luachMillis() {
        Calendar cal = (Calendar) day.clone();
        cal.set(Calendar.HOUR_OF_DAY, luachMinute / 60);
        cal.set(Calendar.MINUTE, luachMinute % 60);
        return cal.getTimeInMillis();
    }

    private void pickDate() {
        /// The picker works with UTC midnights; the chosen day is read back as
        /// noon in the place's zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields so the selection is exactly that date's UTC midnight.
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.luach_pick_date)
                .setSelection(utc.getTimeInMillis())
                .build();
        picker.addOnPositiveButtonClickListener(selection -> {
            // The selection is read back in UTC; reading it in the place's zone could give the day
            // before for a zone west of UTC.
            Calendar chosen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            chosen.setTimeInMillis(selection);
            Calendar local = Calendar.getInstance(place.getTimeZoneObject());
            local.clear();
            local.set(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH),
                    chosen.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
            day = local;
            render();
        });
        picker.show(getSupportFragmentManager(), "date");
    }

    private void pickTime() {
        int initial = luachMinute;
        // With no time entered yet, the picker opens at the app's own time for the zman in the
        // place's zone, for example 19:45 as 1185.
        if (initial < 0) {
            Calendar cal = Calendar.getInstance(place.getTimeZoneObject());
            cal.setTimeInMillis(currentTime());
            initial = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        }
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(DateFormat.is24HourFormat(this)
                        ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(initial / 60)
                .setMinute(initial % 60)
                .setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
                .setTitleText(R.string.luach_pick_time)
                .build();
        picker.addOnPositiveButtonClickListener(v -> {
            // Hour and minute combine into minutes of the day, for example 19 and 45 give 1185.
            luachMinute = picker.getHour() * 60 + picker.getMinute();
            render();
        });
        picker.show(getSupportFragmentManager(), "time");
    }

    private void render() {
        MaterialButton dateBtn = findViewById(R.id.luach_date);
        SimpleDateFormat dateFmt = new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"),
                Locale.getDefault());
        dateFmt.setTimeZone(place.getTimeZoneObject());
        dateBtn.setText(dateFmt.format(day.getTime()));

        MaterialButton timeBtn = findViewById(R.id.luach_time);
        timeBtn.setText(luachMinute < 0
                ? getString(R.string.luach_enter_time) : format(luachMillis()));

        TextView title = findViewById(R.id.luach_result_title);
        TextView body = findViewById(R.id.luach_result_body);
        ViewGroup candidates = findViewById(R.id.luach_candidates);
        View send = findViewById(R.id.luach_send);
        // Rows and the send button from an earlier render are cleared first, so only the current
        // outcome shows.
        candidates.removeAllViews();
        send.setVisibility(View.GONE);

        // Before any time is entered, only the app's own time and a hint are shown, with no
        // comparison.
        if (luachMinute < 0) {
            title.setText(getString(R.string.luach_app_says, format(currentTime())));
            body.setText(R.string.luach_enter_hint);
            return;
        }

        long luach = luachMillis();

        if (!zman.hasOpinions()) {
            /// A single definition, nothing to compare across.
            renderSunTime(title, body, luach);
            return;
        }

        // Every value for this zman is ranked against the luach's time; the first entry is the one
        // reported as closest when nothing matches.
        List<LuachMatch.Candidate> ranked = LuachMatch.rank(place, day, zman, luach, values());
        String current = currentValue();

        List<LuachMatch.Candidate> matching = new ArrayList<>();
        boolean currentMatches = false;
        // Gathers the candidates that match; the current setting matching takes priority over any
        // other match below.
        for (LuachMatch.Candidate candidate : ranked) {
            if (!candidate.matches()) continue;
            matching.add(candidate);
            if (candidate.value.equals(current)) currentMatches = true;
        }

        // Three outcomes: the current setting already matches; another setting matches and the
        // first of them is named; or none does, and the implied rule and the send button are
        // shown.
        if (currentMatches) {
            title.setText(R.string.luach_already);
            body.setText(getString(R.string.luach_already_body, label(valueIndex(current))));
        } else if (!matching.isEmpty()) {
            title.setText(getString(R.string.luach_follows, label(matching.get(0).index)));
            body.setText(R.string.luach_follows_body);
        } else {
            title.setText(R.string.luach_no_match);
            body.setText(noMatchText(luach, ranked.get(0)));
            send.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = getLayoutInflater();
        for (LuachMatch.Candidate candidate : ranked) {
            candidates.addView(candidateRow(inflater, candidates, candidate, current));
        }
    }

    private void renderSunTime(TextView title, TextView body, long luach) {
        long current = currentTime();
        // A positive delta means the app's time is later than the luach's, which difference
        // reports as later.
        long delta = Math.round((current - luach) / 60000.0);
        // Less than a minute apart counts as the same: 19:45:30 against 19:45 is 30 seconds. At
        // 150 seconds the delta rounds from 2.5 to 3 minutes later.
        if (Math.abs(current - luach) < 60000) {
            title.setText(getString(R.string.luach_sun_same, format(current)));
            body.setText(R.string.luach_sun_same_body);
        } else {
            title.setText(getString(R.string.luach_sun_differs, format(current), difference(delta)));
            body.setText(R.string.luach_sun_differs_body);
        }
    }

    private String noMatchText(long luach, LuachMatch.Candidate closest) {
        LuachMatch.Implied implied = LuachMatch.implied(place, day, zman, luach);
        // The amount is unsigned and rounded, for example -12.4 gives 12; the sign is handled by
        // choosing the wording below.
        String amount = AlarmText.duration(this, (int) Math.round(Math.abs(implied.minutes)));
        boolean morning = zman == LuachMatch.Zman.DAWN;
        String rule = getString(morning
                ? R.string.luach_implied_before_sunrise
                : R.string.luach_implied_after_sunset, amount);
        if (implied.minutes < 0.0) {
            /// The luach's time lies on the other side of sunrise or sunset.
            rule = getString(morning
                    ? R.string.luach_implied_after_sunrise
                    : R.string.luach_implied_before_sunset, amount);
        }
        // The angle is added only when LuachMatch gives one; NaN means none.
        if (!Double.isNaN(implied.degrees)) {
            rule = getString(R.string.luach_implied_degrees, rule,
                    new DecimalFormat("0.0").format(implied.degrees));
        }
        // At least one minute is shown, so a near miss that rounds to zero never reads as zero
        // minutes off.
        long off = Math.round(Math.abs(closest.diffMinutes));
        return getString(R.string.luach_no_match_body, rule,
                label(closest.index), AlarmText.duration(this, (int) Math.max(1, off)));
    }

    private View candidateRow(LayoutInflater inflater, ViewGroup parent,
                              LuachMatch.Candidate candidate, String current) {
        View row = inflater.inflate(R.layout.item_health_row, parent, false);

        ImageView icon = row.findViewById(R.id.health_icon);
        // Matching rows get a check in the primary color; the others a clock in the muted surface
        // color.
        icon.setImageResource(candidate.matches() ? R.drawable.ic_check : R.drawable.ic_schedule);
        icon.setImageTintList(ColorStateList.valueOf(
                MaterialColors.getColor(icon,
                        candidate.matches()
                                ? com.google.android.material.R.attr.colorPrimary
                                : com.google.android.material.R.attr.colorOnSurfaceVariant)));

        TextView rowTitle = row.findViewById(R.id.health_title);
        rowTitle.setText(label(candidate.index));

        // Rounded to whole minutes for the label; matching rows say same minute instead.
        long delta = Math.round(candidate.diffMinutes);
        String detail = format(candidate.millis) + " · "
                + (candidate.matches() ? getString(R.string.luach_same_minute) : difference(delta));
        boolean isCurrent = candidate.value.equals(current);
        if (isCurrent) detail += " · " + getString(R.string.luach_current);

        TextView body = row.findViewById(R.id.health_body);
        body.setText(detail);
        body.setVisibility(View.VISIBLE);

        /// Only close candidates other than the current one offer a one-tap switch.
        if (!isCurrent && candidate.close()) {
            MaterialButton fix = row.findViewById(R.id.health_fix);
            fix.setText(R.string.luach_use);
            fix.setVisibility(View.VISIBLE);
            // The button closes over this row's candidate, so each row switches to its own value.
            fix.setOnClickListener(v -> use(candidate));
        }
        return row;
    }

    /// "Later" for a positive number of minutes, "earlier" otherwise.
    private String difference(long minutes) {
        // Zero minutes takes the earlier wording, since only a positive count reads as later. For
        // example -3 gives 3 minutes earlier.
        String amount = AlarmText.duration(this, (int) Math.abs(minutes));
        return getString(minutes > 0 ? R.string.luach_later : R.string.luach_earlier, amount);
    }

    private void use(LuachMatch.Candidate candidate) {
        // Saves the raw value under the zman's key; for the end of Shabbos this replaces "same"
        // with an explicit value.
        MyPreferenceManager.save(this, zman.pref, candidate.value);

        /// Alarms, listeners and the widget all depend on the saved setting.
        Context context = getApplicationContext();
        AlarmStore.rescheduleAll(context);
        sendBroadcast(new Intent(LocationPicker.ACTION_LOCATION_CHANGED).setPackage(getPackageName()));
        ZmanimWidget.updateAll(context);

        Toast.makeText(this, getString(R.string.luach_switched, label(candidate.index)),
                Toast.LENGTH_LONG).show();
        // Rendering again marks the new value as current and usually turns the title into the
        // already-matching message.
        render();
    }

    /// E-mails what the luach says, where and when, and what each setting would
    /// give, for a luach none of them matches.
    private void sendDetails() {
        StringBuilder body = new StringBuilder();
        // The report uses fixed English and Locale.US so numbers and dates read the same whatever
        // the device language.
        body.append("Luach comparison\n");
        body.append("Zman: ").append(zman).append('\n');
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Times are written in the place's zone, with its id appended so the reader knows which
        // zone.
        iso.setTimeZone(place.getTimeZoneObject());
        body.append("Luach says: ").append(iso.format(luachMillis()))
                .append(' ').append(place.getTimeZoneId()).append('\n');

        LuachMatch.Implied implied = LuachMatch.implied(place, day, zman, luachMillis());
        body.append(String.format(Locale.US, "Implied: %.1f min, %.2f deg%n",
                implied.minutes, implied.degrees));
        // Lists every value with its time and signed difference in minutes, matching or not.
        for (LuachMatch.Candidate candidate : LuachMatch.rank(place, day, zman, luachMillis(), values())) {
            body.append(String.format(Locale.US, "  %s: %s (%+.1f min)%n",
                    candidate.value, iso.format(candidate.millis), candidate.diffMinutes));
        }
        body.append("\nLuach name / shul (please fill in): \n");
        body.append("\n").append(Diagnostics.summary(this));

        Diagnostics.email(this, getString(R.string.report_subject_luach, BuildConfig.VERSION_NAME),
                body.toString());
    }

    private String[] values() {
        // The values array and the entries array used by label must stay in the same order, since
        // one index is used for both.
        return getResources().getStringArray(valuesArray());
    }

    private int valuesArray() {
        switch (zman) {
            case DAWN:
                return R.array.shita_alos_values;
            case CANDLES:
                return R.array.shita_candles_values;
            case SHABBOS_ENDS:
                return R.array.shita_holy_end_values;
            default:
                return R.array.shita_tzeis_values;
        }
    }

    private String label(int index) {
        int names;
        switch (zman) {
            case DAWN:
                names = R.array.shita_alos_entries;
                break;
            case CANDLES:
                names = R.array.shita_candles_entries;
                break;
            case SHABBOS_ENDS:
                names = R.array.shita_holy_end_entries;
                break;
            default:
                names = R.array.shita_tzeis_entries;
                break;
        }
        String[] labels = getResources().getStringArray(names);
        // An index outside the array, such as -1 from valueIndex, gives an empty label instead of
        // an exception.
        return index >= 0 && index < labels.length ? labels[index] : "";
    }

    /**
     * Linear search of this zman's values; -1 when the value is not among them.
     */
    private int valueIndex(String value) {
        String[] values = values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Times follow the device's 12 or 24 hour setting but are shown in the place's zone.
     */
    private String format(long millis) {
        boolean is24 = DateFormat.is24HourFormat(this);
        SimpleDateFormat fmt = new SimpleDateFormat(is24 ? "H:mm" : "h:mm a", Locale.getDefault());
        fmt.setTimeZone(place.getTimeZoneObject());
        return fmt.format(millis);
    }

    /**
     * Builds the launch intent for this screen.
     */
    static Intent intent(Context context) {
        return new Intent(context, LuachMatchActivity.class);
    }

    /**
     * Bundle keys for the zman ordinal, the day's instant and the entered minute.
     */
    private static final String STATE_ZMAN = "zman";
    private static final String STATE_DAY = "day";
    private static final String STATE_MINUTE = "minute";
}
