package com.pelvemex.sunsettimer.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.pelvemex.sunsettimer.AlarmData;
import com.pelvemex.sunsettimer.AlarmEditor;
import com.pelvemex.sunsettimer.AlarmStore;
import com.pelvemex.sunsettimer.AlarmText;
import com.pelvemex.sunsettimer.DayZmanim;
import com.pelvemex.sunsettimer.DeviceLocation;
import com.pelvemex.sunsettimer.HebDateTime;
import com.pelvemex.sunsettimer.LearningCard;
import com.pelvemex.sunsettimer.LocationPicker;
import com.pelvemex.sunsettimer.MeatCard;
import com.pelvemex.sunsettimer.MeatTimer;
import com.pelvemex.sunsettimer.MoonCard;
import com.pelvemex.sunsettimer.R;
import com.pelvemex.sunsettimer.Season;
import com.pelvemex.sunsettimer.SeasonalArt;
import com.pelvemex.sunsettimer.SeasonalTouch;
import com.pelvemex.sunsettimer.TefillahCard;
import com.pelvemex.sunsettimer.TravelCheck;
import com.pelvemex.sunsettimer.Wording;
import com.pelvemex.sunsettimer.ZmanRows;

import java.util.Calendar;
import java.util.List;

/**
 * The Today tab: today's date, Hebrew date and season, the location that
 * drives everything, the next alarm with a live countdown, the coming-up
 * zmanim with a progress bar from the current one to the next, the tefillah,
 * moon and meat cards, and the learning tiles.
 */
public class OverviewFragment extends Fragment {

    /** How often the countdown and coming-up list refresh themselves. */
    private static final long REFRESH_MILLIS = 30_000;

    /** Zmanim shown in the coming-up card at most. */
    private static final int COMING_UP_COUNT = 5;

