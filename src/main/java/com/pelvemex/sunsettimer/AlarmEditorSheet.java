/*
 * Runs a bottom-sheet editor for one alarm. show() puts the alarm into the fragment arguments as
 * Gson JSON, and onCreate rebuilds it as the unchanged original, or builds a default alarm that
 * uses the system default alarm sound. onViewCreated copies the original's values into the inputs
 * and wires every input to updatePreview. updatePreview builds a candidate alarm through
 * currentAlarm and the scheduler, shows its next ring time, and disables Save when the candidate
 * has no upcoming time. save() stores a candidate built the same way, and a main-thread Handler
 * runs both the press-and-hold offset repeat and the timed sound preview, which onDestroyView
 * cancels.
 */
package com.pelvemex.sunsettimer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Bottom sheet to create or edit a single alarm. The alarm is passed in the
 * arguments as JSON and is only written when the user saves.
 */
public class AlarmEditorSheet extends BottomSheetDialogFragment {

    /**
     * Used as the fragment tag when showing and in show()'s check for an editor that is already
     * open.
     */
    public static final String TAG = "alarm_editor";
    /**
     * Argument key for the alarm JSON; when the key is absent, onCreate treats the sheet as
     * creating a new alarm.
     */
    private static final String ARG_ALARM = "AlarmData";
    /**
     * Preference flag that is set the first time the Shabbos switch is turned on, so the
     * explanation dialog appears only once.
     */
    private static final String PREF_SHABBOS_NOTE_SEEN = "shabbos_alarm_note_seen";

    /**
     * Each value becomes a chip. syncPresetChips checks the chip equal to the current offset, so
     * an offset of 18 checks the 18 chip and an offset of 19 checks none.
     */
    private static final int[] PRESET_MINUTES = {5, 10, 15, 18, 20, 30, 45, 60};
    /** 0 means the repeat alarm is off. */
    private static final int[] SHABBOS_AGAIN_MINUTES = {0, 3, 5, 10};
    /**
     * Equals 12 * 60 + 59, the largest total the hours/minutes dialog can produce. setOffset
     * clamps every offset into 1..779.
     */
    private static final int MAX_OFFSET = 779;
    /**
     * Used when the stored offset is zero, so switching from At to Before or After starts at 15
     * minutes instead of 0.
     */
    private static final int DEFAULT_OFFSET = 15;
    /**
     * Gap between repeated steps while a stepper is held, roughly 14 steps per second.
     */
    private static final long REPEAT_DELAY_MILLIS = 70;
    /**
     * The sound preview stops on its own after this long unless the user stops it first.
     */
    private static final long SOUND_PREVIEW_MILLIS = 5000;

    /** Shows the editor unless one is already open; a null alarm creates a new one. */
    public static void show(@NonNull FragmentManager fm, @Nullable AlarmData alarm) {
        // Returns early when a sheet with TAG is already attached, so a double tap cannot stack
        // two editors.
        if (fm.findFragmentByTag(TAG) != null) {
            return;
        }
        AlarmEditorSheet sheet = new AlarmEditorSheet();
        Bundle args = new Bundle();
        if (alarm != null) {
            args.putString(ARG_ALARM, new Gson().toJson(alarm));
        }
        sheet.setArguments(args);
        sheet.show(fm, TAG);
    }

    /**
     * True when no alarm JSON was passed; it picks the title and hides the delete button.
     */
    private boolean isNew;
    /**
     * Supplies the fields the editor never changes (AlarmNum, toggled, the stored time) to every
     * candidate, and is the alarm that delete removes.
     */
    private AlarmData original;
    /**
     * Empty or the literal "None" counts as no chosen sound, and both the picker and the preview
     * fall back to the default alarm sound.
     */
    private String ringtoneUri;
    private AlarmBaseTime baseTime;
    /**
     * Null means the alarm follows the app-wide default ring mode rather than a fixed one.
     */
    private RingMode ringMode;
    /**
     * Holds only the magnitude, kept within 1..779; the toggle group gives the direction. The
     * value is kept while At is checked, so switching back restores it.
     */
    private int offsetMinutes;
    /**
     * True only while updatePreview changes the Erev Yom Tov switch itself, so that switch's
     * listener does not count the change as a user choice.
     */
    private boolean updatingFields;
    /**
     * Once the user has set Erev Yom Tov themselves it stops following the days
     * row.
     */
    private boolean erevYomTovTouched;

