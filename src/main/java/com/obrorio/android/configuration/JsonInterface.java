/*
 * Wraps a JSONObject without copying it, so every write goes straight into the caller's object.
 * copy and merge make deep copies by a string round trip. equals compares content structurally,
 * and hashCode uses the key count so it agrees with equals.
 */
package com.obrorio.android.configuration;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed look-ups over one JSONObject. A missing or null key gives the default, and putting a null
 * value removes the key. Equal when the content is, whatever the key order.
 */
public final class JsonInterface {
    /**
     * Package-visible so configs such as UrlConfig can read raw arrays directly.
     */
    final JSONObject object;

    public JsonInterface(JSONObject object) {
        this.object = object != null ? object : new JSONObject();
    }

    /**
     * Turns a parse error into an unchecked IllegalArgumentException, so a malformed defaultJson
     * fails at run time.
     */
    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void set(String key, Object value) {
        try {
            // put rejects a null key or a non-finite number with JSONException, which is rethrown
            // unchecked.
            this.object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean has(String key) {
        return this.object.has(key);
    }

    public boolean isEmpty() {
        return this.object.length() == 0;
    }

    /**
     * The nested object under key. When there is none, defaultJson is put there first, so changes
     * made through the returned wrapper are part of this one.
     */
    public JsonInterface getObject(String key, String defaultJson) {
        // optJSONObject also returns null for a value that is not an object, so {"a":"x"} with
        // getObject("a", "{}") overwrites "a" with {}.
        JSONObject nested = this.object.optJSONObject(key);
        if (nested == null) {
            // Each call parses a fresh default, so two callers never share one default object.
            nested = parse(defaultJson);
            set(key, nested);
        }
        return new JsonInterface(nested);
    }

    /**
     * A deep copy, with the keys of defaults that this one lacks.
     */
    public JsonInterface copy(JSONObject defaults) {
        // The string round trip makes nested objects and arrays new as well, so edits to the copy
        // never reach this one.
        JsonInterface copy = new JsonInterface(parse(this.object.toString()));
        if (defaults != null) {
            JSONObject added = parse(defaults.toString());
            for (Iterator<String> keys = added.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key already present keeps its value: {"a":1} with defaults {"a":2,"b":3} gives
                // {"a":1,"b":3}.
                if (!copy.has(key)) {
                    copy.set(key, added.opt(key));
                }
            }
        }
        return copy;
    }

    /**
     * Puts a deep copy of every key of other here.
     */
    void merge(JsonInterface other) {
        // Replaces only top-level keys: {"t":{"a":1}} merged with {"t":{"b":2}} gives
        // {"t":{"b":2}}.
        JSONObject added = parse(other.object.toString());
        for (Iterator<String> keys = added.keys(); keys.hasNext(); ) {
            String key = keys.next();
            set(key, added.opt(key));
        }
    }

    private boolean isSet(String key) {
        // JSONObject.NULL counts as unset, so a stored null gives the default rather than 0 or
        // "null".
        return this.object.has(key) && !this.object.isNull(key);
    }

    public Integer getInt(String key, Integer defaultValue) {
        // optInt coerces the value: 7.9 gives 7, the string "7" gives 7, and a non-numeric value
        // gives 0, not the default.
        return isSet(key) ? Integer.valueOf(this.object.optInt(key)) : defaultValue;
    }

    public Long getLong(String key, Long defaultValue) {
        return isSet(key) ? Long.valueOf(this.object.optLong(key)) : defaultValue;
    }

    public Double getDouble(String key, Double defaultValue) {
        return isSet(key) ? Double.valueOf(this.object.optDouble(key)) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        // Any set value comes back in string form, so the number 5 gives "5".
        return isSet(key) ? this.object.optString(key) : defaultValue;
    }

    public void putInt(String key, Integer value) {
        set(key, value);
    }

    public void putLong(String key, Long value) {
        set(key, value);
    }

    public void putString(String key, String value) {
        set(key, value);
    }

    public void remove(String key) {
        this.object.remove(key);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            // Equal sizes, plus every key of x found in y, mean the two key sets are the same.
            if (x.length() != y.length()) {
                return false;
            }
            for (Iterator<String> keys = x.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!y.has(key) || !same(x.opt(key), y.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            // Arrays compare element by element, so order matters.
            for (int i = 0; i < x.length(); i++) {
                if (!same(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Leaves compare by string form: the integer 1 equals the string "1", but 1 and 1.0
        // differ.
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JsonInterface && same(this.object, ((JsonInterface) other).object);
    }

    @Override
    public int hashCode() {
        // Content-equal objects always have the same key count, so this agrees with equals, though
        // all objects of one size collide.
        return this.object.length();
    }

    @Override
    public String toString() {
        return this.object.toString();
    }
}
