/*
 * Binds AlarmData rows into card views for a RecyclerView and reports opens, switch flips and
 * accessibility deletes through Listener. Items are identified by AlarmNum, both as stable ids and
 * in DIFF, so submitList keeps each row in place and rebinds only rows whose compared fields
 * differ. Each event handler in Holder looks up its position when the event fires and ignores
 * NO_POSITION, which drops events on rows that are being removed. bind sets every text, colour and
 * description each time, because holders are recycled between alarms.
 */
package com.pelvemex.sunsettimer.ui.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.pelvemex.sunsettimer.AlarmData;
import com.pelvemex.sunsettimer.AlarmText;
import com.pelvemex.sunsettimer.LargeText;
import com.pelvemex.sunsettimer.R;

import java.util.Objects;

/**
 * The alarms list. Built as a {@link ListAdapter} so row changes are diffed
 * and only the rows that changed are rebound.
 */
class AlarmAdapter extends ListAdapter<AlarmData, AlarmAdapter.Holder> {

    /**
     * Each callback receives the alarm at the row's current position, looked up when the event
     * fires.
     */
    interface Listener {
        void onOpen(AlarmData alarm);
        void onToggle(AlarmData alarm, boolean on);
        void onDelete(AlarmData alarm);
    }

    private final Listener listener;

    AlarmAdapter(Listener listener) {
        super(DIFF);
        this.listener = listener;
        // Stable ids need AlarmNum to be unique within a submitted list.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).AlarmNum;
    }

    /** The alarm shown at the given adapter position. */
    AlarmData itemAt(int position) {
        return getItem(position);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(getItem(position));
    }

    class Holder extends RecyclerView.ViewHolder {

        final TextView time, amPm, rule, days, when;
        final MaterialSwitch toggle;

        /**
         * Guards the switch while it's being re-bound, so programmatic state
         * sync can't read as the user flipping it.
         */
        private boolean binding;

        /**
         * Listeners are attached once per holder, not on each bind; they read the position at
         * event time, so they stay correct after the holder is rebound.
         */
        Holder(@NonNull View v) {
            super(v);
            time = v.findViewById(R.id.alarm_time);
            amPm = v.findViewById(R.id.alarm_am_pm);
            rule = v.findViewById(R.id.alarm_rule);
            days = v.findViewById(R.id.alarm_days);
            when = v.findViewById(R.id.alarm_when);
            toggle = v.findViewById(R.id.alarm_switch);

            // With large text the "when" line no longer fits beside the day
            // strip; drop it under the strip instead.
            if (LargeText.isLarge(v.getContext())) putWhenUnderDays();

            v.setOnClickListener(view -> {
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onOpen(getItem(pos));
            });

            toggle.setOnCheckedChangeListener((button, checked) -> {
                int pos = getBindingAdapterPosition();
                // bind calls setChecked, which fires this listener; the binding flag keeps that
                // call from reaching onToggle.
                if (binding || pos == RecyclerView.NO_POSITION) return;
                listener.onToggle(getItem(pos), checked);
            });

            // TalkBack users can't reach a swipe, so expose delete as an action.
            ViewCompat.addAccessibilityAction(v,
                    v.getContext().getString(R.string.action_delete),
                    (view, args) -> {
                        int pos = getBindingAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return false;
                        listener.onDelete(getItem(pos));
                        return true;
                    });
        }

        /**
         * The old baseline and startToEnd constraints are cleared before new ones are set, because
         * conflicting constraints would otherwise stay in force. setLayoutParams then applies the
         * change.
         */
        private void putWhenUnderDays() {
            ConstraintLayout.LayoutParams lp =
                    (ConstraintLayout.LayoutParams) when.getLayoutParams();
            lp.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            // anchored below the day strip
            lp.topToBottom = R.id.alarm_days;
            lp.setMarginStart(0);
            when.setLayoutParams(lp);
            when.setGravity(android.view.Gravity.START);
        }

