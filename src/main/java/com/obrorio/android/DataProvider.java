package com.obrorio.android;

import com.obrorio.android.cache.PersistentStore;

import java.util.Set;
import java.util.TreeSet;

/**
 * What the SDK keeps about its user across restarts: the ids of the rewards already handed out.
 */
public final class DataProvider {
    private static final String COMPLETION_IDS_KEY = "completion_ids";

    private final PersistentStore store;

    DataProvider(PersistentStore store) {
        this.store = store;
    }

    public synchronized Set<Long> getCompletionIds() {
        // TreeSet returns the ids in ascending order; each call builds a new set.
        Set<Long> ids = new TreeSet<Long>();
        for (String id : this.store.getStrings(COMPLETION_IDS_KEY)) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    public synchronized void addCompletionId(long id) {
        // getStrings returns a copy, which is changed and written back; synchronized keeps two
        // concurrent adds from losing one. Adding an id twice changes nothing.
        Set<String> ids = this.store.getStrings(COMPLETION_IDS_KEY);
        ids.add(String.valueOf(id));
        this.store.putStrings(COMPLETION_IDS_KEY, ids);
    }
}
