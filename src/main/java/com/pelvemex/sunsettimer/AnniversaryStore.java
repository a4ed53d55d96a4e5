package com.pelvemex.sunsettimer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the dates live — a single "anniversaries" preference holding
 * the whole list as JSON. Changes are observable ({@link #changes()}).
 */
public final class AnniversaryStore {
    /**
     * Key of the single preference that holds the whole list.
     */
    private static final String PREF = "anniversaries";

    /**
     * A counter, not the data: observers react to any change and reload with all().
     */
    private static final MutableLiveData<Integer> changes = new MutableLiveData<>(0);

    private AnniversaryStore() {
    }

    /**
     * Posts a new value whenever the list is written.
     */
    public static LiveData<Integer> changes() {
        return changes;
    }

    @NonNull
    public static synchronized List<Anniversary> all(@NonNull Context context) {
        String json = MyPreferenceManager.loadString(context, PREF, "");
        // A store never written, or an empty string, reads as an empty list.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        List<Anniversary> list = StoredData.readList(context, "date", json,
                Anniversary.class, StoredData::validDate);
        // Apply the current Adar preference to every date
        boolean inAdarII = Minhag.plainAdarYahrzeitInAdarII(context);
        // The Adar rule is not kept per date; it is overwritten on every load, so a changed
        // preference applies to all dates at once.
        for (Anniversary date : list) date.plainAdarInAdarII = inAdarII;
        return list;
    }

    /**
     * Every date, soonest next occurrence first.
     */
    @NonNull
    public static List<Anniversary> upcoming(@NonNull Context context, int fromFixed) {
        List<Anniversary> list = all(context);
        // Collections.sort is stable, so dates on the same day keep their stored order.
        Collections.sort(list, (a, b) ->
                Integer.compare(a.nextFixed(fromFixed), b.nextFixed(fromFixed)));
        return list;
    }

    /**
     * Adds or replaces by id, then rewrites the whole store. Assigns
     * the id for a new date.
     */
    public static synchronized void save(@NonNull Context context,
                                         @NonNull Anniversary anniversary) {
        List<Anniversary> list = all(context);
        // An id of 0 marks an unsaved date; the current time in millis becomes its id.
        if (anniversary.id == 0) anniversary.id = System.currentTimeMillis();
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            // No break, so every entry with this id is replaced.
            if (list.get(i).id == anniversary.id) {
                list.set(i, anniversary);
                replaced = true;
            }
        }
        if (!replaced) list.add(anniversary);
        write(context, list);
    }

    public static synchronized void delete(@NonNull Context context, long id) {
        List<Anniversary> list = all(context);
        // Walks backwards so a removal doesn't shift the next entry past the loop.
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).id == id) list.remove(i);
        write(context, list);
    }

    private static void write(@NonNull Context context, @NonNull List<Anniversary> list) {
        MyPreferenceManager.save(context, PREF, new Gson().toJson(list));
        // postValue can be called from any thread; posts made in quick succession may reach
        // observers as one change.
        changes.postValue((changes.getValue() != null ? changes.getValue() : 0) + 1);
        // A removed or changed date must stop buzzing too
        Reminders.schedule(context);
    }
}
