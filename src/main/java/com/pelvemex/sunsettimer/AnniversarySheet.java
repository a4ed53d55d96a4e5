/*
 * Adds or edits one stored date in a bottom sheet, opened either with an existing Anniversary
 * passed as JSON or blank with only its kind. onCreate builds the working Anniversary and derives
 * three pieces of working state, the Hebrew day, the index into MONTHS and the civil date as
 * UTC-midnight millis, which survive recreation through the saved-state bundle. onViewCreated
 * binds the views and routes every input change to update(). update() switches between the civil
 * and Hebrew groups, validates through hebrewDate(), enables Save and previews the next
 * occurrence. save() runs the same validation again, copies the inputs into the working
 * Anniversary and passes it to AnniversaryStore, which the delete button also calls directly.
 */
package com.pelvemex.sunsettimer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adds or edits one family date — a birthday or a yahrzeit, entered
 * either in the Hebrew calendar or as a civil date, with a preview of
 * its next occurrence and an optional reminder.
 */
public class AnniversarySheet extends BottomSheetDialogFragment {

    /**
     * Used as the fragment tag, so show() can refuse to open a second sheet while one is already
     * attached.
     */
    private static final String TAG = "AnniversarySheet";
    /**
     * The presence of this JSON argument is the only thing that marks the sheet as editing rather
     * than new.
     */
    private static final String ARG = "anniversary";
    /**
     * Read only for a new date, to preset the kind.
     */
    private static final String ARG_YAHRZEIT = "yahrzeit";
    /** Keys of the working state, kept across a rotation */
    private static final String STATE_CIVIL = "civil_utc_millis";
    private static final String STATE_DAY = "hebrew_day";
    private static final String STATE_MONTH = "hebrew_month";

    /**
     * The months offered in the picker, in order from Tishrei. Adar is
     * a plain year's Adar; Adar I and Adar II belong to leap years.
     */
    private static final HebMonth[] MONTHS = {
            HebMonth.Tishrei, HebMonth.Cheshvan, HebMonth.Kislev,
            HebMonth.Tevet, HebMonth.Shevat, HebMonth.Adar,
            HebMonth.AdarI, HebMonth.AdarII, HebMonth.Nisan,
            HebMonth.Iyar, HebMonth.Sivan, HebMonth.Tammuz,
            HebMonth.Av, HebMonth.Elul};

    /**
     * A copy decoded from the arguments, so none of its changes reach storage until save() passes
     * it to AnniversaryStore.
     */
    private Anniversary editing;
    private boolean isNew;

    private MaterialButtonToggleGroup modeGroup;
    private View civilGroup;
    private View hebrewGroup;
    private MaterialButton civilButton;
    private MaterialSwitch afterSunset;

    private MaterialAutoCompleteTextView dayInput;
    private MaterialAutoCompleteTextView monthInput;
    private TextInputEditText yearInput;

    private TextView result;

    private MaterialButtonToggleGroup kindGroup;
    private TextView sectionLabel;
    private TextView nextPreview;
    private MaterialSwitch remind;
    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    private MaterialButton saveButton;

    /** Working state, in the calendar the date was entered in. */
    private long civilUtcMillis;
    /**
     * hebrewDayValue runs from 1 to 30 and is used as position + 1 of the day list.
     * hebrewMonthIndex is a position in MONTHS, not a month number.
     */
    private int hebrewDayValue;
    private int hebrewMonthIndex;

