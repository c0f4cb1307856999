/*
 * Keeps a set of configured assets downloaded and fresh, with work done on the shared worker
 * thread. setConfig replaces the asset map, deletes stored assets that left the config and queues
 * downloadNext. downloadNext picks the asset due soonest and starts a Downloader with the matching
 * delay. The cache receives the stream back as the DownloadCallback and posts a task to store it.
 * Listeners subscribed per asset name are called through notifyListeners. Most methods call
 * checkThread before touching the map, the downloader or the listeners.
 */
package com.obrorio.android.asset;

import android.text.format.DateUtils;

import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.log.Logger;
import com.obrorio.android.storage.UrlBuilder2;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.WorkerThread;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;


public final class AssetCache implements Downloader.DownloadCallback {
    public interface AssetUpdateListener {
        void onAssetUpdated(String name);
    }

    /**
     * Backing store keyed by asset name; the cache delegates reads, existence checks and the
     * deletion of assets dropped from the config to it.
     */
    public interface AssetStorage {
        void saveAsset(String assetName, InputStream stream);

        byte[] readAsset(String assetName);

        boolean hasAsset(String assetName);

        File getAssetFile(String assetName);

        long getAssetLastModified(String assetName);

        void deleteAsset(String assetName);
    }

    /**
     * The download in progress, or null when none; each downloadNext cancels it and replaces it.
     */
    Downloader downloader;
    DownloadConfig defaultDownloadConfig;
    UrlBuilder2 urlBuilder;
    Map<String, AssetConfig> assets;
    File partialsDir;
    AssetStorage storage;

    /**
     * Kept in subscription order per asset name, with no duplicate check, so a listener subscribed
     * twice is called twice.
     */
    private HashMap<String, LinkedList<AssetUpdateListener>> listeners = new HashMap<String, LinkedList<AssetUpdateListener>>();


    public AssetCache(UrlBuilder2 urlBuilder, AssetStorage assetStorage) {
        WorkerThread.getInstance().checkThread();
        this.urlBuilder = urlBuilder;
        this.storage = assetStorage;

        if (urlBuilder == null || assetStorage == null) {
            log.warn("no services were provided");
        } else {
            this.log.verbose("created");
        }
        // The refresh task runs once synchronously during construction, before any config has been
        // set.
        this.refreshTask.run();
    }

    Logger log = Logger.getInstance().forObject(this);

    protected static WorkerThread getExecutor() {
        return WorkerThread.getInstance();
    }

    Runnable refreshTask = new PeriodicRefreshTask(this);
    private Runnable downloadTask = new DownloadNextTask(this);

    /**
     * Each entry is rebuilt as a new AssetConfig from json.copy(null) of the original, so the
     * stored map holds its own AssetConfig objects rather than the caller's.
     */
    private static Map<String, AssetConfig> copyAssets(Map<String, AssetConfig> assets) {
        Map<String, AssetConfig> copy = new HashMap<String, AssetConfig>();
        for (Map.Entry<String, AssetConfig> entry : assets.entrySet()) {
            String assetName = entry.getKey();
            AssetConfig assetConfig = entry.getValue();
            copy.put(assetName, new AssetConfig(assetConfig.json.copy(null)));
        }
        return copy;
    }

    /**
     * Two nulls are equal, and exactly one null is unequal. Otherwise the sizes must match and
     * every key of the first map must map to an equal config in the second. For example, {a}
     * against {b}: both sizes are 1, get("a") returns null, so the result is false.
     */
    private static boolean sameAssets(Map<String, AssetConfig> assets1, Map<String, AssetConfig> assets2) {
        if (assets1 == null && assets2 != null) {
            return false;
        }
        if (assets2 == null && assets1 != null) {
            return false;
        }

        if (assets1 == null && assets2 == null) {
            return true;
        }

        if (assets1.size() != assets2.size()) {
            return false;
        }
        for (Map.Entry<String, AssetConfig> assetEntry : assets1.entrySet()) {
            AssetConfig assetConfig2 = assets2.get(assetEntry.getKey());
            if (assetConfig2 == null) {
                return false;
            }
            if (!assetConfig2.equals(assetEntry.getValue())) {
                return false;
            }
        }
        return true;
    }

