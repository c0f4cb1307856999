package com.obrorio.android.manager;

import com.obrorio.android.asset.AssetCache;
import com.obrorio.android.asset.AssetConfig;
import com.obrorio.android.configuration.ConfigurationManager;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.download.DownloadConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hands the configured assets ("assets", name to asset config) and the fallback download config
 * ("download") to the asset cache.
 */
public final class AssetManager {
    private final AssetCache assetCache;
    /**
     * Configurations arriving before start are dropped, not queued.
     */
    private boolean started;

    public AssetManager(ConfigurationManager configuration, AssetCache assetCache) {
        this.assetCache = assetCache;
    }

    /**
     * Runs on the worker thread once StartupTask has fed the URL builder: hands on the current
     * configuration, and from then on each new one.
     */
    public void start(JSONObject config) {
        // Set even without a config, so later setConfig calls are taken.
        this.started = true;
        if (config != null) {
            setConfig(config);
        }
    }

    /**
     * Runs on the worker thread; ignored before start. Each asset keeps the update time of what the
     * cache already has, or else of its stored file, so unchanged assets are not fetched again.
     */
    public void setConfig(JSONObject config) {
        if (!this.started) {
            return;
        }
        Map<String, AssetConfig> assets = new HashMap<String, AssetConfig>();
        JSONObject configured = config.optJSONObject("assets");
        // A missing or non-object "assets" gives an empty map, which still goes to the cache.
        for (Iterator<String> names = configured != null ? configured.keys() : null; names != null && names.hasNext(); ) {
            String name = names.next();
            AssetConfig asset = new AssetConfig(null);
            Long updatedOn = this.assetCache.getUpdatedOn(name);
            // The stored file is looked at only when the cache has no time for the name.
            File stored = updatedOn == null ? this.assetCache.getAssetFile(name) : null;
            // File times are in milliseconds and cut to seconds: 123456 ms gives 123.
            asset.setUpdatedOn(stored == null ? updatedOn : Long.valueOf(stored.lastModified() / 1000L));
            asset.copyFrom(new AssetConfig(new JsonInterface(configured.optJSONObject(name)).copy(null)));
            assets.put(name, asset);
        }
        JSONObject download = config.optJSONObject("download");
        // Without "download" the cache gets null instead of a download config.
        this.assetCache.setConfig(assets, download == null ? null : new DownloadConfig(new JsonInterface(download).copy(null)));
    }
}
