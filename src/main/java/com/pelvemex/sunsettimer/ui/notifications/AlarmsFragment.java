/*
 * Hosts the alarm list. It loads the alarms from AlarmStore on resume and whenever
 * AlarmStore.changes() emits, and hands them to AlarmAdapter through submitList. As the adapter's
 * listener it routes opens to AlarmEditor and switch flips to AlarmStore.setEnabled. Deletes come
 * from either the accessibility action or a horizontal swipe; both go to AlarmStore.delete and
 * show a Snackbar whose undo calls AlarmStore.restore.
 */
package com.pelvemex.sunsettimer.ui.notifications;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.pelvemex.sunsettimer.AlarmData;
import com.pelvemex.sunsettimer.AlarmEditor;
import com.pelvemex.sunsettimer.AlarmStore;
import com.pelvemex.sunsettimer.MainActivity;
import com.pelvemex.sunsettimer.R;

import java.util.List;

/** The alarms list: day-to-day alarm management. */
public class AlarmsFragment extends Fragment implements AlarmAdapter.Listener {

    private AlarmAdapter adapter;
    private RecyclerView list;
    private View emptyState;
    private ExtendedFloatingActionButton addButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarms, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.alarm_list);
        emptyState = view.findViewById(R.id.empty_state);
        addButton = view.findViewById(R.id.add_alarm);

        ((TextView) emptyState.findViewById(R.id.empty_title)).setText(R.string.alarms_empty_title);
        ((TextView) emptyState.findViewById(R.id.empty_body)).setText(R.string.alarms_empty_body);

        // A new adapter is created for each view, and the fragment itself is its listener.
        adapter = new AlarmAdapter(this);
        list.setAdapter(adapter);
        new ItemTouchHelper(new SwipeToDelete()).attachToRecyclerView(list);

        addButton.setOnClickListener(v -> AlarmEditor.open(requireActivity(), null));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // dy is positive while the content scrolls toward later rows; dy of 0 leaves the
                // button as it is.
                if (dy > 0) addButton.shrink();
                else if (dy < 0) addButton.extend();
            }
        });

        // Reload the list whenever the alarm store reports a change.
        AlarmStore.changes().observe(getViewLifecycleOwner(), tick -> refresh());
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh also runs here, so the list is reloaded each time the fragment resumes.
        refresh();
    }

    private void refresh() {
        if (getContext() == null) return;
        List<AlarmData> alarms = AlarmStore.all(requireContext());
        // ListAdapter ignores a submission of the same List instance it already holds, so a reload
        // shows changes only when AlarmStore.all returns a new list.
        adapter.submitList(alarms);
        emptyState.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOpen(@NonNull AlarmData alarm) {
        AlarmEditor.open(requireActivity(), alarm);
    }

    @Override
    public void onToggle(@NonNull AlarmData alarm, boolean on) {
        // The store is updated first; only a switch turned on is reported to the activity, and
        // only when the host is a MainActivity.
        AlarmStore.setEnabled(requireContext(), alarm, on);
        // Turning one on is reported to the activity, which owns the rule for it.
        if (on && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).onAlarmOn();
    }

    @Override
    public void onDelete(@NonNull AlarmData alarm) {
        // The deleted alarm object is captured by the undo action, and restore receives that same
        // object. The Snackbar is anchored to the add button so it sits above the button instead
        // of covering it.
        AlarmStore.delete(requireContext(), alarm);
        Snackbar.make(list, R.string.alarm_deleted, Snackbar.LENGTH_LONG)
                .setAnchorView(addButton)
                .setAction(R.string.action_undo, v -> AlarmStore.restore(v.getContext(), alarm))
                .show();
    }

    /** Swipe to delete, drawing a background and trash can behind the row. */
    private class SwipeToDelete extends ItemTouchHelper.SimpleCallback {

        private Drawable icon;
        private GradientDrawable background;

        /**
         * Drag flags of 0 turn off reordering; START and END allow a swipe either way and follow
         * the layout direction.
         */
        SwipeToDelete() {
            super(0, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh,
                              @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {
            int pos = vh.getBindingAdapterPosition();
            // Every swipe deletes, whichever direction it went, unless the row no longer has a
            // position.
            if (pos != RecyclerView.NO_POSITION) onDelete(adapter.itemAt(pos));
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv,
                                @NonNull RecyclerView.ViewHolder vh,
                                float dX, float dY, int actionState, boolean active) {
            View item = vh.itemView;
            if (dX != 0f) {
                // The background and icon are built once, on the first frame with a horizontal
                // offset, and take their colours from the theme.
                if (background == null) {
                    background = new GradientDrawable();
                    background.setColor(MaterialColors.getColor(rv,
                            com.google.android.material.R.attr.colorErrorContainer));
                    background.setCornerRadius(rv.getResources()
                            .getDimension(R.dimen.card_corner_large));
                    // mutate() makes the tint apply only to this copy and not to other users of
                    // the same drawable.
                    icon = ContextCompat.getDrawable(rv.getContext(), R.drawable.ic_delete).mutate();
                    icon.setTint(MaterialColors.getColor(rv,
                            com.google.android.material.R.attr.colorOnErrorContainer));
                }
                int top = item.getTop(), bottom = item.getBottom();
                // margin centres the icon vertically and is reused as its horizontal inset. For
                // example, a 200px row with a 72px icon gives a margin of 64, so the icon top is
                // at top + 64.
                int margin = (bottom - top - icon.getIntrinsicHeight()) / 2;
                int iconTop = top + margin;
                // A positive dX is a swipe toward the right, so the background grows from the left
                // edge to dX pixels wide; otherwise it grows in from the right edge.
                if (dX > 0) {
                    background.setBounds(item.getLeft(), top,
                            item.getLeft() + (int) dX, bottom);
                    icon.setBounds(item.getLeft() + margin, iconTop,
                            item.getLeft() + margin + icon.getIntrinsicWidth(),
                            iconTop + icon.getIntrinsicHeight());
                } else {
                    background.setBounds(item.getRight() + (int) dX, top,
                            item.getRight(), bottom);
                    icon.setBounds(item.getRight() - margin - icon.getIntrinsicWidth(), iconTop,
                            item.getRight() - margin, iconTop + icon.getIntrinsicHeight());
                }
                background.draw(c);
                // The icon is drawn only once the gap is wider than the icon plus its margin, for
                // example more than 72 + 64 = 136px.
                if (Math.abs(dX) > icon.getIntrinsicWidth() + margin) icon.draw(c);
            }
            // super moves the row after the background has been painted, so the card is drawn on
            // top of it.
            super.onChildDraw(c, rv, vh, dX, dY, actionState, active);
        }
    }
}