    /**
     * The date travels through the fragment arguments as Gson JSON, so the sheet works on a
     * deserialized copy.
     */
    public static void open(FragmentManager fragmentManager, Anniversary anniversary) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG, new Gson().toJson(anniversary));
        show(fragmentManager, bundle);
    }

    public static void openNew(FragmentManager fragmentManager, boolean yahrzeit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_YAHRZEIT, yahrzeit);
        show(fragmentManager, bundle);
    }

    /**
     * A tap that arrives while a sheet with TAG is still attached does nothing, which keeps double
     * taps from stacking sheets.
     */
    private static void show(FragmentManager fragmentManager, Bundle bundle) {
        if (fragmentManager.findFragmentByTag(TAG) != null) return;
        AnniversarySheet sheet = new AnniversarySheet();
        sheet.setArguments(bundle);
        sheet.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = (getArguments() == null) ? null : getArguments().getString(ARG);
        isNew = (json == null);
        // A new date starts as an empty Anniversary, and its fields are filled from today just
        // below.
        editing = isNew ? new Anniversary() : new Gson().fromJson(json, Anniversary.class);

        // Reflect the current Adar preference, whichever way it was last set
        editing.plainAdarInAdarII = Minhag.plainAdarYahrzeitInAdarII(requireContext());

        Calendar today = Calendar.getInstance();
        if (isNew) {
            editing.yahrzeit = requireArguments().getBoolean(ARG_YAHRZEIT);
            editing.civilYear = today.get(Calendar.YEAR);
            editing.civilMonth = today.get(Calendar.MONTH) + 1;
            editing.civilDay = today.get(Calendar.DAY_OF_MONTH);
            // The Hebrew date of a new entry comes from today's local Calendar, matching the civil
            // fields set just above.
            editing.setHebrewDate(HebDateTime.fromCalendar(today));
        }

        // Seed the Hebrew inputs from the stored date either way
        HebDateTime hebrew = editing.hebrewDate();
        hebrewDayValue = hebrew.getDay();
        // If the stored month is not in MONTHS, hebrewMonthIndex keeps its earlier value, which is
        // 0 (Tishrei) on a fresh instance.
        for (int i = 0; i < MONTHS.length; i++)
            if (MONTHS[i] == hebrew.getMonth()) hebrewMonthIndex = i;

        // The date picker only ever shows the civil date in UTC, so its
        // millis are built from it rather than local time
        int y = editing.civilYear > 0 ? editing.civilYear : today.get(Calendar.YEAR);
        int m = editing.civilYear > 0 ? editing.civilMonth : today.get(Calendar.MONTH) + 1;
        int d = editing.civilYear > 0 ? editing.civilDay : today.get(Calendar.DAY_OF_MONTH);
        // The fixed day number is turned into whole days counted from day 719163, then into
        // milliseconds at 86,400,000 per day, so the value always lands on a UTC midnight. For
        // example, fixed day 719165 gives 172,800,000.
        civilUtcMillis = (HebDateTime.gregorianToFixed(y, m, d) - 719163L) * 86400000L;

        // After a rotation, the picks the restored fields show
        if (savedInstanceState != null) {
            // Each key falls back to the value just derived from the stored date if it is absent.
            civilUtcMillis = savedInstanceState.getLong(STATE_CIVIL, civilUtcMillis);
            hebrewDayValue = savedInstanceState.getInt(STATE_DAY, hebrewDayValue);
            hebrewMonthIndex = savedInstanceState.getInt(STATE_MONTH, hebrewMonthIndex);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_CIVIL, civilUtcMillis);
        outState.putInt(STATE_DAY, hebrewDayValue);
        outState.putInt(STATE_MONTH, hebrewMonthIndex);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        BottomSheetBehavior<?> behavior = dialog.getBehavior();
        // Skipping the collapsed state and starting expanded opens the sheet at full height, and a
        // drag down dismisses it instead of stopping halfway.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_anniversary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();

        ((TextView) view.findViewById(R.id.date_title)).setText(!isNew
                ? R.string.dates_edit_title
                : editing.yahrzeit ? R.string.dates_new_yahrzeit_title
                : R.string.dates_new_birthday_title);

        kindGroup = view.findViewById(R.id.date_kind_group);
        sectionLabel = view.findViewById(R.id.date_section_label);
        modeGroup = view.findViewById(R.id.date_mode_group);
        nameLayout = view.findViewById(R.id.date_name_layout);
        nameInput = view.findViewById(R.id.date_name_input);
        civilGroup = view.findViewById(R.id.civil_group);
        hebrewGroup = view.findViewById(R.id.hebrew_group);
        LargeText.stackIfLarge(kindGroup);
        LargeText.stackIfLarge(modeGroup);
        LargeText.stackIfLarge((LinearLayout) hebrewGroup);
        civilButton = view.findViewById(R.id.civil_date_button);
        afterSunset = view.findViewById(R.id.after_sunset_switch);
        dayInput = view.findViewById(R.id.hebrew_day);
        monthInput = view.findViewById(R.id.hebrew_month);
        yearInput = view.findViewById(R.id.hebrew_year);
        result = view.findViewById(R.id.date_result);
        nextPreview = view.findViewById(R.id.date_next_preview);
        remind = view.findViewById(R.id.remind_switch);
        saveButton = view.findViewById(R.id.date_save);

        // The kind fixes when editing; offer it only on a new date
        kindGroup.check(editing.yahrzeit ? R.id.kind_yahrzeit : R.id.kind_birthday);
        // kindGroup is still checked while hidden, because update() and save() read the kind from
        // it for existing dates too.
        kindGroup.setVisibility(isNew ? View.VISIBLE : View.GONE);

        // An existing date saved without a civil date opens on the
        // Hebrew tab; everything else opens on the civil one
        modeGroup.check(editing.civilYear > 0 || isNew
                ? R.id.mode_civil : R.id.mode_hebrew);

        nameInput.setText(editing.name);
        afterSunset.setChecked(editing.afterSunset);
        remind.setChecked(editing.remind);
        // The Hebrew year is the only Hebrew input kept as text. In civil mode it is hidden and
        // hebrewDate() ignores it.
        yearInput.setText(String.valueOf(editing.hebrewYear));

        // Thirty labels, the most any Hebrew month has. A day past the chosen month's length stays
        // selectable and is rejected by hebrewDate() instead.
        String[] days = new String[30];
        for (int i = 0; i < days.length; i++) days[i] = dayLabel(context, i + 1);
        dayInput.setSimpleItems(days);
        // Indexes with hebrewDayValue - 1, so it relies on the day being between 1 and 30. Passing
        // false to setText keeps the dropdown from filtering on the preset text.
        dayInput.setText(days[hebrewDayValue - 1], false);
        dayInput.setOnItemClickListener((parent, clicked, position, id) -> {
            hebrewDayValue = position + 1;
            update();
        });

        String[] months = new String[MONTHS.length];
        for (int i = 0; i < months.length; i++) months[i] = monthLabel(context, MONTHS[i]);
        // A plain ArrayAdapter holds the month names, and positions map one to one onto MONTHS.
        monthInput.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, months));
        monthInput.setText(months[hebrewMonthIndex], false);
        monthInput.setOnItemClickListener((parent, clicked, position, id) -> {
            hebrewMonthIndex = position;
            update();
        });

        // A toggle group also reports the button that becomes unchecked, so update() is skipped
        // for that event and runs once per switch.
        kindGroup.addOnButtonCheckedListener((group, id, checked) -> {
            if (checked) update();
        });
        modeGroup.addOnButtonCheckedListener((group, id, checked) -> {
            if (checked) update();
        });
        afterSunset.setOnCheckedChangeListener((button, checked) -> update());
        // One watcher serves both fields, so typing a name also runs update(), which clears a
        // "name required" error left over from an earlier Save.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { update(); }
        };
        yearInput.addTextChangedListener(watcher);
        nameInput.addTextChangedListener(watcher);
        civilButton.setOnClickListener(v -> pickCivilDate());
        view.findViewById(R.id.date_close).setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> save());

        // Only existing dates can be deleted. Deletion goes by id straight to the store and
        // ignores any unsaved edits.
        View delete = view.findViewById(R.id.date_delete);
        delete.setVisibility(isNew ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(v -> {
            AnniversaryStore.delete(requireContext(), editing.id);
            dismiss();
        });

        // The first pass sets group visibility, the result line and whether Save is enabled before
        // the user touches anything.
        update();
    }

    /**
     * The picker's selection is UTC-midnight millis, the same form as civilUtcMillis, so it is
     * stored as is and read back through utcDate().
     */
    private void pickCivilDate() {
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.dates_pick_date)
                .setSelection(civilUtcMillis)
                .build();
        picker.addOnPositiveButtonClickListener(selection -> {
            civilUtcMillis = selection;
            update();
        });
        // Uses the parent manager so the picker is shown alongside this sheet rather than inside
        // it.
        picker.show(getParentFragmentManager(), "date_picker");
    }

    /**
     * The date as entered, or null while the Hebrew inputs are invalid
     * — a blank year, one outside the modern range, or a month and day
     * that don't exist in that year (a plain year's Adar I, say) — so
     * Save has nothing silly to act on.
     */
    @Nullable
    private HebDateTime hebrewDate() {
        Context context = requireContext();
        // Civil mode never fails: the UTC calendar fields and the after-sunset switch go to
        // Anniversary.hebrewDateOf.
        if (modeGroup.getCheckedButtonId() == R.id.mode_civil) {
            Calendar date = utcDate();
            return Anniversary.hebrewDateOf(
                    date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                    date.get(Calendar.DAY_OF_MONTH), afterSunset.isChecked());
        }
        final int year;
        try {
            // A blank or non-numeric year throws here. A null text becomes the string "null",
            // which also fails to parse.
            year = Integer.parseInt(String.valueOf(yearInput.getText()).trim());
        } catch (NumberFormatException e) {
            result.setText(R.string.dates_error_year);
            return null;
        }
        // Both bounds are inclusive, so 3000 and 6000 pass and 2999 fails.
        if (year < 3000 || year > 6000) {
            result.setText(R.string.dates_error_year);
            return null;
        }
        HebMonth month = MONTHS[hebrewMonthIndex];
        boolean leap = HebDateTime.isLeapYear(year);
        // A leap year has no plain Adar. If the year field holds a leap year while Adar is picked,
        // this shows the leap-year error and Save stays off.
        if (leap && month == HebMonth.Adar) {
            result.setText(context.getString(R.string.dates_error_leap, yearLabel(context, year)));
            return null;
        }
        if (!leap && (month == HebMonth.AdarI || month == HebMonth.AdarII)) {
            result.setText(context.getString(R.string.dates_error_plain, yearLabel(context, year)));
            return null;
        }
        // For example, day 30 in a month of 29 days in that year fails here.
        if (hebrewDayValue > HebDateTime.daysInMonth(year, month)) {
            result.setText(context.getString(R.string.dates_error_day,
                    monthLabel(context, month), yearLabel(context, year)));
            return null;
        }
        return HebDateTime.of(year, month, hebrewDayValue);
    }

    /** The working civil date — millis come from a picker, held in UTC. */
    private Calendar utcDate() {
        // Reading the millis in UTC gives back the same calendar day the picker showed, whatever
        // the device time zone is.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(civilUtcMillis);
        return date;
    }

    /**
     * hebrewDate() writes any error text into result. The success path below overwrites that text,
     * so the line always reflects the current inputs.
     */
    private void update() {
        // Guards against listeners that fire after the sheet has been detached from its context.
        if (getContext() == null) return;
        Context context = requireContext();
        boolean civil = modeGroup.getCheckedButtonId() == R.id.mode_civil;
        civilGroup.setVisibility(civil ? View.VISIBLE : View.GONE);
        hebrewGroup.setVisibility(civil ? View.GONE : View.VISIBLE);

        Calendar date = utcDate();
        civilButton.setText(AnniversaryText.civilDate(date));
        nameLayout.setError(null);

        sectionLabel.setText(kindGroup.getCheckedButtonId() == R.id.kind_yahrzeit
                ? R.string.dates_section_passing : R.string.dates_section_birth);

        HebDateTime hebrew = hebrewDate();
        // Save is enabled exactly when the current inputs form a valid date, and the preview is
        // blanked otherwise.
        saveButton.setEnabled(hebrew != null);
        if (hebrew == null) {
            nextPreview.setText("");
            return;
        }
        result.setText(context.getString(R.string.dates_hebrew_date,
                AnniversaryText.hebrewDate(context, hebrew)));

        // Preview the next occurrence as it will be saved, from today
        Anniversary preview = new Anniversary(0L, "",
                kindGroup.getCheckedButtonId() == R.id.kind_yahrzeit, hebrew);
        // The preview takes the same Adar preference that onCreate copied into editing, so it
        // matches what the list will show after saving.
        preview.plainAdarInAdarII = editing.plainAdarInAdarII;
        Calendar today = Calendar.getInstance();
        int fixed = Anniversary.fixedOf(today);
        // nextFixed finds the first occurrence counted from today's fixed day. yearsAt then gives
        // the age or the number of yahrzeits at that day.
        int next = preview.nextFixed(fixed);
        String years = preview.yahrzeit
                ? context.getString(R.string.dates_nth_yahrzeit,
                AnniversaryText.ordinal(context, preview.yearsAt(next)))
                : context.getString(R.string.dates_turns, preview.yearsAt(next));
        nextPreview.setText(context.getString(R.string.dates_next,
                AnniversaryText.civilDate(Anniversary.civil(next,
                        today.getTimeZone())),
                AnniversaryText.dayAndMonth(context, HebDateTime.fromFixed(next)),
                years));
    }

    /**
     * Validation runs again rather than trusting the enabled state of Save. A blank name sets an
     * error and keeps the sheet open.
     */
    private void save() {
        HebDateTime hebrew = hebrewDate();
        if (hebrew == null) return;
        String name = String.valueOf(nameInput.getText()).trim();
        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.dates_error_name));
            return;
        }
        editing.name = name;
        editing.yahrzeit = kindGroup.getCheckedButtonId() == R.id.kind_yahrzeit;
        editing.setHebrewDate(hebrew);

        // A civil entry keeps its civil date and sunset flag. A Hebrew entry clears them to zero,
        // and civilYear 0 is what later makes the sheet open on the Hebrew tab.
        if (modeGroup.getCheckedButtonId() == R.id.mode_civil) {
            Calendar date = utcDate();
            editing.civilYear = date.get(Calendar.YEAR);
            editing.civilMonth = date.get(Calendar.MONTH) + 1;
            editing.civilDay = date.get(Calendar.DAY_OF_MONTH);
            editing.afterSunset = afterSunset.isChecked();
        } else {
            editing.civilYear = editing.civilMonth = editing.civilDay = 0;
            editing.afterSunset = false;
        }
        editing.remind = remind.isChecked();
        // The store rewrites the list, assigns an id to a new date and notifies observers. Only
        // after that is the sheet closed.
        AnniversaryStore.save(requireContext(), editing);
        dismiss();
    }

    private static String dayLabel(Context context, int day) {
        return AppLocale.isHebrew(context) ? HebrewText.number(day) : String.valueOf(day);
    }

    /**
     * English labels use the enum names as they stand, except that AdarI and AdarII get a space
     * and a roman numeral.
     */
    private static String monthLabel(Context context, HebMonth month) {
        if (AppLocale.isHebrew(context)) return HebrewText.month(month);
        return month == HebMonth.AdarI ? "Adar I"
                : month == HebMonth.AdarII ? "Adar II" : month.name();
    }

    private static String yearLabel(Context context, int year) {
        return AppLocale.isHebrew(context) ? HebrewText.number(year) : String.valueOf(year);
    }
}
