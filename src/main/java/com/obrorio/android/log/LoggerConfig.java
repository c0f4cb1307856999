package com.obrorio.android.log;

import android.util.Log;

/**
 * Settings handed to Logger.configure: the lowest android.util.Log level that is written, taken
 * from the given config, or INFO without one.
 */
public final class LoggerConfig {
    private int level;

    public LoggerConfig(LoggerConfig base) {
        // Copies the level, so a later setLevel here leaves the base unchanged.
        this.level = base != null ? base.level : Log.INFO;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
