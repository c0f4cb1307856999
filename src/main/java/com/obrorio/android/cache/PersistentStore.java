/*
 * A thin wrapper over one private shared-preferences file, holding string sets by key.
 */
package com.obrorio.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Values the SDK keeps across restarts, in the app's shared preferences.
 */
public final class PersistentStore {
    private final SharedPreferences preferences;

    public PersistentStore(Context context, CacheManager cacheManager) {
        this.preferences = context.getSharedPreferences("obrorio", Context.MODE_PRIVATE);
    }

    public Set<String> getStrings(String key) {
        // Returns a new HashSet, so callers may change it freely. A missing key gives an empty
        // set.
        return new HashSet<String>(this.preferences.getStringSet(key, Collections.<String>emptySet()));
    }

    public void putStrings(String key, Set<String> values) {
        // apply writes asynchronously, but the new set can be read back at once.
        this.preferences.edit().putStringSet(key, values).apply();
    }
}
