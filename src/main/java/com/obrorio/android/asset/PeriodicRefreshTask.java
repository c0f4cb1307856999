package com.obrorio.android.asset;

/**
 * Runs on the worker thread every ten minutes: schedules the next run and, once assets are
 * configured, picks the next download again.
 */
final class PeriodicRefreshTask implements Runnable {
    private final AssetCache owner;

    PeriodicRefreshTask(AssetCache owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Rescheduled first, so the refresh keeps running even if downloadNext throws.
        owner.scheduleRefresh();
        if (owner.assets != null) {
            owner.downloadNext();
        }
    }
}