    // Re-schedules the refresh task to run again in ten minutes.
    void scheduleRefresh() {
        WorkerThread.getInstance().remove(this.refreshTask);
        WorkerThread.getInstance().postDelayed(this.refreshTask, 600000L);
    }

    /**
     * Cancels any current download first. An asset never updated wins at once with delay 0 and
     * stops the loop. Otherwise, each asset with a ttl gets ttl minus seconds since updated_on,
     * and the smallest value wins. For example, ttl 3600 updated 1000 s ago gives 2600, while ttl
     * 600 updated 900 s ago gives -300 and is chosen. Assets without a ttl are never chosen; if
     * none qualify, nothing starts.
     */
    void downloadNext() {
        WorkerThread.getInstance().checkThread();
        cancelDownload();
        this.log.verbose("Find the next asset download");
        Set<String> assetNames = this.assets.keySet();
        String nextName = null;
        AssetConfig nextConfig = null;
        Integer delay = null;
        long nowTs = IoUtils.currentTimeSeconds();
        for (String name : assetNames) {
            AssetConfig check = this.assets.get(name);
            if (check.getUpdatedOn() != null) {
                if (check.getTtl() == null) {
                    this.log.verbose("* Asset " + name + " does not have ttl, it wont expire, skipping.");
                } else {
                    int lastUpdateAgo = (int) (nowTs - check.getUpdatedOn().longValue());
                    int shouldUpdateIn = check.getTtl().intValue() - lastUpdateAgo;
                    this.log.verbose("* Asset " + name + " needs update " + DateUtils.getRelativeTimeSpanString((nowTs + shouldUpdateIn) * 1000L, nowTs * 1000L, 0L));
                    if (delay == null || shouldUpdateIn < delay.intValue()) {
                        delay = Integer.valueOf(shouldUpdateIn);
                        nextName = name;
                        nextConfig = check;
                    }
                }
            } else {
                this.log.verbose("* Asset " + name + " was never updated, must be downloaded now!");
                delay = Integer.valueOf(0);
                nextName = name;
                nextConfig = check;
                break;
            }
        }
        if (delay == null) {
            this.log.verbose("No assets to download.");
            return;
        }
        DownloadConfig dc = this.assets.get(nextName).getDownloadConfig();
        // An empty per-asset download config falls back to the default set by setConfig.
        if (dc.isEmpty()) {
            dc = this.defaultDownloadConfig;
            this.log.verbose("Use alternative downloader config for asset " + nextName);
        }
        this.downloader = new Downloader(dc);
        this.downloader.setPartialsDir(this.partialsDir);
        this.downloader.setListener(this);
        // The URL comes from the asset's UrlConfig passed through urlBuilder; the chosen delay,
        // possibly negative, goes to the downloader unchanged.
        String url = this.urlBuilder.buildUrl(nextConfig.getUrl());
        this.log.verbose("Downloading " + nextName + " from url " + url + " " + DateUtils.getRelativeTimeSpanString((nowTs + delay.intValue()) * 1000L, nowTs * 1000L, 0L));
        this.downloader.download(nextName, url, delay.intValue());
    }

    public final void setPartialsDir(File partialsDir) {
        this.log.verbose("setPartialsTmpDir " + partialsDir.getAbsolutePath());
        this.partialsDir = partialsDir;
    }

    public final void clearAsset(final String assetName) {
        WorkerThread.getInstance().post(new ClearAssetTask(this, assetName));
    }

    public final void subscribe(String assetName, AssetUpdateListener listener) {
        WorkerThread.getInstance().checkThread();
        this.log.verbose("subscribeOnAssetUpdated " + assetName + " " + listener);
        LinkedList<AssetUpdateListener> ls = this.listeners.get(assetName);
        if (ls == null) {
            ls = new LinkedList<AssetUpdateListener>();
            this.listeners.put(assetName, ls);
        }
        ls.add(listener);
    }

