/*
 * Routes JSON messages to listeners registered per event type: addListener files each listener
 * under a type string, and dispatch reads the type from the message's header object and hands the
 * optional body to that type's listeners in registration order. A message without a header object
 * or a type string is logged and reaches no listener.
 */
package com.obrorio.android.storage;

import com.obrorio.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDispatcher {

    /**
     * Maps a type to its listeners in registration order; a listener added twice for one type is
     * called twice.
     */
    private Map<String, ArrayList<EventListener>> listeners;

    public EventDispatcher() {
        this.listeners = new HashMap<String, ArrayList<EventListener>>();
    }

    public final void addListener(String type, EventListener listener) {
        ArrayList<EventListener> typeListeners;
        if((typeListeners = this.listeners.get(type)) != null) {
            typeListeners.add(listener);
        } else {
            typeListeners = new ArrayList<EventListener>();
            typeListeners.add(listener);
            this.listeners.put(type, typeListeners);
        }
    }

    public final void dispatch(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject("header");
            String type = header.getString("type");
            // A missing body is passed as null, so listeners must accept a null body.
            JSONObject body = message.has("body")?message.getJSONObject("body"):null;
            ArrayList<EventListener> typeListeners = this.listeners.get(type);
            if(typeListeners != null) {
                Iterator<EventListener> iterator = typeListeners.iterator();

                while(iterator.hasNext()) {
                    EventListener listener = iterator.next();
                    listener.onEvent(type, body);
                }
            }
        } catch (JSONException e) {
            Logger.getInstance().forObject(this).error(e);
        }
    }

}
