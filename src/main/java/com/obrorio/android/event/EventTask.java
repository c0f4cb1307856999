package com.obrorio.android.event;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.log.Logger;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.sdk.Tracker;
import com.obrorio.android.storage.UrlBuilder2;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * One event the app asked for, prepared on the worker thread with the SDK's parts and the info it
 * was created with. Its parent, the event handed to the app, is held weakly.
 */
public final class EventTask {
    public interface Listener {
        void onEventMessage(EventTask event, String details);

        boolean isEventAllowed(EventTask event);

        void onEventOpened(EventTask event);

        void onEventClosed(EventTask event);
    }

    private final Logger log = Logger.getInstance().forObject(this);
    private final String name;
    private final Listener listener;
    /**
     * Starts as an empty reference, so getParent is null until setParent. The weak reference lets
     * the app's event be collected once the app drops it.
     */
    private volatile WeakReference<Object> parent = new WeakReference<Object>(null);
    /**
     * Volatile so values written by prepare on the worker thread are seen by other threads.
     */
    private volatile String infoJson;
    private volatile boolean dirty;

    private Brain brain;
    private UrlBuilder2 urlBuilder;
    private Tracker tracker;
    private JSONObject eventConfig;
    private RewardsManager rewardsManager;

    public EventTask(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The text of the info JSON the event was prepared with.
     */
    public String getInfoJson() {
        return this.infoJson;
    }

    public Object getParent() {
        return this.parent.get();
    }

    public void setParent(Object parent) {
        this.parent = new WeakReference<Object>(parent);
    }

    public void prepare(JSONObject body, Brain brain, UrlBuilder2 urlBuilder, Tracker tracker, JSONObject eventConfig, RewardsManager rewardsManager) {
        this.brain = brain;
        this.urlBuilder = urlBuilder;
        this.tracker = tracker;
        this.eventConfig = eventConfig;
        this.rewardsManager = rewardsManager;
        // Kept as text, so later changes to body do not alter the info this event was prepared
        // with.
        this.infoJson = body.toString();
        this.dirty = false;
    }

    public void trace(String message) {
        this.log.verbose(this.name + ": " + message);
        // Every trace reaches the listener whatever the log level. The listener must not be null.
        this.listener.onEventMessage(this, message);
    }

    /**
     * Marks the event for preparing again.
     */
    public void markDirty(String reason) {
        this.dirty = true;
        trace(reason);
    }
}
