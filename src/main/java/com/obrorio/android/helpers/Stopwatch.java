/*
 * Logs at debug level the time between start and stop under "Owner.operation", for example
 * "AssetManager.setConfig took 12 ms".
 */
package com.obrorio.android.helpers;

import com.obrorio.android.log.Logger;

/**
 * Times one operation and logs how long it took.
 */
public final class Stopwatch {
    private final Logger log = Logger.getInstance().forObject(this);
    private final String name;
    private long startedAt;

    public Stopwatch(Class owner, String operation) {
        this.name = owner.getSimpleName() + "." + operation;
    }

    public void start() {
        this.startedAt = System.nanoTime();
    }

    public void stop() {
        // Integer division truncates, so 1,999,999 ns logs "1 ms".
        this.log.debug(this.name + " took " + (System.nanoTime() - this.startedAt) / 1000000L + " ms");
    }
}