        void bind(AlarmData a) {
            Context ctx = itemView.getContext();
            long now = System.currentTimeMillis();
            boolean on = a.toggled;

            // A holy-only alarm (time Long.MAX_VALUE) shows no clock time at all.
            boolean holyOnly = (a.alarmTimeMiliseconds == Long.MAX_VALUE);
            // amPm is hidden whenever its text is empty, and that includes every holy-only alarm.
            time.setText(holyOnly ? "--:--" : AlarmText.time(ctx, a.alarmTimeMiliseconds));
            String ampm = holyOnly ? "" : AlarmText.amPm(ctx, a.alarmTimeMiliseconds);
            amPm.setText(ampm);
            amPm.setVisibility(ampm.isEmpty() ? View.GONE : View.VISIBLE);

            // Off rows recede to the neutral tones.
            int onSurface = MaterialColors.getColor(itemView, com.google.android.material.R.attr.colorOnSurface);
            int onVariant = MaterialColors.getColor(itemView,
                    com.google.android.material.R.attr.colorOnSurfaceVariant);
            int primary = MaterialColors.getColor(itemView, androidx.appcompat.R.attr.colorPrimary);

            // "Name · rule" for a named alarm, the bare rule otherwise.
            boolean named = a.alarmName != null && !a.alarmName.trim().isEmpty();
            String ruleText = AlarmText.rule(ctx, a);
            SpannableStringBuilder ruleLabel = new SpannableStringBuilder();
            if (named) {
                ruleLabel.append(a.alarmName.trim(), new StyleSpan(Typeface.BOLD),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        .append(" · ");
            }
            ruleLabel.append(ruleText);
            rule.setText(ruleLabel);

            // When the alarm is off, lit days use onVariant like the rest of the row, and dayStrip
            // fades the unlit days further.
            days.setText(dayStrip(ctx, a.alarmRepeatType,
                    on ? primary : onVariant, onVariant, on));
            // TalkBack reads the spelled-out repeat text instead of the letter strip.
            days.setContentDescription(AlarmText.repeat(ctx, a.alarmRepeatType));

            // What this alarm will do now, including when it won't fire at all.
            String nextLine;
            // The checks run in order: off wins over holy-only, and holy-only wins over the
            // next-fire day. A nonzero skippedHolyMillis appends the skip note only in that last
            // case.
            if (!on) {
                nextLine = ctx.getString(R.string.alarm_off);
            } else if (holyOnly) {
                nextLine = ctx.getString(R.string.alarm_never_holy);
            } else {
                nextLine = AlarmText.day(ctx, a.alarmTimeMiliseconds, now);
                if (a.skippedHolyMillis != 0L)
                    nextLine += " · " + ctx.getString(R.string.alarm_skips_holy);
            }
            when.setText(nextLine);

            // Disabling greys the text and drops the card to a lower surface;
            // it stays fully legible.
            time.setTextColor(on ? onSurface : onVariant);
            amPm.setTextColor(on ? onSurface : onVariant);
            rule.setTextColor(on ? onSurface : onVariant);
            when.setTextColor(on ? primary : onVariant);
            ((MaterialCardView) itemView)
                    .setCardBackgroundColor(MaterialColors.getColor(itemView,
                            on
                                    ? com.google.android.material.R.attr.colorSurfaceContainerHigh
                                    : com.google.android.material.R.attr.colorSurfaceContainerLow));

            // The flag is raised only around setChecked, so taps made after bind reach the
            // listener.
            binding = true;
            toggle.setChecked(on);
            binding = false;

            // Name the switch after its alarm so TalkBack can tell them apart.
            String subject = named ? a.alarmName.trim()
                    : (holyOnly ? ruleText : AlarmText.timeWithAmPm(ctx, a.alarmTimeMiliseconds));
            // The switch description uses the trimmed name if there is one; otherwise it uses the
            // rule text for holy-only alarms and the time with AM/PM for the rest.
            toggle.setContentDescription(ctx.getString(R.string.alarm_switch_cd, subject));

            // The whole card opens the editor; label the click action for TalkBack.
            ViewCompat.replaceAccessibilityAction(itemView,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    ctx.getString(R.string.editor_edit_title), null);
        }
    }

    /**
     * One letter per weekday: bold in the lit colour for the days the alarm
     * repeats on, the unlit colour for the others (faded further when the
     * alarm is off).
     */
    private static CharSequence dayStrip(Context ctx, int repeatType,
                                         int lit, int unlit, boolean on) {
        // When no weekday bits are set, the strip is the repeat_once text instead of letters.
        int days = AlarmText.dayBits(repeatType);
        if (days == 0) return ctx.getString(R.string.repeat_once);

        String[] letters = AlarmText.dayLetters(ctx);
        // When the alarm is off, the unlit days keep their RGB and take alpha 0x66 (102 of 255,
        // about 40%). For example, 0xFF49454F becomes 0x6649454F.
        int dimmed = on ? unlit : (0x66000000 | (unlit & 0xFFFFFF));
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Bit i selects letters[i], so dayLetters must return at least seven entries. With days =
        // 0b0000101, letters 0 and 2 are lit and bold, and two spaces separate the letters.
        for (int i = 0; i < 7; i++) {
            if (i > 0) out.append("  ");
            int start = out.length();
            out.append(letters[i]);
            boolean active = (days & (1 << i)) != 0;
            out.setSpan(new ForegroundColorSpan(active ? lit : dimmed),
                    start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (active)
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /**
     * Rows are matched by AlarmNum, and a matched row is rebound only if one of these fields
     * differs. A field added to bind's output has to be added here as well, or edits to it won't
     * appear until the holder is rebound for some other reason.
     */
    private static final DiffUtil.ItemCallback<AlarmData> DIFF =
            new DiffUtil.ItemCallback<AlarmData>() {
                @Override
                public boolean areItemsTheSame(@NonNull AlarmData a, @NonNull AlarmData b) {
                    return a.AlarmNum == b.AlarmNum;
                }

                @Override
                public boolean areContentsTheSame(@NonNull AlarmData a, @NonNull AlarmData b) {
                    return a.alarmTimeMiliseconds == b.alarmTimeMiliseconds
                            && a.toggled == b.toggled
                            && a.skippedHolyMillis == b.skippedHolyMillis
                            && a.alarmRepeatType == b.alarmRepeatType
                            && a.getOffsetMinutes() == b.getOffsetMinutes()
                            && Objects.equals(a.baseTime, b.baseTime)
                            && Objects.equals(a.alarmName, b.alarmName);
                }
            };
}
