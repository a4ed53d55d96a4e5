/*
 * Shows the zmanim for one day at the current device location, and every view is rebuilt from a
 * DayZmanim model in render(). The field day is the only browsing state: null means today,
 * otherwise it holds a chosen calendar day. shiftDay, pickDate and the today chip change day, then
 * animateChange slides the column out, calls render and slides it back in. render also runs when
 * the view is created, after a location permission result, on the LOCATION_CHANGED_UPDATE_ZMANIM
 * broadcast, and every REFRESH_MILLIS while the fragment is resumed.
 */
package com.pelvemex.sunsettimer.ui.home;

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
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.pelvemex.sunsettimer.DayZmanim;
import com.pelvemex.sunsettimer.DeviceLocation;
import com.pelvemex.sunsettimer.LearningCard;
import com.pelvemex.sunsettimer.Location;
import com.pelvemex.sunsettimer.LocationPicker;
import com.pelvemex.sunsettimer.MyCalendar;
import com.pelvemex.sunsettimer.OnSwipeTouchListener;
import com.pelvemex.sunsettimer.R;
import com.pelvemex.sunsettimer.Wording;
import com.pelvemex.sunsettimer.ZmanRows;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The halachic-times screen: a column of every zman for the displayed day,
 * built by {@link DayZmanim}. The same screen browses any day ({@code < date >}
 * paging) and any location.
 */
public class TimesFragment extends Fragment {

    /** Re-render this often so NOW / PASSED states track the clock. */
    private static final long REFRESH_MILLIS = 30_000;

    /**
     * These views are looked up in onViewCreated; render returns early while rows is still null,
     * so a call that arrives before the view exists does nothing.
     */
    private View content;
    private TextView dateTitle, hebrewDate, holidayLine, locationDetails;
    private Chip locationChip, todayChip;
    private LinearLayout rows;
    private View learning;

    /** null = today; otherwise a browsed local calendar day. */
    private Calendar day;

    /**
     * Bound to the main looper, so ticker always runs render on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            render();
            // The ticker re-posts itself to form a loop. onResume starts the loop with an
            // immediate render, and onPause's removeCallbacks breaks it.
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    /**
     * registerForActivityResult has to be called while the fragment is being initialized, so it is
     * a field initializer. The callback refreshes the location and redraws whatever the user
     * granted, and it skips that work if the fragment is no longer attached.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (getContext() != null) {
                    DeviceLocation.refresh(requireContext(), true);
                    render();
                }
            });

    /** The location changed — redraw. */
    private final BroadcastReceiver locationChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            render();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_halachic_times, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        content = view.findViewById(R.id.zmanim_content);
        dateTitle = view.findViewById(R.id.date_title);
        hebrewDate = view.findViewById(R.id.hebrew_date);
        holidayLine = view.findViewById(R.id.holiday_line);
        Wording.onLongPress(holidayLine, "Zmanim date line");
        locationChip = view.findViewById(R.id.location_chip);
        todayChip = view.findViewById(R.id.today_chip);
        rows = view.findViewById(R.id.zman_rows);
        learning = view.findViewById(R.id.learning);
        locationDetails = view.findViewById(R.id.location_details);

        view.findViewById(R.id.prev_day).setOnClickListener(v -> shiftDay(-1));
        view.findViewById(R.id.next_day).setOnClickListener(v -> shiftDay(1));
        view.findViewById(R.id.date_block).setOnClickListener(v -> pickDate());
        todayChip.setOnClickListener(v -> {
            day = null;
            animateChange(-1);
        });
        locationChip.setOnClickListener(v -> LocationPicker.show(requireContext(), locationPermission));

