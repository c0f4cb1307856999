package com.obrorio.android.download;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * How an asset is downloaded: "timeout" (seconds), "retry_max_count", "retry_initial_delay",
 * "retry_coefficient" and "retry_max_delay" (seconds), read by Downloader through params.
 */
public final class DownloadConfig extends BaseConfig {
    public final JsonInterface params;

    public DownloadConfig(JsonInterface config) {
        super(config);
        // params is the same wrapper as json, not a copy, so changes show through both.
        this.params = json;
    }

    @Override
    public JSONObject getDefaults() {
        return null;
    }

    public DownloadConfig copy() {
        // A deep copy, so changing it leaves this config alone.
        return new DownloadConfig(json.copy(null));
    }

    public boolean isEmpty() {
        return json.isEmpty();
    }

    /**
     * The cap on the delay before a retry; ten minutes when not set.
     */
    public double maxDelaySecs() {
        return params.getDouble("retry_max_delay", 600.0);
    }
}
