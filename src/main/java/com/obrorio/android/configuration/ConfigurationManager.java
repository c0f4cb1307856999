/*
 * The constructor reads the stored configuration once, and a failed read leaves it null. update
 * builds a merged copy under the lock, then saves it and notifies the listener outside the lock.
 * shutdown stops later updates and drops the listener.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.asset.AssetCache;
import com.obrorio.android.configuration.storage.ConfigScope;
import com.obrorio.android.configuration.storage.ConfigStorage;
import com.obrorio.android.log.Logger;
import com.obrorio.android.tracking.EventTracker;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration: read from the storage at start (null until one is stored), merged with
 * each update, stored again and handed to the listener. A published configuration is never
 * changed; an update makes a new one.
 */
public final class ConfigurationManager {
    public interface Listener {
        void onConfigChanged(JSONObject config, JSONObject previous, JSONObject update);
    }

    private final Logger log = Logger.getInstance().forObject(this);
    private final ConfigStorage storage;
    private JSONObject config;
    private Listener listener;
    private boolean stopped;

    public ConfigurationManager(EventTracker.RequestFactory requestFactory, AssetCache assetCache, ConfigStorage storage) {
        this.storage = storage;
        try {
            // A read failure is logged and treated the same as having nothing stored.
            this.config = storage.readConfig(ConfigScope.SDK);
        } catch (IOException | JSONException e) {
            this.log.error(e);
        }
        this.log.verbose(this.config == null ? "no stored configuration" : "stored configuration read");
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized JSONObject getConfig() {
        return this.config;
    }

    /**
     * Each top-level key of the update replaces the one of the configuration. Ignored after
     * shutdown.
     */
    public void update(JSONObject update) {
        JSONObject previous;
        JSONObject merged;
        Listener listener;
        // Only the copy and the swap hold the lock. Saving and notifying come after, so a slow
        // disk or listener does not block getConfig.
        synchronized (this) {
            if (this.stopped) {
                return;
            }
            previous = this.config;
            try {
                // The copy goes through its string form, so the object already published, and
                // passed on as previous, is never changed.
                merged = previous == null ? new JSONObject() : new JSONObject(previous.toString());
                for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each key is replaced whole, not merged deeply: previous {"a":1,"b":{"x":1}}
                    // with update {"b":{"y":2}} gives {"a":1,"b":{"y":2}}.
                    merged.put(key, update.opt(key));
                }
            } catch (JSONException e) {
                this.log.error(e);
                return;
            }
            this.config = merged;
            // The listener is captured under the lock, so a shutdown that lands after this point
            // does not stop this notification.
            listener = this.listener;
        }
        try {
            this.storage.saveConfig(ConfigScope.SDK, merged);
        } catch (IOException e) {
            // A failed save is only logged: memory and the listener still get the new
            // configuration, which then exists nowhere on disk.
            this.log.error(e);
        }
        if (listener != null) {
            listener.onConfigChanged(merged, previous, update);
        }
    }

    public synchronized void shutdown() {
        this.stopped = true;
        this.listener = null;
    }
}