    // Views, wired in onViewCreated.
    private TextView previewTime;
    private TextView previewAmPm;
    private TextView previewWhen;
    private TextView offsetValue;
    private View offsetGroup;
    private ChipGroup presets;
    private MaterialButtonToggleGroup beforeAfter;
    private MaterialAutoCompleteTextView zmanInput;
    private TextInputLayout zmanLayout;
    private TextView repeatSummary;
    private TextView previewNote;
    private MaterialSwitch holyDaysSwitch;
    private MaterialSwitch erevYomTovSwitch;
    private MaterialSwitch shabbosSwitch;
    private View shabbosOptions;
    private TextView shabbosSummary;
    private TextView shabbosLengthLabel;
    private Slider shabbosLength;
    private ChipGroup shabbosAgain;
    private EditText labelInput;
    private TextView soundName;
    private MaterialButton soundPreview;
    private MaterialButton saveButton;
    private TextInputLayout ringModeLayout;
    private MaterialAutoCompleteTextView ringModeInput;
    /**
     * Index i is the weekday starting with Sunday at 0, and it matches bit 1 << i in the day mask.
     */
    private final MaterialButton[] dayButtons = new MaterialButton[7];

    /**
     * Main-looper handler shared by the offset repeat and the preview auto-stop; onDestroyView
     * removes both callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * +1 or -1, taken from the stepper that was last long-pressed.
     */
    private int repeatStep;
    private final Runnable repeatOffset = new Runnable() {
        @Override
        public void run() {
            // Steps once and then reposts itself. It keeps running until the stepper's touch
            // listener or onDestroyView removes it.
            stepOffset(repeatStep);
            handler.postDelayed(this, REPEAT_DELAY_MILLIS);
        }
    };
    private Ringtone previewRingtone;
    private boolean previewing;
    /**
     * Kept as one field instance so removeCallbacks can cancel exactly the pending auto-stop.
     */
    private final Runnable stopPreview = this::stopSoundPreview;

