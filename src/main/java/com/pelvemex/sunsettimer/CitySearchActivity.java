package com.pelvemex.sunsettimer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The places screen. Without a query it shows the places the reader has
 * saved; with one it searches the bundled city list (see CitySearch for the
 * query syntax). A chosen result is saved into the reader's places and made
 * the active location. Saved places are deleted with undo, and never the one
 * in use.
 */
public class CitySearchActivity extends AppCompatActivity {

    /** The most search results listed at once. */
    private static final int MAX_RESULTS = 50;

    /** One line of the list: a note, a section header, or a place (saved or found). */
    private static final class Row {
        /**
         * Row types double as RecyclerView view types.
         */
        static final int NOTE = 0;
        static final int HEADER = 1;
        static final int PLACE = 2;
        int type;
        String text;
        CitySearch.City city;
        SavedPlaces.Place saved;
        boolean inUse;

        static Row note(String text) {
            Row r = new Row();
            r.type = NOTE;
            r.text = text;
            return r;
        }

        static Row header(String text) {
            Row r = note(text);
            r.type = HEADER;
            return r;
        }

        static Row saved(SavedPlaces.Place p, boolean inUse) {
            Row r = new Row();
            r.type = PLACE;
            r.saved = p;
            r.inUse = inUse;
            return r;
        }

        static Row city(CitySearch.City c) {
            Row r = new Row();
            r.type = PLACE;
            r.city = c;
            return r;
        }
    }

