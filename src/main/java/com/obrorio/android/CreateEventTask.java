/*
 * Runnable that Obrorio.createEvent posts to the worker thread: it prepares the event task with
 * the owner's services and the per-event config from settings, then registers the task in
 * pendingEvents, a step that checks it is on the worker thread.
 */
package com.obrorio.android;

import com.obrorio.android.event.EventTask;

import org.json.JSONObject;

final class CreateEventTask implements Runnable {
    private Obrorio owner;
    private EventTask event;
    private JSONObject body;
    private String eventName;

    CreateEventTask(Obrorio owner, EventTask event, JSONObject body, String eventName) {
        this.owner = owner;
        this.event = event;
        this.body = body;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        event.prepare(
                body,
                owner.brain,
                owner.urlBuilder,
                owner.tracker,
                owner.settings.getEventConfig(eventName, owner.sdkRegistry),
                owner.rewardsManager);
        owner.registerEvent(event);
    }
}