        // Swipe the column left/right to move a day — the taps above are the
        // accessible path.
        view.findViewById(R.id.zmanim_scroll).setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public boolean onSwipeLeft() {
                shiftDay(1);
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                shiftDay(-1);
                return true;
            }
        });

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The registration must be
        // paired with the unregister in onDestroyView, because unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        ContextCompat.registerReceiver(requireContext(), locationChanged,
                new IntentFilter("LOCATION_CHANGED_UPDATE_ZMANIM"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tick while visible so the time-dependent states advance.
        handler.post(ticker);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(locationChanged);
        super.onDestroyView();
    }

    /**
     * The step is taken from a clone of day, or from today in the location's time zone.
     * Calendar.add carries over month and year, so Jan 31 plus 1 gives Feb 1. The sign of days
     * also sets the slide direction.
     */
    private void shiftDay(int days) {
        Location loc = DeviceLocation.getCurrentLocation(requireContext());
        Calendar d = (day != null) ? (Calendar) day.clone()
                : MyCalendar.today(loc.getTimeZoneObject());
        d.add(Calendar.DATE, days);
        day = d;
        animateChange(days);
    }

    private void pickDate() {
        // The picker's initial selection starts from the browsed day, or from
        // MyCalendar.today(null) while showing today.
        Calendar base = (day != null) ? day : MyCalendar.today(null);
        // MaterialDatePicker speaks UTC millis for its Long selection; carry the
        // Y/M/D across in UTC, then read it back out the same way.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so the selection is exactly UTC midnight of that Y/M/D.
        utc.clear();
        utc.set(base.get(Calendar.YEAR), base.get(Calendar.MONTH),
                base.get(Calendar.DAY_OF_MONTH));

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.zmanim_pick_date)
                .setSelection(utc.getTimeInMillis())
                .build();
        picker.addOnPositiveButtonClickListener(sel -> {
            Calendar pick = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            pick.setTimeInMillis(sel);
            Location loc = DeviceLocation.getCurrentLocation(requireContext());
            // The picked Y/M/D is copied onto a calendar in the location's zone, so the day shown
            // matches the picker no matter what zone the device is in.
            Calendar d = MyCalendar.today(loc.getTimeZoneObject());
            d.set(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH),
                    pick.get(Calendar.DAY_OF_MONTH));
            // The column slides back (-1) when the pick is the same as or earlier than the browsed
            // day, and forward otherwise. For example, browsing the 10th and picking the 5th gives
            // -1. While today is shown (day is null), any pick slides forward.
            int dir = (day != null && !d.after(day)) ? -1 : 1;
            day = d;
            animateChange(dir);
        });
        picker.show(getParentFragmentManager(), "date_picker");
    }

    /** Slide the column out and back in with the new day's rows. */
    private void animateChange(int dir) {
        // The offset is 48dp in the sign of dir; on a density of 2.75 that is 132px, and dir 0
        // gives a fade with no slide. Cancelling stops a running slide; its end action does not
        // run, but the new animation's end action renders the latest day.
        float dist = 48 * getResources().getDisplayMetrics().density * Math.signum(dir);
        content.animate().cancel();
        content.animate().translationX(-dist).alpha(0f).setDuration(120)
                .withEndAction(() -> {
                    // Rendering happens while the column is invisible; it is then moved to the
                    // opposite side so that it enters from where the old day did not leave.
                    render();
                    content.setTranslationX(dist);
                    content.animate().translationX(0f).alpha(1f).setDuration(160).start();
                }).start();
    }

    private void render() {
        if (getContext() == null || rows == null) return;
        Context ctx = requireContext();
        Location loc = DeviceLocation.getCurrentLocation(ctx);
        TimeZone tz = loc.getTimeZoneObject();
        // The date is rebuilt in the current location's zone with only Y/M/D carried over, so
        // switching to a location in another zone keeps the same calendar date. day is replaced
        // with this rebuilt calendar.
        Calendar browsed = MyCalendar.today(tz);
        if (day != null) {
            browsed.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                    day.get(Calendar.DAY_OF_MONTH));
            day = browsed;
        }
        // A single now is passed to the model, to nextAfter and to the rows, so all of them agree
        // on which zmanim have passed.
        long now = System.currentTimeMillis();

        DayZmanim model = DayZmanim.forDay(ctx, loc, browsed, now);
        // Keeping day null means each tick recomputes today, so the screen moves to the new date
        // after midnight.
        if (model.isToday) day = null; // today is the default; don't pin it

        dateTitle.setText(model.formatDay());
        // After sunset, the Hebrew date is wrapped in the zmanim_from_sunset format.
        hebrewDate.setText(model.afterSunset
                ? getString(R.string.zmanim_from_sunset, model.hebrewDate)
                : model.hebrewDate);
        // A null holiday hides the line; setText(null) would leave it empty in any case.
        holidayLine.setVisibility(model.holiday == null ? View.GONE : View.VISIBLE);
        holidayLine.setText(model.holiday);

        String place = DayZmanim.locationName(ctx);
        locationChip.setText(place);
        locationChip.setContentDescription(getString(R.string.location_chip_cd, place));

        // "Back to today" appears only on a browsed day.
        todayChip.setVisibility(model.isToday ? View.GONE : View.VISIBLE);

        // Highlight the next zman only while looking at today.
        DayZmanim.Zman next = model.isToday ? model.nextAfter(now) : null;
        // next is null on any day other than today, so no row is highlighted there.
        ZmanRows.bind(rows, model, model.zmanim, next, model.isToday, now,
                DayZmanim.showSeconds(requireContext(), false));

        // Each Torah-learning tile shows only when its toggle is on.
        learning.findViewById(R.id.parsha_tile)
                .setVisibility(model.showParsha ? View.VISIBLE : View.GONE);
        // The tile visibility and the text are set on every render, so a toggle change shows up on
        // the next tick without reopening the screen.
        learning.findViewById(R.id.daf_tile)
                .setVisibility(model.showDaf ? View.VISIBLE : View.GONE);
        ((TextView) learning.findViewById(R.id.parsha_text)).setText(model.parsha);
        ((TextView) learning.findViewById(R.id.daf_text)).setText(model.dafYomi);
        // Listen card for the shown day.
        LearningCard.bind(learning, model.day);

        // The location details are rebuilt on every render, so a location broadcast updates them
        // too.
        locationDetails.setText(model.locationDetails(ctx));
    }
}
