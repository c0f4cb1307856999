package com.obrorio.android;

/**
 * Starts the AdColony SDK on the worker thread.
 */
final class AdColonyInitTask implements Runnable {
    private final Obrorio owner;

    AdColonyInitTask(Obrorio owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Assumes the owner holds an AdColony adapter; with none, this throws.
        owner.adColony.start();
    }
}
