package com.obrorio.android.hyprmx;

import android.app.Activity;

import com.hyprmx.android.sdk.HyprMX;
import com.obrorio.android.HyprMxListener;

/**
 * The SDK's bridge to the HyprMX ad SDK, which the app may bundle or not.
 */
public final class HyprMxAdapter {
    private final Activity activity;
    private HyprMxListener listener;

    public HyprMxAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether the HyprMX SDK's classes are there.
     */
    public boolean isAvailable() {
        try {
            // Probing by name gives false here instead of a NoClassDefFoundError at first use.
            // LinkageError covers classes that are present but cannot load.
            Class.forName("com.hyprmx.android.sdk.HyprMX");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public void setListener(HyprMxListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the ad SDK; runs on the worker thread.
     */
    public void start() {
        // Call only after isAvailable returned true.
        HyprMX.initialize(this.activity);
    }
}
