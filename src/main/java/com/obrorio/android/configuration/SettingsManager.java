/*
 * Turns a configuration into the sorted asset name set and the events object held in
 * SettingsStorage. setConfig replaces both fields whole rather than editing them, and readers take
 * whatever is current.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.sdk.SdkRegistry;
import com.obrorio.android.sync.UserProfile;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public final class SettingsManager {
    private final SettingsStorage storage;

    public SettingsManager(SettingsStorage storage) {
        this.storage = storage;
    }

    public UserProfile getUserProfile() {
        return this.storage.userProfile;
    }

    /**
     * Takes the asset names ("assets") and the event configs ("events") of a configuration.
     */
    public void setConfig(JSONObject config) {
        // A TreeSet keeps the names sorted, and the set is published read-only.
        Set<String> names = new TreeSet<String>();
        // config must not be null. A missing or non-object "assets" or "events" gives an empty set
        // or an empty object.
        JSONObject assets = config.optJSONObject("assets");
        for (Iterator<String> keys = assets != null ? assets.keys() : null; keys != null && keys.hasNext(); ) {
            names.add(keys.next());
        }
        JSONObject events = config.optJSONObject("events");
        this.storage.assetNames = Collections.unmodifiableSet(names);
        this.storage.events = events != null ? events : new JSONObject();
    }

    public Set getAssetNames() {
        return this.storage.assetNames;
    }

    /**
     * The configured event of that name, or null.
     */
    public JSONObject getEventConfig(String name, SdkRegistry sdkRegistry) {
        // sdkRegistry is not used. A name that is missing or not an object gives null.
        return this.storage.events.optJSONObject(name);
    }
}
