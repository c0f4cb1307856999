package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * A config kept in its JSON, which it shares with whoever handed it in; without one it starts from
 * getDefaults(). Two configs of one class are equal when their JSON content is.
 */
public abstract class BaseConfig {
    public final JsonInterface json;

    protected BaseConfig(JsonInterface json) {
        // getDefaults runs inside this constructor, before subclass fields are set, so it must not
        // use them. A null default gives an empty object.
        this.json = json != null ? json : new JsonInterface(getDefaults());
    }

    public abstract JSONObject getDefaults();

    /**
     * Takes over every key that other sets.
     */
    public void update(BaseConfig other) {
        if (other != null) {
            this.json.merge(other.json);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && this.json.equals(((BaseConfig) other).json);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal JSON content always has the same key count.
        return this.json.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + this.json;
    }
}