    /**
     * Ticks run on the main thread because render() touches views. onResume starts the chain and
     * onPause removes it, so at most one chain is pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            render();
            // Reposting after render() keeps the tick going. Without the removeCallbacks in
            // onPause it would keep rendering while the tab is hidden.
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    /** The grant prompt behind the location chip and the location warning. */
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The permission result can arrive after the fragment has left its host.
                        // Without a context there is nothing to refresh.
                        if (getContext() == null) {
                            return;
                        }
                        // Whatever was granted, compute zmanim with it now.
                        DeviceLocation.refresh(requireContext(), true);
                        render();
                    });

    /** Refreshes the view when the location changes. */
    private final BroadcastReceiver locationChanged = new BroadcastReceiver() {
        // This is only registered between onViewCreated and onDestroyView. The action string must
        // match the one the location broadcast is sent with.
        @Override public void onReceive(Context context, Intent intent) {
            render();
        }
    };

    private TextView date;
    private TextView hebrew;
    private TextView holiday;
    private Chip season;
    private SeasonalArt seasonal;
    private Chip locationChip;
    private TextView locationWarning;
    private View nextAlarmCard;
    private View nextAlarmContent;
    private View noAlarmContent;
    private TextView nextAlarmTime;
    private TextView nextAlarmAmPm;
    private TextView nextAlarmRule;
    private TextView nextAlarmWhen;
    private TextView nextAlarmCountdown;
    private LinearLayout comingUp;
    private View tefillahCard;
    private View moonCard;
    private View meatCard;
    private View learning;
    /** The alarm the next-alarm card currently represents — null when empty. */
    private AlarmData shownAlarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_today, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        date = view.findViewById(R.id.today_date);
        hebrew = view.findViewById(R.id.today_hebrew);
        holiday = view.findViewById(R.id.today_holiday);
        Wording.onLongPress(holiday, "Today date line");
        season = view.findViewById(R.id.today_season);
        seasonal = view.findViewById(R.id.today_seasonal);
        locationChip = view.findViewById(R.id.location_chip);
        locationWarning = view.findViewById(R.id.location_warning);
        nextAlarmCard = view.findViewById(R.id.next_alarm_card);
        nextAlarmContent = view.findViewById(R.id.next_alarm_content);
        noAlarmContent = view.findViewById(R.id.no_alarm_content);
        nextAlarmTime = view.findViewById(R.id.next_alarm_time);
        nextAlarmAmPm = view.findViewById(R.id.next_alarm_am_pm);
        nextAlarmRule = view.findViewById(R.id.next_alarm_rule);
        nextAlarmWhen = view.findViewById(R.id.next_alarm_when);
        nextAlarmCountdown = view.findViewById(R.id.next_alarm_countdown);
        comingUp = view.findViewById(R.id.coming_up_rows);
        tefillahCard = view.findViewById(R.id.tefillah_card);
        moonCard = view.findViewById(R.id.moon_card);
        meatCard = view.findViewById(R.id.meat_card);
        MeatCard.setUp(meatCard, this::render);
        learning = view.findViewById(R.id.learning);

        locationChip.setOnClickListener(
                v -> LocationPicker.show(requireContext(), locationPermission));
        locationWarning.setOnClickListener(
                v -> LocationPicker.update(requireContext(), locationPermission));

        // The card opens the shown alarm; the add button opens a new one.
        nextAlarmCard.setOnClickListener(
                v -> AlarmEditor.open(requireActivity(), shownAlarm));
        view.findViewById(R.id.add_alarm_button).setOnClickListener(
                v -> AlarmEditor.open(requireActivity(), null));

        // "See all" switches to the tab with the full table.
        view.findViewById(R.id.all_zmanim).setOnClickListener(v -> {
            BottomNavigationView nav =
                    requireActivity().findViewById(R.id.nav_view);
            nav.setSelectedItemId(R.id.navigation_home);
        });

        // Any alarm change anywhere in the app refreshes this card.
        AlarmStore.changes().observe(getViewLifecycleOwner(), tick -> render());
        // Meat timer changes refresh the meat card.
        MeatTimer.changes().observe(getViewLifecycleOwner(), tick -> render());

        // Not exported, so only broadcasts from inside this app reach it. This registration must
        // stay paired with the unregister in onDestroyView, on the same context, or the receiver
        // leaks or the unregister throws.
        ContextCompat.registerReceiver(requireContext(), locationChanged,
                new IntentFilter("LOCATION_CHANGED_UPDATE_ZMANIM"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting rather than calling directly lets the ticker's own repost start the 30-second
        // cycle.
        handler.post(ticker);   // renders now, then on every tick
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // This mirrors the registration in onViewCreated. Keep both on the view lifecycle.
        requireContext().unregisterReceiver(locationChanged);
        super.onDestroyView();
    }

    /** Paints every card from scratch. Called on a 30-second tick and on change. */
    private void render() {
        // render() can be reached from a permission result, a broadcast or an observer before the
        // views are found or after detach. Both guards prevent a crash there.
        if (getContext() == null || date == null) {
            return;
        }
        Context context = requireContext();
        long now = System.currentTimeMillis();
        DayZmanim today = DayZmanim.today(context);

        date.setText(today.formatDay());
        // After sunset the Hebrew date shown belongs to the evening, so it gets the "from sunset"
        // wording.
        hebrew.setText(today.afterSunset
                ? getString(R.string.zmanim_from_sunset, today.hebrewDate)
                : today.hebrewDate);
        holiday.setVisibility(today.holiday == null ? View.GONE : View.VISIBLE);
        holiday.setText(today.holiday);

        // Now and sunset are passed so the Hebrew date, and with it the season and seasonal art,
        // can depend on whether sunset has passed.
        HebDateTime hebDate = HebDateTime.forCivilDate(
                today.day, today.isToday, now, today.sunsetMillis);
        Season current = Season.of(hebDate);
        season.setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current != null) {
            season.setText(current.name);
        }

        seasonal.show(SeasonalTouch.shown(context, hebDate));

        // The chip always shows the place the zmanim are computed for.
        String place = TravelCheck.placeLabel(context);
        locationChip.setText(place);
        locationChip.setContentDescription(
                getString(R.string.location_chip_cd, place));
        String warning = TravelCheck.warning(context);
        locationWarning.setVisibility(warning == null ? View.GONE : View.VISIBLE);
        locationWarning.setText(warning);

        // This must run before any click, since it sets shownAlarm, which the card's click
        // listener opens.
        renderNextAlarm(context, now);
        renderZmanim(context, today, now);

        TefillahCard.bind(tefillahCard, today, now);
        MoonCard.bind(moonCard, today, now);
        MeatCard.bind(meatCard, now);

        // Learning tiles are hidden on days they have nothing to show.
        learning.findViewById(R.id.parsha_tile)
                .setVisibility(today.showParsha ? View.VISIBLE : View.GONE);
        learning.findViewById(R.id.daf_tile)
                .setVisibility(today.showDaf ? View.VISIBLE : View.GONE);
        ((TextView) learning.findViewById(R.id.parsha_text)).setText(today.parsha);
        ((TextView) learning.findViewById(R.id.daf_text)).setText(today.dafYomi);
        LearningCard.bind(learning, today.day);
    }

    /** The next alarm card: time, rule, when, and the countdown. */
    private void renderNextAlarm(Context context, long now) {
        AlarmData next = AlarmStore.next(context);
        // Kept in step with what the card shows, so a tap opens exactly this alarm. It is null
        // when no alarm exists.
        shownAlarm = next;
        nextAlarmContent.setVisibility(next == null ? View.GONE : View.VISIBLE);
        noAlarmContent.setVisibility(next == null ? View.VISIBLE : View.GONE);
        // With no alarm the card is not tappable, so it never opens the editor with null. The add
        // button covers new alarms.
        nextAlarmCard.setClickable(next != null);
        nextAlarmCountdown.setVisibility(next == null ? View.GONE : View.VISIBLE);
        if (next == null) {
            return;
        }
        nextAlarmTime.setText(AlarmText.time(context, next.alarmTimeMiliseconds));
        nextAlarmAmPm.setText(AlarmText.amPm(context, next.alarmTimeMiliseconds));
        String rule = AlarmText.rule(context, next);
        // A name of only spaces counts as no name. A real name is shown trimmed before the rule.
        boolean named = next.alarmName != null && !next.alarmName.trim().isEmpty();
        nextAlarmRule.setText(named
                ? getString(R.string.today_rule_with_label, next.alarmName.trim(), rule)
                : rule);
        nextAlarmWhen.setText(AlarmText.day(context, next.alarmTimeMiliseconds, now));
        nextAlarmCountdown.setText(
                AlarmText.countdown(context, next.alarmTimeMiliseconds, now));
    }

    /**
     * The coming-up card: the next {@value #COMING_UP_COUNT} zmanim after now,
     * with a progress bar from the current one to the next on the first row.
     */
    private void renderZmanim(Context context, DayZmanim today, long now) {
        List<DayZmanim.Zman> upcoming = today.upcoming(context, now, COMING_UP_COUNT);
        // This caps the rows at COMING_UP_COUNT even if more come back.
        if (upcoming.size() > COMING_UP_COUNT) {
            upcoming = upcoming.subList(0, COMING_UP_COUNT);
        }
        // The first upcoming zman is the progress bar's target. With none, there is no bar to
        // draw.
        DayZmanim.Zman next = upcoming.isEmpty() ? null : upcoming.get(0);
        ZmanRows.bind(comingUp, today, upcoming, next, false, now,
                DayZmanim.showSeconds(context, true));
        if (next == null) {
            return;
        }
        // Progress from the last passed zman to the next one — today's if one
        // has passed, yesterday's otherwise.
        DayZmanim.Zman previous = today.lastBefore(now);
        if (previous == null) {
            // Cloned so today.day is not changed. Calendar.add rolls over month and year, e.g. 1
            // March goes back to the last day of February.
            java.util.Calendar yesterday = (java.util.Calendar) today.day.clone();
            yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
            previous = DayZmanim.forDay(context, today.location, yesterday, now)
                    .lastBefore(now);
        }
        // The span must be positive. This skips a zero divisor and a backwards bar.
        if (previous == null || next.millis <= previous.millis) {
            return;
        }
        // The first row is the one bound for `next`, so its bar shows the progress toward it.
        LinearProgressIndicator bar = comingUp.getChildAt(0)
                .findViewById(R.id.zman_progress);
        bar.setVisibility(View.VISIBLE);
        long elapsed = now - previous.millis;
        long span = next.millis - previous.millis;
        // Progress out of 1000, computed in long before narrowing. Example: previous 12:00, next
        // 13:00, now 12:15 gives 1000 × 900 000 / 3 600 000 = 250.
        int tenths = (int) (1000 * elapsed / span);
        bar.setProgressCompat(tenths, false);
    }
}