    /**
     * Registered as a field initializer so the launcher exists before the fragment is started,
     * which the Activity Result API requires. A cancelled pick, or one with no URI extra, leaves
     * ringtoneUri unchanged.
     */
    private final ActivityResultLauncher<Intent> pickSound =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        ringtoneUri = uri.toString();
                        showSoundName();
                    }
                }
            });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getArguments() == null ? null : getArguments().getString(ARG_ALARM);
        // The arguments Bundle is always set by show(), but a null bundle is also treated as a new
        // alarm.
        isNew = json == null;
        if (isNew) {
            original = AlarmData.getDefaultData();
            // A new alarm starts with the system default alarm sound stored as a URI string.
            original.ringtoneURIString = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
        } else {
            original = new Gson().fromJson(json, AlarmData.class);
        }
        // The sound, ring mode and base zman are copied into editable fields. The offset, days and
        // switches are read back from the views instead.
        ringtoneUri = original.ringtoneURIString;
        ringMode = RingMode.of(original.ringMode);
        baseTime = original.baseTime;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        BottomSheetBehavior<?> behavior = dialog.getBehavior();
        // Skipping the collapsed state makes the sheet open fully expanded, and dragging it down
        // hides it instead of stopping at a half height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_alarm_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();

        ((TextView) view.findViewById(R.id.editor_title))
                .setText(isNew ? R.string.editor_new_title : R.string.editor_edit_title);

        previewTime = view.findViewById(R.id.preview_time);
        previewAmPm = view.findViewById(R.id.preview_am_pm);
        previewWhen = view.findViewById(R.id.preview_when);
        offsetValue = view.findViewById(R.id.offset_value);
        offsetGroup = view.findViewById(R.id.offset_group);
        presets = view.findViewById(R.id.offset_presets);
        beforeAfter = view.findViewById(R.id.before_after);
        LargeText.stackIfLarge(beforeAfter);
        zmanLayout = view.findViewById(R.id.zman_layout);
        zmanInput = view.findViewById(R.id.zman);
        repeatSummary = view.findViewById(R.id.repeat_summary);
        previewNote = view.findViewById(R.id.preview_note);
        holyDaysSwitch = view.findViewById(R.id.switch_holy_days);
        erevYomTovSwitch = view.findViewById(R.id.switch_erev_yom_tov);
        shabbosSwitch = view.findViewById(R.id.switch_shabbos_alarm);
        shabbosOptions = view.findViewById(R.id.shabbos_options);
        shabbosSummary = view.findViewById(R.id.shabbos_summary);
        shabbosLengthLabel = view.findViewById(R.id.shabbos_length_label);
        shabbosLength = view.findViewById(R.id.shabbos_length);
        shabbosAgain = view.findViewById(R.id.shabbos_again);
        labelInput = view.findViewById(R.id.alarm_label_input);
        soundName = view.findViewById(R.id.sound_name);
        soundPreview = view.findViewById(R.id.sound_preview);
        saveButton = view.findViewById(R.id.editor_save);
        ringModeLayout = view.findViewById(R.id.ring_mode_layout);
        ringModeInput = view.findViewById(R.id.ring_mode);

        view.findViewById(R.id.editor_close).setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> save());
        View delete = view.findViewById(R.id.editor_delete);
        delete.setVisibility(isNew ? View.GONE : View.VISIBLE);
        // Deletes the original at once, with no confirmation, and closes the sheet.
        delete.setOnClickListener(v -> {
            AlarmStore.delete(requireContext(), original);
            dismiss();
        });

        String[] zmanNames = getResources().getStringArray(R.array.zman_names);
        zmanInput.setSimpleItems(zmanNames);
        // The zman_names array must list names in AlarmBaseTime order, because both this line and
        // the item listener index by ordinal or position.
        zmanInput.setText(zmanNames[baseTime.ordinal()], false);
        zmanInput.setOnItemClickListener((parent, v, position, id) -> {
            baseTime = AlarmBaseTime.values()[position];
            updatePreview();
        });

        int stored = original.getOffsetMinutes();
        // For example, a stored offset of 0 gives 15 with At checked, and a stored 20 keeps 20.
        offsetMinutes = Math.abs(stored) == 0 ? DEFAULT_OFFSET : Math.abs(stored);

        // No offset means "at" the zman; otherwise use the stored direction.
        beforeAfter.check(
                stored == 0 ? R.id.option_at
                        : original.before_after == AlarmBeforeAfter.AFTER ? R.id.option_after : R.id.option_before);
        // A toggle group reports the old button unchecked and the new one checked, so reacting
        // only to the checked event refreshes once per switch.
        beforeAfter.addOnButtonCheckedListener((group, id, checked) -> {
            if (checked) {
                updatePreview();
            }
        });

        // Minus steps down by one minute and plus steps up by one, each clamped by setOffset.
        bindStepper(view.findViewById(R.id.offset_minus), -1);
        bindStepper(view.findViewById(R.id.offset_plus), 1);

        // Tapping the value opens a real keyboard for a large adjustment.
        offsetValue.setOnClickListener(v -> typeOffset());
        offsetValue.setContentDescription(getString(R.string.editor_offset_type));

        // Preset offsets; tapping one sets it.
        for (int minutes : PRESET_MINUTES) {
            // The chip's tag holds its minutes so syncPresetChips can compare it with the offset,
            // and the generated id lets the chip group track which chip is checked.
            Chip chip = (Chip) LayoutInflater.from(context).inflate(R.layout.item_preset_chip, presets, false);
            chip.setId(View.generateViewId());
            chip.setTag(minutes);
            chip.setText(AlarmText.duration(context, minutes));
            chip.setOnClickListener(v -> setOffset(minutes));
            presets.addView(chip);
        }

        LinearLayout daysRow = view.findViewById(R.id.repeat_days);
        String[] letters = AlarmText.dayLetters(context);
        // getWeekdays leaves index 0 unused and starts with Sunday at 1, hence the i + 1 below.
        String[] fullNames = new DateFormatSymbols(Locale.getDefault()).getWeekdays(); // index 1 = Sunday
        // Bit i of this mask marks weekday i as selected in the stored repeat type.
        int bits = AlarmText.dayBits(original.alarmRepeatType);
        for (int i = 0; i < 7; i++) {
            View cell = LayoutInflater.from(context).inflate(R.layout.item_day_toggle, daysRow, false);
            MaterialButton button = cell.findViewById(R.id.day_toggle);
            button.setText(letters[i]);
            button.setContentDescription(fullNames[i + 1]);
            // The checked state is set before the listener is added, so building the row does not
            // trigger previews.
            button.setChecked((bits & (1 << i)) != 0);
            button.addOnCheckedChangeListener((b, checked) -> updatePreview());
            dayButtons[i] = button;
            daysRow.addView(cell);
        }

        // Only offered when holy-day skipping is enabled.
        boolean skippable = HolyTime.skipEnabled(context);
        // The switch is still loaded from the original while hidden, so a hidden switch keeps the
        // stored choice.
        holyDaysSwitch.setVisibility(skippable ? View.VISIBLE : View.GONE);
        holyDaysSwitch.setChecked(original.ringOnHolyDays);
        holyDaysSwitch.setOnCheckedChangeListener((b, checked) -> updatePreview());

        bindShabbosAlarm(context);

        // A stored non-null value means the user chose Erev Yom Tov earlier, so it keeps that
        // value and stops following the days row.
        erevYomTovTouched = original.erevYomTov != null;
        erevYomTovSwitch.setChecked(original.ringsOnErevYomTov());
        erevYomTovSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (!updatingFields) {
                erevYomTovTouched = true;
            }
            updatePreview();
        });

        labelInput.setText(original.alarmName == null ? "" : original.alarmName);

        view.findViewById(R.id.sound_row).setOnClickListener(v -> openSoundPicker());
        soundPreview.setOnClickListener(v -> {
            if (previewing) {
                stopSoundPreview();
            } else {
                startSoundPreview();
            }
        });
        showSoundName();
        bindRingMode(context);

        // One refresh after every view and listener is wired fills in the preview, helper texts
        // and visibilities.
        updatePreview();
    }

    @Override
    public void onDestroyView() {
        // Stops a held-stepper repeat and any playing preview so no callback touches views after
        // they are destroyed.
        handler.removeCallbacks(repeatOffset);
        stopSoundPreview();
        super.onDestroyView();
    }

    // region preview

    private void setOffset(int minutes) {
        // Clamps into 1..779 before refreshing. For example, a typed 0 h 0 m becomes 1 minute.
        offsetMinutes = Math.max(1, Math.min(MAX_OFFSET, minutes));
        updatePreview();
    }

    private void stepOffset(int direction) {
        // Moves one minute in the given direction; setOffset stops it at 1 and 779.
        setOffset(offsetMinutes + direction);
    }

    private void bindStepper(@NonNull View button, int direction) {
        // A tap steps once, and a long press starts the repeating runnable at once via post. The
        // touch listener returns false so clicks and long clicks still reach their handlers, while
        // it removes the repeat on ACTION_UP or ACTION_CANCEL.
        button.setOnClickListener(v -> stepOffset(direction));
        button.setOnLongClickListener(v -> {
            repeatStep = direction;
            handler.post(repeatOffset);
            return true;
        });
        button.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(repeatOffset);
            }
            return false;
        });
    }

    private void typeOffset() {
        // Splits the offset into hours and minutes, so 95 shows as 1 and 35. OK caps hours at 12
        // and minutes at 59 before combining, so 2 h 75 m becomes 179 minutes.
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_offset, null);
        EditText hours = content.findViewById(R.id.offset_hours);
        EditText minutes = content.findViewById(R.id.offset_minutes);
        hours.setText(String.valueOf(offsetMinutes / 60));
        minutes.setText(String.valueOf(offsetMinutes % 60));
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.editor_offset_dialog_title)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        setOffset(Math.min(12, parse(hours)) * 60 + Math.min(59, parse(minutes))))
                .show();
        // Focus goes to the minutes field, the one most often adjusted.
        minutes.requestFocus();
    }

    private static int parse(@NonNull EditText input) {
        // Empty or unparseable text gives 0, so a cleared field means zero of that unit.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        try {
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isAt() {
        // At is a button in the same toggle group as Before and After, not a separate switch.
        return beforeAfter.getCheckedButtonId() == R.id.option_at;
    }

    private int dayBits() {
        int bits = 0;
        for (int i = 0; i < 7; i++) {
            // Null buttons are skipped, so this returns 0 before the days row has been built.
            if (dayButtons[i] != null && dayButtons[i].isChecked()) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    /**
     * Build the candidate alarm from the current inputs. Both the preview and
     * the save use this, so they cannot disagree.
     */
    @NonNull
    private AlarmData currentAlarm() {
        // At stores a zero offset. For example, 95 minutes Before becomes 1 hour and 35 minutes.
        int offsetTotal = isAt() ? 0 : offsetMinutes;
        int offsetHours = offsetTotal / 60;
        int offsetMins = offsetTotal % 60;
        // At is stored with direction BEFORE; only the zero offset tells it apart.
        AlarmBeforeAfter beforeAfterType =
                beforeAfter.getCheckedButtonId() == R.id.option_after ? AlarmBeforeAfter.AFTER : AlarmBeforeAfter.BEFORE;
        // The label is trimmed, so spaces alone save as an empty label.
        String label = labelInput.getText() == null ? "" : labelInput.getText().toString().trim();

        // AlarmNum, toggled and the previous time come from the original. The scheduler call below
        // computes the new ring time.
        AlarmData data = new AlarmData(
                original.AlarmNum,
                offsetHours,
                original.toggled,
                offsetMins,
                beforeAfterType,
                baseTime,
                original.alarmTimeMiliseconds,
                AlarmText.repeatTypeForDays(dayBits()),
                label,
                ringtoneUri);
        data.ringOnHolyDays = holyDaysSwitch.isChecked();
        // A hidden Shabbos switch counts as off.
        data.shabbosAlarm = shabbosSwitch.getVisibility() == View.VISIBLE && shabbosSwitch.isChecked();
        // The slider value is rounded to whole seconds, matching what showShabbosLength displays.
        data.shabbosSeconds = Math.round(shabbosLength.getValue());
        data.shabbosAgainMinutes = shabbosAgainMinutes();
        // A null ringMode stores null, so the alarm keeps following the app default.
        data.ringMode = ringMode == null ? null : ringMode.value;
        // Erev Yom Tov is stored only for Friday alarms where the user set it;
        // otherwise null keeps the default.
        boolean fridaySelected = (dayBits() & 0x20) != 0;
        // 0x20 is bit 5, the Friday bit with Sunday at bit 0. Erev Yom Tov stays null unless
        // Friday is selected and the user set it.
        data.erevYomTov = fridaySelected && erevYomTovTouched ? erevYomTovSwitch.isChecked() : null;

        // The returned alarm carries the computed ring time, and it carries skippedHolyMillis when
        // a holy-day time was passed over.
        return AlarmScheduler.calculateNextAlarmTime(requireContext(), data);
    }

    private void updatePreview() {
        // Listeners can fire before onViewCreated has stored the views, and this guard turns those
        // calls into no-ops.
        if (previewTime == null) {
            return;
        }
        Context context = requireContext();
        int bits = dayBits();

        repeatSummary.setText(
                bits == 0 ? getString(R.string.editor_repeat_hint) : AlarmText.repeat(context, AlarmText.repeatTypeForDays(bits)));

        // Erev Yom Tov is only offered when Friday is one of the days. Until the
        // user sets it, it is on only for a Friday-only alarm.
        boolean friday = (bits & 0x20) != 0;
        // For example, Friday alone (0x20) turns the untouched switch on, while Friday and
        // Saturday (0x60) turn it off.
        erevYomTovSwitch.setVisibility(friday ? View.VISIBLE : View.GONE);
        if (friday && !erevYomTovTouched && erevYomTovSwitch.isChecked() != (bits == 0x20)) {
            // Guards the programmatic change so the listener leaves erevYomTovTouched false.
            updatingFields = true;
            erevYomTovSwitch.setChecked(bits == 0x20);
            updatingFields = false;
        }

        // The Shabbos switch is offered when holy-day skipping is off, or when this alarm rings on
        // holy days anyway. While it is hidden, currentAlarm stores the Shabbos alarm as off.
        boolean hasAlarmOptions = !HolyTime.skipEnabled(context) || holyDaysSwitch.isChecked();
        shabbosSwitch.setVisibility(hasAlarmOptions ? View.VISIBLE : View.GONE);
        shabbosOptions.setVisibility(hasAlarmOptions && shabbosSwitch.isChecked() ? View.VISIBLE : View.GONE);

        // Hides the offset controls for At, because the offset is then ignored.
        offsetGroup.setVisibility(isAt() ? View.GONE : View.VISIBLE);

        offsetValue.setText(AlarmText.duration(context, offsetMinutes));
        // Keeps the preset chips in step with offsets set by the steppers or the typed dialog.
        syncPresetChips(offsetMinutes);

        // Show today's time of the chosen zman.
        zmanLayout.setHelperText(getString(R.string.editor_zman_today, AlarmText.timeWithAmPm(context, zmanToday())));

        // The same candidate that save() would store; a time of Long.MAX_VALUE means the scheduler
        // found no upcoming ring.
        AlarmData candidate = currentAlarm();
        boolean never = candidate.alarmTimeMiliseconds == Long.MAX_VALUE;
        saveButton.setEnabled(!never);
        // Hidden by default and shown again below only when the scheduler reports a skipped
        // holy-day time.
        previewNote.setVisibility(View.GONE);

        if (never) {
            previewTime.setText("--:--");
            previewAmPm.setText("");
            previewWhen.setText(getString(R.string.editor_never_holy));
            return;
        }

        long now = System.currentTimeMillis();
        // Say which holy-day time was skipped.
        if (candidate.skippedHolyMillis != 0) {
            // Shows the day and the time of the skipped occurrence, both relative to the same now.
            previewNote.setText(getString(R.string.editor_skips_holy,
                    AlarmText.day(context, candidate.skippedHolyMillis, now) + " "
                            + AlarmText.timeWithAmPm(context, candidate.skippedHolyMillis)));
            previewNote.setVisibility(View.VISIBLE);
        }

        previewTime.setText(AlarmText.time(context, candidate.alarmTimeMiliseconds));
        previewAmPm.setText(AlarmText.amPm(context, candidate.alarmTimeMiliseconds));
        String day = AlarmText.day(context, candidate.alarmTimeMiliseconds, now);
        // "Today" and "tomorrow" are lower-cased inside the sentence.
        if (day.equals(getString(R.string.day_today)) || day.equals(getString(R.string.day_tomorrow))) {
            // The day text is compared with the localized Today and Tomorrow strings, so only
            // those two get lower-cased.
            day = day.toLowerCase(Locale.getDefault());
        }
        previewWhen.setText(getString(R.string.editor_rings, day,
                AlarmText.countdown(context, candidate.alarmTimeMiliseconds, now)));
    }

    private void bindShabbosAlarm(@NonNull Context context) {
        // Loads the stored switch state; its listener is attached at the end so this does not
        // trigger the first-time dialog.
        shabbosSwitch.setChecked(original.shabbosAlarm);

        // Snap the stored length to whole 15-second steps.
        shabbosLength.setValue(original.shabbosRingSeconds() / 15 * 15f);
        // Integer division runs before the float multiply, so a stored 100 seconds becomes 90.
        showShabbosLength();
        shabbosLength.addOnChangeListener((slider, value, fromUser) -> showShabbosLength());

        for (int minutes : SHABBOS_AGAIN_MINUTES) {
            // Each chip's tag holds its minutes for shabbosAgainMinutes. Only the choice closest
            // to the stored value starts checked.
            Chip chip = (Chip) LayoutInflater.from(context).inflate(R.layout.item_preset_chip, shabbosAgain, false);
            chip.setId(View.generateViewId());
            chip.setTag(minutes);
            chip.setText(minutes == 0 ? getString(R.string.editor_shabbos_again_off)
                    : AlarmText.duration(context, minutes));
            chip.setContentDescription(minutes == 0 ? getString(R.string.editor_shabbos_again_off)
                    : getString(R.string.editor_shabbos_again_after, AlarmText.duration(context, minutes)));
            chip.setChecked(minutes == nearestAgainChoice(original.shabbosAgainMinutes));
            shabbosAgain.addView(chip);
        }

        shabbosSwitch.setOnCheckedChangeListener((b, checked) -> {
            // Explain the Shabbos alarm the first time it is switched on.
            if (checked && !MyPreferenceManager.loadBoolean(context, PREF_SHABBOS_NOTE_SEEN, false)) {
                // The flag is saved before the dialog opens, so later toggles never show it again.
                MyPreferenceManager.save(context, PREF_SHABBOS_NOTE_SEEN, true);
                new MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.shabbos_alarm_note_title)
                        .setMessage(R.string.shabbos_alarm_note_body)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            updatePreview();
        });
    }

    /**
     * Strict less-than keeps the earlier choice on a tie. A stored 7 gives 5, a stored 4 gives 3,
     * and 100 gives 10.
     */
    private static int nearestAgainChoice(int minutes) {
        int best = 0;
        for (int choice : SHABBOS_AGAIN_MINUTES) {
            if (Math.abs(choice - minutes) < Math.abs(best - minutes)) {
                best = choice;
            }
        }
        return best;
    }

    /**
     * With no checked chip, or a tag that is not an Integer, this returns 0, which means the
     * repeat is off.
     */
    private int shabbosAgainMinutes() {
        View checked = shabbosAgain.findViewById(shabbosAgain.getCheckedChipId());
        return checked == null || !(checked.getTag() instanceof Integer) ? 0 : (int) checked.getTag();
    }

    /**
     * The label and the summary use the same rounded length, so they always match the saved value.
     */
    private void showShabbosLength() {
        int seconds = Math.round(shabbosLength.getValue());
        String length = AlarmText.seconds(requireContext(), seconds);
        shabbosLengthLabel.setText(getString(R.string.editor_shabbos_length, length));
        shabbosSummary.setText(getString(R.string.editor_shabbos_summary, length));
    }

    /**
     * Position 0 is a Default entry that names the mode the app default resolves to, and position
     * ordinal + 1 is each RingMode. Picking position 0 sets ringMode to null.
     */
    private void bindRingMode(@NonNull Context context) {
        RingMode[] modes = RingMode.values();
        String[] names = new String[modes.length + 1];
        names[0] = getString(R.string.ring_mode_default,
                ringModeName(RingMode.resolve(null, RingMode.defaultValue(context))));
        for (int i = 0; i < modes.length; i++) {
            names[i + 1] = ringModeName(modes[i]);
        }
        ringModeInput.setSimpleItems(names);
        ringModeInput.setText(names[ringMode == null ? 0 : ringMode.ordinal() + 1], false);
        ringModeInput.setOnItemClickListener((parent, v, position, id) -> {
            ringMode = position == 0 ? null : modes[position - 1];
            showRingModeHelp();
        });
        showRingModeHelp();
    }

    @NonNull
    private String ringModeName(@NonNull RingMode mode) {
        switch (mode) {
            case VIBRATE:
                return getString(R.string.ring_mode_vibrate);
            case VIBRATE_FIRST:
                return getString(R.string.ring_mode_vibrate_first);
            default:
                return getString(R.string.ring_mode_sound);
        }
    }

    private void showRingModeHelp() {
        Context context = requireContext();
        // Resolves the mode that would actually apply, the chosen one or the app default. Helper
        // text appears only for the vibrate modes, and null clears it.
        RingMode effective = RingMode.resolve(ringMode == null ? null : ringMode.value, RingMode.defaultValue(context));
        String message = null;
        if (effective == RingMode.VIBRATE) {
            message = getString(R.string.editor_ring_mode_vibrate_help);
        } else if (effective == RingMode.VIBRATE_FIRST) {
            message = getString(R.string.editor_ring_mode_vibrate_first_help,
                    AlarmText.seconds(context, (int) (RingMode.vibrateFirstMillis(context) / 1000)));
        }
        ringModeLayout.setHelperText(message);
    }

    private void syncPresetChips(int minutes) {
        // Checks only the chip whose tag equals the offset and touches only chips whose state
        // differs, so an unmatched offset leaves all chips unchecked.
        for (int i = 0; i < presets.getChildCount(); i++) {
            Chip chip = (Chip) presets.getChildAt(i);
            boolean match = chip.getTag() instanceof Integer && (int) chip.getTag() == minutes;
            if (chip.isChecked() != match) {
                chip.setChecked(match);
            }
        }
    }

    private long zmanToday() {
        // Reads the current device location and the current calendar on every preview refresh, so
        // the helper text always shows today's time for the chosen zman.
        Location location = DeviceLocation.getCurrentLocation(requireContext());
        TimeCalculator calc = new TimeCalculator(location, MyCalendar.getInstance());
        return calc.getZman(baseTime).getTimeInMillis();
    }

    // endregion

    // region save

    private void save() {
        // Builds the alarm the same way the preview does, so what is stored matches the time the
        // user just saw.
        AlarmData alarm = currentAlarm();
        Context context = requireContext();
        // The toast uses the alarm that AlarmStore returns rather than the candidate.
        AlarmData saved = AlarmStore.save(context, alarm);

        long now = System.currentTimeMillis();
        Toast.makeText(context,
                getString(R.string.alarm_set_toast,
                        AlarmText.day(context, saved.alarmTimeMiliseconds, now) + " "
                                + AlarmText.timeWithAmPm(context, saved.alarmTimeMiliseconds),
                        AlarmText.countdown(context, saved.alarmTimeMiliseconds, now)),
                Toast.LENGTH_SHORT).show();

        // MainActivity is told about the new alarm only when it hosts the sheet; another host gets
        // no callback.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onAlarmOn();
        }
        dismiss();
    }

    // endregion

    // region sound

    private void openSoundPicker() {
        // Offers the default entry but no silent option. The current sound is preselected unless
        // it is empty or "None".
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.editor_sound_pick))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (!TextUtils.isEmpty(ringtoneUri) && !"None".equals(ringtoneUri)) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
        }
        pickSound.launch(intent);
    }

    private void showSoundName() {
        String name = null;
        // An unreadable URI, or one that throws while its title is looked up, falls back to the
        // default name.
        if (!TextUtils.isEmpty(ringtoneUri) && !"None".equals(ringtoneUri)) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(requireContext(), Uri.parse(ringtoneUri));
                name = ringtone == null ? null : ringtone.getTitle(requireContext());
            } catch (RuntimeException ignored) {
                name = null; // show the default name below instead of a broken one
            }
        }
        // Fall back to the default name when there is no title or only a number.
        if (name == null || name.matches("\\d+")) {
            name = getString(R.string.editor_sound_default);
        }
        soundName.setText(name);
    }

    private void startSoundPreview() {
        // With no chosen sound, the preview plays the default alarm sound.
        Uri uri = TextUtils.isEmpty(ringtoneUri) || "None".equals(ringtoneUri)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                : Uri.parse(ringtoneUri);
        // If no ringtone can be created, nothing plays and previewing stays false.
        previewRingtone = RingtoneManager.getRingtone(requireContext().getApplicationContext(), uri);
        if (previewRingtone == null) {
            return;
        }
        // The alarm usage makes the preview play the way an alarm would, on the alarm stream.
        previewRingtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        previewRingtone.play();
        previewing = true;
        soundPreview.setIconResource(R.drawable.ic_stop);
        soundPreview.setContentDescription(getString(R.string.editor_sound_stop));
        // Schedules the auto-stop; a manual stop removes this callback first.
        handler.postDelayed(stopPreview, SOUND_PREVIEW_MILLIS);
    }

    private void stopSoundPreview() {
        // The pending auto-stop is removed even when nothing is playing. The rest runs only while
        // a preview is active, and the null check covers a button that was never wired.
        handler.removeCallbacks(stopPreview);
        if (!previewing) {
            return;
        }
        previewing = false;
        if (previewRingtone != null) {
            previewRingtone.stop();
            previewRingtone = null;
        }
        if (soundPreview != null) {
            soundPreview.setIconResource(R.drawable.ic_play);
            soundPreview.setContentDescription(getString(R.string.editor_sound_preview));
        }
    }

    // endregion
}
