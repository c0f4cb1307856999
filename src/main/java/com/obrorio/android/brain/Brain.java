/*
 * Reads the stored brain asset, splits it into its configs object and its list of dirty event
 * names, and reports both to the listener. setListener must run before any update arrives, because
 * onAssetUpdated calls the listener without a null check. Subscribing and the first load both
 * happen inside one posted task.
 */
package com.obrorio.android.brain;

import android.app.Activity;

import com.obrorio.android.asset.AssetCache;
import com.obrorio.android.log.Logger;
import com.obrorio.android.util.WorkerThread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the "brain" asset, a JSON document {"configs": {...}, "dirty": ["event", ...]}. Each load
 * hands both to the listener; the first one also makes the brain ready.
 */
public final class Brain implements AssetCache.AssetUpdateListener {
    public interface Listener {
        void onBrainReady();

        void onUpdate(JSONObject configs, List dirty);
    }

    private static final String ASSET_NAME = "brain";

    private final Logger log = Logger.getInstance().forObject(this);
    private final AssetCache assetCache;
    private volatile Listener listener;
    /**
     * Set once, on the first successful load, and never cleared. It is volatile so isReady sees it
     * from any thread.
     */
    private volatile boolean ready;

    public Brain(Activity activity, AssetCache assetCache) {
        this.assetCache = assetCache;
    }

    /**
     * Subscribes to the asset on the worker thread, and loads the stored copy when there is one.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                assetCache.subscribe(ASSET_NAME, Brain.this);
                // A copy already stored from an earlier run is loaded at once, so the brain can
                // become ready without waiting for a new download.
                if (assetCache.hasAsset(ASSET_NAME)) {
                    onAssetUpdated(ASSET_NAME);
                }
            }
        });
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void onAssetUpdated(String name) {
        byte[] data = this.assetCache.readAsset(name);
        // With no stored data, the listener hears nothing and readiness stays unchanged.
        if (data == null) {
            return;
        }
        JSONObject brain;
        try {
            brain = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // A malformed document is logged and the listener is not called.
            this.log.error(e);
            return;
        }
        List<String> dirty = new ArrayList<String>();
        JSONArray names = brain.optJSONArray("dirty");
        // A missing "dirty" array gives an empty list, never null.
        for (int i = 0; names != null && i < names.length(); i++) {
            dirty.add(names.optString(i));
        }
        this.log.verbose("brain loaded");
        // configs is null when the document has no "configs" object.
        this.listener.onUpdate(brain.optJSONObject("configs"), dirty);
        // onUpdate comes first, so the listener already holds the configs when it hears the brain
        // is ready.
        if (!this.ready) {
            this.ready = true;
            this.listener.onBrainReady();
        }
    }
}
