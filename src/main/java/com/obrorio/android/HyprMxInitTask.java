package com.obrorio.android;

/**
 * Starts the HyprMX SDK on the worker thread.
 */
final class HyprMxInitTask implements Runnable {
    private final Obrorio owner;

    HyprMxInitTask(Obrorio owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Assumes the owner holds a HyprMX adapter; with none, this throws.
        owner.hyprMx.start();
    }
}
