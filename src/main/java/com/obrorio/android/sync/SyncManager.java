/*
 * Its stop only writes a verbose "stopped" line, which Logger drops unless the level was lowered
 * to VERBOSE.
 */
package com.obrorio.android.sync;

import android.app.Activity;

import com.obrorio.android.log.Logger;

public final class SyncManager {
    public static final class ResourceLoader {

        public ResourceLoader(Activity activity) {
        }
    }

    private final Logger log = Logger.getInstance().forObject(this);

    public SyncManager(ResourceLoader resourceLoader, Activity activity) {
    }

    public void stop() {
        this.log.verbose("stopped");
    }
}
