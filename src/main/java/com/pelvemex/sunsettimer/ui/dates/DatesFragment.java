/*
 * Lists the saved birthdays and yahrzeits from AnniversaryStore in a RecyclerView, reloading them
 * on resume and whenever the store reports a change. Each row works from today's day number: it
 * finds the anniversary's next occurrence, then derives the civil date, the Hebrew day and month,
 * the days-away count and the year count from that one number. The extended button opens a popup
 * menu that starts a new birthday or yahrzeit sheet, and tapping a row opens the sheet for that
 * anniversary.
 */
package com.pelvemex.sunsettimer.ui.dates;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.pelvemex.sunsettimer.Anniversary;
import com.pelvemex.sunsettimer.AnniversarySheet;
import com.pelvemex.sunsettimer.AnniversaryStore;
import com.pelvemex.sunsettimer.AnniversaryText;
import com.pelvemex.sunsettimer.HebDateTime;
import com.pelvemex.sunsettimer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Personal anniversaries — birthdays and yahrzeits, each shown with its
 * Hebrew day and month, the next civil date it comes around, the countdown,
 * and how many it now is. A yahrzeit also shows the evening it begins.
 */
public class DatesFragment extends Fragment {

    /**
     * Built once with the fragment rather than with the view, so it survives view recreation;
     * refresh swaps its whole list each time.
     */
    private final Adapter adapter = new Adapter();
    private View emptyState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView list = view.findViewById(R.id.date_list);
        // Kept as a field because refresh shows it when the list is empty and hides it otherwise.
        emptyState = view.findViewById(R.id.empty_state);
        ExtendedFloatingActionButton add = view.findViewById(R.id.add_date);

        // Fill the shared empty-state layout for this list.
        ((android.widget.ImageView) emptyState.findViewById(R.id.empty_icon))
                .setImageResource(R.drawable.ic_candle);
        ((TextView) emptyState.findViewById(R.id.empty_title))
                .setText(R.string.dates_empty_title);
        ((TextView) emptyState.findViewById(R.id.empty_body))
                .setText(R.string.dates_empty_body);

        list.setAdapter(adapter);
        add.setOnClickListener(this::chooseKind);

        // Shrink the FAB as the list scrolls down, grow it back as it comes up.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // A scroll with dy of zero, such as a purely horizontal one, leaves the button as
                // it is.
                if (dy > 0) {
                    add.shrink();
                } else if (dy < 0) {
                    add.extend();
                }
            }
        });

        // Tied to the view lifecycle, so store changes stop refreshing the list once the view is
        // destroyed; onResume covers changes made while the view was not observing.
        AnniversaryStore.changes().observe(getViewLifecycleOwner(), tick -> refresh());
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the view, so the list lets go of it and stops observing it.
        ((RecyclerView) requireView().findViewById(R.id.date_list)).setAdapter(null);
        super.onDestroyView();
    }

    /** One button, two kinds: a small menu picks birthday or yahrzeit. */
    private void chooseKind(View anchor) {
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        menu.inflate(R.menu.add_date_menu);
        // Any menu item other than add_yahrzeit opens a birthday sheet, since the flag is true
        // only for that id; returning true marks the click as handled.
        menu.setOnMenuItemClickListener(item -> {
            AnniversarySheet.openNew(getParentFragmentManager(),
                    item.getItemId() == R.id.add_yahrzeit);
            return true;
        });
        menu.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        if (getContext() == null) {
            return;
        }
        // Today's day number is passed so the store can return the anniversaries relative to
        // today.
        List<Anniversary> items = AnniversaryStore.upcoming(requireContext(),
                Anniversary.fixedOf(Calendar.getInstance()));
        // Copying into a new list keeps the adapter's items separate from the list the store
        // returned.
        adapter.items = new ArrayList<>(items);
        // Every row is rebound, which also refreshes each row's countdown against the current day.
        adapter.notifyDataSetChanged();
        emptyState.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private final class Holder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView away;
        private final TextView kind;
        private final TextView next;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.date_icon);
            name = view.findViewById(R.id.date_name);
            away = view.findViewById(R.id.date_away);
            kind = view.findViewById(R.id.date_kind);
            next = view.findViewById(R.id.date_next);
        }

        void bind(Anniversary anniversary) {
            Context context = itemView.getContext();
            Calendar now = Calendar.getInstance();
            int today = Anniversary.fixedOf(now);
            // The day numbers subtract to a day count, so if the next occurrence falls three days
            // after today, days away is given 3.
            int fixed = anniversary.nextFixed(today);
            // Shown in the phone's time zone.
            Calendar date = Anniversary.civil(fixed, now.getTimeZone());
            // The Hebrew date comes from the same day number as the civil date, so the two always
            // describe the same day.
            HebDateTime hebrew = HebDateTime.fromFixed(fixed);

            icon.setImageResource(anniversary.yahrzeit
                    ? R.drawable.ic_candle : R.drawable.ic_cake);
            name.setText(anniversary.name);
            away.setText(AnniversaryText.daysAway(context, fixed - today));
            kind.setText(context.getString(anniversary.yahrzeit
                    ? R.string.dates_kind_yahrzeit : R.string.dates_kind_birthday,
                    AnniversaryText.dayAndMonth(context, hebrew)));

            // One line tells when it comes, for a yahrzeit the evening it
            // begins, and how many that year will be.
            String years = anniversary.yahrzeit
                    ? context.getString(R.string.dates_nth_yahrzeit,
                            AnniversaryText.ordinal(context, anniversary.yearsAt(fixed)))
                    : context.getString(R.string.dates_turns, anniversary.yearsAt(fixed));
            String line = AnniversaryText.civilDate(date) + " · " + years;
            // For a yahrzeit the line is rebuilt with the evening before inserted; if the civil
            // date falls on a Thursday, the eve calendar is one day earlier and its weekday,
            // Wednesday, goes into the begins-evening text.
            if (anniversary.yahrzeit) {
                Calendar eve = (Calendar) date.clone();
                eve.add(Calendar.DAY_OF_MONTH, -1);
                line = AnniversaryText.civilDate(date) + " · "
                        + context.getString(R.string.dates_begins_evening,
                                AnniversaryText.weekday(eve)) + " · " + years;
            }
            next.setText(line);

            // Set on every bind because holders are recycled, so the lambda must capture the
            // anniversary of the row now shown.
            itemView.setOnClickListener(
                    v -> AnniversarySheet.open(getParentFragmentManager(), anniversary));
        }
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * Package-visible so refresh can replace it; the adapter never edits it.
         */
        List<Anniversary> items = new ArrayList<>();

        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent for layout parameters but not attached, since the
            // RecyclerView adds the row itself.
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_date, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
