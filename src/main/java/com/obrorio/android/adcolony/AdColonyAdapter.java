package com.obrorio.android.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.obrorio.android.AdColonyListener;

/**
 * The SDK's bridge to the AdColony ad SDK, which the app may bundle or not.
 */
public final class AdColonyAdapter {
    private final Activity activity;
    private AdColonyListener listener;

    public AdColonyAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether the AdColony SDK's classes are there.
     */
    public boolean isAvailable() {
        try {
            // Looked up by name so that an absent SDK gives false; LinkageError covers classes
            // present but not loadable.
            Class.forName("com.adcolony.sdk.AdColony");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public void setListener(AdColonyListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the ad SDK; runs on the worker thread.
     */
    public void start() {
        // Uses the activity given at construction, not the one passed to onResume.
        AdColony.configure(this.activity);
    }

    public void onResume(Activity activity) {
        AdColony.resume(activity);
    }

    public void onPause() {
        AdColony.pause();
    }

    public void setUserCustomId(String id) {
        AdColony.setCustomId(id);
    }
}
