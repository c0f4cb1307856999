/*
 * Keeps one adapter of each kind; calling a setter again replaces the earlier adapter.
 */
package com.obrorio.android.sdk;

import android.app.Activity;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.cache.PersistentStore;
import com.obrorio.android.hyprmx.HyprMxAdapter;
import com.obrorio.android.storage.UrlBuilder2;

/**
 * The ad SDK adapters the app set up before init.
 */
public final class SdkRegistry {
    /**
     * Null until setAdColony is called.
     */
    private AdColonyAdapter adColony;
    private HyprMxAdapter hyprMx;

    public SdkRegistry(Activity activity, UrlBuilder2 urlBuilder, PersistentStore persistence) {
    }

    public void setAdColony(AdColonyAdapter adColony) {
        this.adColony = adColony;
    }

    public void setHyprMx(HyprMxAdapter hyprMx) {
        this.hyprMx = hyprMx;
    }
}
