package com.obrorio.android;

import com.obrorio.android.storage.UrlBuilder2;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the video ad networks the owner holds an adapter for.
 */
final class UrlBuilderListener implements UrlBuilder2.LoadedVideos {
    private final Obrorio owner;

    UrlBuilderListener(Obrorio owner) {
        this.owner = owner;
    }

    @Override
    public Set<String> getLoadedVideoIds() {
        // LinkedHashSet keeps the order adcolony, then hyprmx. A network with a null adapter is
        // left out; with neither, the set is empty.
        Set<String> ids = new LinkedHashSet<String>();
        if (owner.adColony != null) {
            ids.add("adcolony");
        }
        if (owner.hyprMx != null) {
            ids.add("hyprmx");
        }
        return ids;
    }
}
