package com.obrorio.android.params;

import java.util.Collection;

/**
 * The app's own state, sent as custom params.
 */
public interface StateInfo {
    /**
     * getValue is meant to be called with keys from getKeys.
     */
    Collection<String> getKeys();

    String getValue(String key);
}
