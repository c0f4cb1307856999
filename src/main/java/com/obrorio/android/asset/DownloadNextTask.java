/*
 * Runnable whose run asks the owning AssetCache to pick its next download.
 */
package com.obrorio.android.asset;

final class DownloadNextTask implements Runnable {
    private final AssetCache owner;

    DownloadNextTask(AssetCache owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.downloadNext();
    }
}
