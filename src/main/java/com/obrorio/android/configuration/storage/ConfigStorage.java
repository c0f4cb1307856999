/*
 * Reads and saves one configuration per scope. A read can fail on I/O or parsing, a save only on
 * I/O.
 */
package com.obrorio.android.configuration.storage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConfigStorage {
    JSONObject readConfig(ConfigScope scope) throws IOException, JSONException;

    void saveConfig(ConfigScope scope, JSONObject config) throws IOException;

    boolean hasConfigs();
}
