/*
 * Callback that receives an event's type string and its JSON body.
 */
package com.obrorio.android.storage;

import org.json.JSONObject;

public interface EventListener {
    void onEvent(String type, JSONObject body);
}