    /**
     * Null until the background load posts its result. It is only read and written on the main
     * thread.
     */
    private List<CitySearch.City> cities;
    /**
     * A single worker runs the load and every search one at a time, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();
    private String query = "";
    /**
     * Counts render calls. A posted search result is shown only if no later render happened,
     * including one for an empty query.
     */
    private int searchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_search);

        MaterialToolbar toolbar = findViewById(R.id.city_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Edge-to-edge draws the screen under the status bar; this bar is
        // the screen's top, so it absorbs the status-bar inset itself.
        SystemBars.padTop(toolbar);

        RecyclerView list = findViewById(R.id.city_list);
        // Edge-to-edge: the last results sit above the bottom bar.
        SystemBars.padBottom(list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        TextInputEditText field = findViewById(R.id.city_query);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a query of only spaces shows the saved places.
                query = s.toString().trim();
                render();
            }
        });
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // Searching dismisses the keyboard so the results are visible.
            hideKeyboard(v);
            return true;
        });

        // Load the city list off the main thread; it is a large file.
        worker.execute(() -> {
            List<CitySearch.City> loaded = CitySearch.load(getApplicationContext());
            main.post(() -> {
                // A load that finishes after the screen closed is dropped: the worker is shut down.
                if (isDestroyed()) {
                    return;
                }
                cities = loaded;
                render();
            });
        });
        render();
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Shows the places list, or runs the query off the main thread. */
    private void render() {
        // Incremented before every branch, so switching to the saved list or the loading note also
        // cancels the display of a pending search.
        final int id = ++searchId;
        if (query.isEmpty()) {
            adapter.show(savedRows());
            return;
        }
        // The load's main-thread callback calls render again, which then runs the query typed
        // meanwhile.
        if (cities == null) {
            List<Row> loading = new ArrayList<>();
            loading.add(Row.note(getString(R.string.city_search_loading)));
            adapter.show(loading);
            return;
        }
        // Searching covers the entire list, so it runs off the main thread;
        // only the latest search's results are shown.
        final String text = query;
        // Captured so the worker reads fixed values, not fields the main thread keeps changing.
        final List<CitySearch.City> all = cities;
        worker.execute(() -> {
            List<CitySearch.City> results = CitySearch.search(all, text, MAX_RESULTS);
            main.post(() -> {
                // A stale search finishing late is dropped, so results never replace those of a
                // newer query.
                if (id == searchId) {
                    adapter.show(resultRows(results));
                }
            });
        });
    }

    /** The opening state: a hint, then one row per saved place. */
    private List<Row> savedRows() {
        List<Row> rows = new ArrayList<>();
        rows.add(Row.note(getString(R.string.city_search_empty_hint)));
        rows.add(Row.header(getString(R.string.city_search_saved)));
        // A saved place is in use when the stored "location" value is "place:" plus its id. This
        // is the same form that choose stores.
        String current = MyPreferenceManager.loadString(this, "location", "");
        for (SavedPlaces.Place place : SavedPlaces.list(this)) {
            rows.add(Row.saved(place, ("place:" + place.id).equals(current)));
        }
        rows.add(Row.note(getString(R.string.city_search_credit)));
        return rows;
    }

    /** The search state: the ranked results, or an empty notice. */
    private List<Row> resultRows(List<CitySearch.City> results) {
        List<Row> rows = new ArrayList<>();
        if (results.isEmpty()) {
            rows.add(Row.note(getString(R.string.city_search_none)));
            return rows;
        }
        for (CitySearch.City city : results) {
            rows.add(Row.city(city));
        }
        rows.add(Row.note(getString(R.string.city_search_credit)));
        return rows;
    }

    /** Adopts the chosen place (already resolved to its stored value). */
    private void choose(String value) {
        LocationPicker.setLocation(getApplicationContext(), value);
        finish();
    }

    /** Removes a saved place, offering undo that puts it back at its position. */
    private void remove(SavedPlaces.Place place, int position) {
        // The list is rebuilt at once. The Snackbar only offers undo.
        SavedPlaces.remove(this, place.id);
        render();
        Snackbar.make(findViewById(R.id.city_list), getString(R.string.city_search_removed,
                place.displayName(AppLocale.isHebrew(this))), Snackbar.LENGTH_LONG)
                .setAction(R.string.city_search_undo, v -> {
                    // Undo puts the place back at the index it had in the saved list, not at its
                    // adapter position, which is offset by the hint and header rows.
                    SavedPlaces.restore(this, place, position);
                    render();
                })
                .show();
    }

    private static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** "Region, Country · time zone name (standard or daylight)" for a row. */
    private String where(String region, String country, String name, String zoneId) {
        Locale locale = Locale.getDefault();
        String label = CitySearch.where(name, region, country, locale);
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        // The short zone name follows whether daylight time applies now, e.g. "EST" in winter and
        // "EDT" in summer.
        String abbr = zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT, locale);
        return label.isEmpty() ? abbr : label + " · " + abbr;
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Row> rows = new ArrayList<>();

        /**
         * Replaces the whole list. Callers hand over a fresh list and do not change it afterwards.
         */
        void show(List<Row> newRows) {
            rows = newRows;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Notes and headers share one layout, and binding casts its root to TextView, so that
            // layout must be a bare TextView.
            View view = inflater.inflate(
                    type == Row.PLACE ? R.layout.item_place_row : R.layout.item_place_header, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            View view = holder.itemView;
            if (row.type != Row.PLACE) {
                // Style and color are set on every bind, since the same layout serves both the
                // note and the header look.
                TextView text = (TextView) view;
                text.setText(row.text);
                boolean header = row.type == Row.HEADER;
                TextViewCompat.setTextAppearance(text, header
                        ? com.google.android.material.R.style.TextAppearance_Material3_TitleSmall
                        : com.google.android.material.R.style.TextAppearance_Material3_BodyMedium);
                text.setTextColor(MaterialColors.getColor(text, header
                        ? androidx.appcompat.R.attr.colorPrimary
                        : com.google.android.material.R.attr.colorOnSurfaceVariant));
                return;
            }
            boolean hebrew = AppLocale.isHebrew(view.getContext());
            TextView name = view.findViewById(R.id.place_name);
            TextView where = view.findViewById(R.id.place_where);
            ImageView icon = view.findViewById(R.id.place_icon);
            ImageButton remove = view.findViewById(R.id.place_remove);
            if (row.saved != null) {
                // A saved place: deletable unless in use.
                SavedPlaces.Place place = row.saved;
                String shown = place.displayName(hebrew);
                name.setText(shown);
                String area = where(place.region, place.country, place.name, place.zone);
                where.setText(row.inUse ? getString(R.string.city_search_in_use, area) : area);
                icon.setImageResource(row.inUse ? R.drawable.ic_check : R.drawable.ic_place);
                // Visibility, icon and listeners are reset on every bind because holders are
                // reused across saved and found rows.
                remove.setVisibility(row.inUse ? View.GONE : View.VISIBLE);
                remove.setContentDescription(getString(R.string.city_search_remove, shown));
                // The index is looked up when the button is tapped, from the saved list as it
                // stands then.
                remove.setOnClickListener(v -> remove(place, savedIndex(place)));
                view.setOnClickListener(v -> choose("place:" + place.id));
            } else {
                // A search hit: adding it to the places is choosing it.
                CitySearch.City city = row.city;
                name.setText(city.displayName(hebrew));
                where.setText(where(city.region, city.country, city.name, city.zone));
                icon.setImageResource(R.drawable.ic_place);
                remove.setVisibility(View.GONE);
                // Adding returns the stored location value for the new place, and that value is
                // adopted directly.
                view.setOnClickListener(v -> choose(SavedPlaces.add(getApplicationContext(), city)));
            }
        }

        /** Where the place stands in the saved list (its undo position). */
        private int savedIndex(SavedPlaces.Place place) {
            List<SavedPlaces.Place> all = SavedPlaces.list(CitySearchActivity.this);
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id.equals(place.id)) {
                    return i;
                }
            }
            // A place no longer in the list is restored at the end.
            return all.size();
        }
    }
}