    public final void saveAsset(final String assetName, final byte[] data) {
        WorkerThread.getInstance().post(new StoreBytesTask(this, assetName, data));
    }

    /**
     * Work is done when the asset map differs, or when the fallback config differs from the stored
     * default: a new null against an old non-null counts as different, but only a non-null
     * fallback replaces the default. The assets argument is dereferenced in this branch, so it
     * must not be null.
     */
    public final void setConfig(Map<String, AssetConfig> assets, DownloadConfig fallbackDownloadConfig) {
        WorkerThread.getInstance().checkThread();
        boolean updated = true;
        if (sameAssets(this.assets, assets)) {
            updated = false;
        }
        if (updated || !(
                (fallbackDownloadConfig == null && defaultDownloadConfig == null) ||
                        (fallbackDownloadConfig != null && fallbackDownloadConfig.equals(defaultDownloadConfig)))) {
            this.log.verbose("setConfig init");
            cancelDownload();
            Set<String> keys;
            if (this.assets != null) {
                keys = this.assets.keySet();
            } else {
                keys = null;
            }
            if (keys != null) {
                Set<String> configKeys = assets.keySet();

                // Stored files for names missing from the new config are deleted before the new
                // map is installed.
                for (String key : keys) {
                    if (!configKeys.contains(key)) {
                        this.log.verbose("Delete asset - not on config anymore - " + key);
                        this.storage.deleteAsset(key);
                    }
                }
            }
            // The refresh task runs again before this.assets is replaced with the new map.
            this.refreshTask.run();

            this.assets = copyAssets(assets);
            if (fallbackDownloadConfig != null) {
                this.defaultDownloadConfig = fallbackDownloadConfig.copy();
            }
            if (assets.size() == 0) {
                this.log.verbose("setConfig Config is empty, skip");
                return;
            } else {
                // Remove-then-post leaves at most one queued downloadTask, however often setConfig
                // fires.
                WorkerThread.getInstance().remove(this.downloadTask);
                WorkerThread.getInstance().post(this.downloadTask);
                return;
            }
        }
        this.log.verbose("setConfig nothing to do");
    }

    @Override
    public final boolean onStreamReady(final String assetName, final InputStream assetStream) {
        if (assetStream == null) {
            this.log.logValue("data", null);
        } else {
            WorkerThread.getInstance().post(new StoreStreamTask(this, assetName, assetStream));
        }
        return true;
    }

    /**
     * Shuts down the current downloader, detaches this cache as its listener and clears the field,
     * so a later downloadNext starts from none.
     */
    public final void cancelDownload() {
        WorkerThread.getInstance().checkThread();
        if (this.downloader != null) {
            this.downloader.shutdown();
            this.downloader.removeListener();
            this.downloader = null;
        }
    }

    protected final void notifyListeners(String assetName) {
        WorkerThread.getInstance().checkThread();

        this.log.verbose("notifyListeners " + assetName);
        LinkedList<AssetUpdateListener> ls = this.listeners.get(assetName);
        if (ls != null) {
            for (AssetUpdateListener listener : ls) {
                listener.onAssetUpdated(assetName);
            }
        }
    }

    public final byte[] readAsset(String assetName) {
        WorkerThread.getInstance().checkThread();
        return this.storage.readAsset(assetName);
    }

    /**
     * Returns null, not a File, when the storage's file does not exist on disk.
     */
    public final File getAssetFile(String assetName) {
        WorkerThread.getInstance().checkThread();
        File assetFile = this.storage.getAssetFile(assetName);
        if (assetFile.exists()) {
            return assetFile;
        }
        return null;
    }

    public final boolean hasAsset(String assetName) {
        WorkerThread.getInstance().checkThread();
        return this.storage.hasAsset(assetName);
    }

    /**
     * Has no thread check. Returns null when no config is set, when the name is unknown or when
     * the asset was never updated.
     */
    public final Long getUpdatedOn(String assetName) {
        if (this.assets == null) {
            return null;
        }
        AssetConfig assetConfig = this.assets.get(assetName);
        if (assetConfig == null) {
            return null;
        }
        return assetConfig.getUpdatedOn();
    }
}
