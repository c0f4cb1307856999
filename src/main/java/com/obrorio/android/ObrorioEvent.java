package com.obrorio.android;

import com.obrorio.android.event.EventTask;

/**
 * The event createEvent hands the app. It is its task's parent, and keeps the task alive while
 * the app holds it: the SDK itself holds tasks only weakly.
 */
public final class ObrorioEvent {
    /**
     * This strong reference is what keeps the task alive.
     */
    private final EventTask task;

    ObrorioEvent(EventTask task) {
        this.task = task;
        task.setParent(this);
    }
}
