package com.obrorio.android.cache;

import com.obrorio.android.storage.PartialsStorage;
import com.obrorio.android.storage.UrlBuilder2;

import java.io.File;

/**
 * Holds the external store, where downloads are cached while they are partial.
 */
public final class CacheManager {
    private final PartialsStorage partialsStorage;

    public CacheManager(UrlBuilder2 urlBuilder, PartialsStorage partialsStorage, File configDir) {
        this.partialsStorage = partialsStorage;
    }

    /**
     * Delegates on each call; nothing is cached here.
     */
    public File getPartialsDir() {
        return this.partialsStorage.getPartialsDir();
    }
}
