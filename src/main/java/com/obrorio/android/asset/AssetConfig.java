/*
 * Typed view of one asset's JSON config. Scalar settings (ttl, updated_on, download_strategy,
 * is_valid, expiration_ttl) are read and written directly in the json. URL and download settings
 * are wrapped in UrlConfig and DownloadConfig objects built from the json by reload. Validity is
 * stored inversely: an absent is_valid means valid, and only an invalid asset carries is_valid set
 * to 0.
 */
package com.obrorio.android.asset;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.download.DownloadConfig;

import org.json.JSONObject;

public final class AssetConfig extends BaseConfig {
    private static final String TTL_KEY = "ttl";
    private static final String UPDATED_ON_KEY = "updated_on";
    private static final String DOWNLOAD_KEY = "download";
    private static final String DOWNLOAD_STRATEGY_KEY = "download_strategy";
    private static final String IS_VALID_KEY = "is_valid";
    private static final String EXPIRATION_TTL_KEY = "expiration_ttl";

    private UrlConfig url;
    private DownloadConfig downloadConfig;

    public AssetConfig(JsonInterface config) {
        super(config);
        reload();
    }

    private void reload() {
        // URL settings come from the "url" sub-object when it exists; otherwise the whole asset
        // json is used.
        url = new UrlConfig(json.has("url") ? json.getObject("url", "{}") : json);
        downloadConfig = new DownloadConfig(json.getObject("download", "{}"));
    }

    @Override
    public final JSONObject getDefaults() {
        return null;
    }

    /**
     * Copies ttl, expiration_ttl, validity and download strategy, and merges url and download
     * settings through update. updated_on is not copied, so the target keeps its own timestamp.
     */
    public final void copyFrom(AssetConfig config) {
        json.putInt("ttl", config.json.getInt("ttl", null));
        json.putInt("expiration_ttl", config.json.getInt("expiration_ttl", null));
        this.url.update(config.url);
        this.downloadConfig.update(config.downloadConfig);
        setValid(config.isValid());
        json.putString("download_strategy", config.json.getString("download_strategy", null));
    }

    public final void setUrl(UrlConfig url) {
        this.url.update(url);
    }

    public final void setDownloadConfig(DownloadConfig downloadConfig) {
        this.downloadConfig.update(downloadConfig);
    }

    public final void setTtl(Integer ttl) {
        json.putInt("ttl", ttl);
    }

    public final void setUpdatedOn(Long updatedOn) {
        json.putLong("updated_on", updatedOn);
    }

    public final void setDownloadStrategy(String downloadStrategy) {
        json.putString("download_strategy", downloadStrategy);
    }

    public final void setValid(boolean valid) {
        if (valid) {
            json.remove("is_valid");
        } else {
            json.putInt("is_valid", Integer.valueOf(0));
        }
    }

    public final Integer getTtl() {
        return json.getInt("ttl", null);
    }

    public final void setExpirationTtl(Integer expirationTtl) {
        json.putInt("expiration_ttl", expirationTtl);
    }

    public final Long getUpdatedOn() {
        return json.getLong("updated_on", null);
    }

    public final String getDownloadStrategy() {
        // Falls back to "default" when no strategy is stored.
        return json.getString("download_strategy", "default");
    }

    public final Integer getExpirationTtl() {
        return json.getInt("expiration_ttl", null);
    }

    public final UrlConfig getUrl() {
        return this.url;
    }

    public final AssetConfig copy() {
        // The new instance is built from a copy of the json, so its url and download wrappers are
        // rebuilt by reload rather than shared.
        return new AssetConfig(this.json.copy(null));
    }

    public final DownloadConfig getDownloadConfig() {
        return this.downloadConfig;
    }

    public final boolean isValid() {
        // A missing key reads as 1 and so means valid; after setValid(false), the stored 0 makes
        // this return false.
        return json.getInt("is_valid", Integer.valueOf(1)).intValue() != 0;
    }
}
