/*
 * Stores assets, configs and a partials directory under the app's external files directory, and
 * clean removes partials along with the directories FileStorage cleans.
 */
package com.obrorio.android.storage;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

public final class PartialsStorage extends FileStorage {

    private static final String partialsDirName = "partials";

    private final Context context;

    public PartialsStorage(Context context) {
        this.context = context;
    }

    @Override
    @Nullable
    protected final String getBaseDir() {
        // Gives null when no external files directory is available; FileStorage then builds paths
        // with a null parent, which resolve the child name as a relative path.
        File externalFilesDir = this.context.getExternalFilesDir(null);
        return externalFilesDir != null?externalFilesDir.getAbsolutePath():null;
    }

    @Override
    public final void clean() {
        super.clean();
        deleteRecursively(new File(this.getBaseDir(), partialsDirName));
    }

    public final File getPartialsDir() {
        return this.getOrCreateDir(partialsDirName);
    }

}
