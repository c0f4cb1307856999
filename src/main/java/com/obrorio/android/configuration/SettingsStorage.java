package com.obrorio.android.configuration;

import com.obrorio.android.sync.UserProfile;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds the settings in memory: the user profile, and the asset names and event configs of the
 * current configuration.
 */
public final class SettingsStorage {
    final UserProfile userProfile = new UserProfile();
    /**
     * Volatile and replaced whole, so a reader sees either the old value or the new one.
     */
    volatile Set<String> assetNames = Collections.emptySet();
    volatile JSONObject events = new JSONObject();
}
