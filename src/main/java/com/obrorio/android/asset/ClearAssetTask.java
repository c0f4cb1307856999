package com.obrorio.android.asset;

/**
 * Runs on the worker thread: deletes the stored data and forgets when the asset was updated.
 */
final class ClearAssetTask implements Runnable {
    private final AssetCache owner;
    private final String assetName;

    ClearAssetTask(AssetCache owner, String assetName) {
        this.owner = owner;
        this.assetName = assetName;
    }

    @Override
    public void run() {
        owner.storage.deleteAsset(assetName);
        // assets is null until assets are configured; the stored data is deleted either way.
        AssetConfig config = owner.assets == null ? null : owner.assets.get(assetName);
        if (config != null) {
            config.setUpdatedOn(null);
        }
    }
}
