package com.obrorio.android.asset;

import com.obrorio.android.util.IoUtils;

import java.io.InputStream;

/**
 * Runs on the worker thread: stores the stream and closes it, sets the asset's update time,
 * notifies its subscribers, then picks the next download.
 */
class StoreStreamTask implements Runnable {
    private final AssetCache owner;
    private final String assetName;
    private final InputStream stream;

    StoreStreamTask(AssetCache owner, String assetName, InputStream stream) {
        this.owner = owner;
        this.assetName = assetName;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            owner.storage.saveAsset(assetName, stream);
        } finally {
            // Closed even when saving throws; in that case the steps below are skipped.
            IoUtils.closeQuietly(stream);
        }
        // Without configured assets, no update time is set and no next download is picked, but
        // listeners are still notified.
        AssetConfig config = owner.assets == null ? null : owner.assets.get(assetName);
        if (config != null) {
            config.setUpdatedOn(IoUtils.currentTimeSeconds());
        }
        owner.notifyListeners(assetName);
        if (owner.assets != null) {
            owner.downloadNext();
        }
    }
}
