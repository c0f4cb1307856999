package com.obrorio.android.configuration.storage;

/**
 * The scopes a configuration is stored under, each in config/<scope>.json.
 */
public enum ConfigScope {
    /**
     * The only scope; the configuration manager reads and saves under it.
     */
    SDK
}
