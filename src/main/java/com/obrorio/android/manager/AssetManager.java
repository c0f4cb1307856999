package com.obrorio.android.manager;

import com.obrorio.android.asset.AssetCache;
import com.obrorio.android.asset.AssetConfig;
import com.obrorio.android.configuration.ConfigurationManager;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.download.DownloadConfig;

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

    public AssetManager(ConfigurationManager configuration, AssetCache assetCache) {
        this.assetCache = assetCache;
    }

    /**
     * Runs on the worker thread. Each asset keeps the update time of what the cache already has,
     * so unchanged assets are not fetched again.
     */
    public void setConfig(JSONObject config) {
        Map<String, AssetConfig> assets = new HashMap<String, AssetConfig>();
        JSONObject configured = config.optJSONObject("assets");
        for (Iterator<String> names = configured != null ? configured.keys() : null; names != null && names.hasNext(); ) {
            String name = names.next();
            AssetConfig asset = new AssetConfig(null);
            asset.setUpdatedOn(this.assetCache.getUpdatedOn(name));
            asset.copyFrom(new AssetConfig(new JsonInterface(configured.optJSONObject(name)).copy(null)));
            assets.put(name, asset);
        }
        JSONObject download = config.optJSONObject("download");
        this.assetCache.setConfig(assets, download == null ? null : new DownloadConfig(new JsonInterface(download).copy(null)));
    }
}
