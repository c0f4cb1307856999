package com.obrorio.android.log;

import android.util.Log;

/**
 * The SDK's one logger. Every line goes to android.util.Log under the "Obrorio" tag, prefixed with
 * the class that wrote it; lines below the configured level (android.util.Log's levels) are dropped.
 */
public final class Logger {
    private static final String TAG = "Obrorio";
    private static final Logger instance = new Logger("");
    /**
     * Shared by every logger, so configure changes all of them at once, including those already
     * handed out.
     */
    private static volatile int level = new LoggerConfig(null).getLevel();

    private final String prefix;

    private Logger(String prefix) {
        this.prefix = prefix;
    }

    public static Logger getInstance() {
        return instance;
    }

    public static void configure(LoggerConfig config) {
        level = config.getLevel();
    }

    public Logger forObject(Object owner) {
        // A new logger on each call. Only the prefix differs, e.g. "[Stopwatch] ".
        return new Logger("[" + owner.getClass().getSimpleName() + "] ");
    }

    public void verbose(String message) {
        write(Log.VERBOSE, message);
    }

    public void debug(String message) {
        write(Log.DEBUG, message);
    }

    public void info(String message) {
        write(Log.INFO, message);
    }

    public void warn(String message) {
        write(Log.WARN, message);
    }

    public void error(Throwable error) {
        write(Log.ERROR, Log.getStackTraceString(error));
    }

    public void logValue(String key, Object value) {
        write(Log.DEBUG, key + " = " + value);
    }

    private void write(int priority, String message) {
        // Android levels rise from VERBOSE (2) to ERROR (6), so level INFO (4) lets INFO, WARN and
        // ERROR through.
        if (priority >= level) {
            Log.println(priority, TAG, this.prefix + message);
        }
    }
}
