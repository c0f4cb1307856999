package com.obrorio.android;

/**
 * Runs on the worker thread after the permission step: hands the URL builder the device, the user
 * and the rewards, the asset cache the partials dir of the external store, and only then the asset
 * manager the current configuration, so no asset URL is built before.
 */
final class StartupTask implements Runnable {
    private final Obrorio owner;

    StartupTask(Obrorio owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.urlBuilder.setDeviceInfo(owner.deviceInfo);
        owner.urlBuilder.setConfigs(owner.settings.getUserProfile(), null, null);
        owner.urlBuilder.setRewardConfig(owner.rewardsManager);
        owner.assetCache.setPartialsDir(owner.cacheManager.getPartialsDir());
        // Must stay last: the URL builder and the partials dir are set above before any asset URL
        // is built.
        owner.assetManager.start(owner.configuration.getConfig());
    }
}
