package com.obrorio.android.storage;

import android.content.Context;

/**
 * Storage rooted in the app's internal files dir.
 */
public final class AssetFileStorage extends FileStorage {

    private final Context context;

    public AssetFileStorage(Context context) {
        this.context = context;
    }

    @Override
    protected final String getBaseDir() {
        return this.context.getFilesDir().getAbsolutePath();
    }
}
