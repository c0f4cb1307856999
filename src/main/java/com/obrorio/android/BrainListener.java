/*
 * Relays Brain callbacks to the owning Obrorio's list of pending event tasks. When the brain
 * becomes ready, every live task is marked dirty. On an update, the configuration is refreshed
 * first, and then only tasks whose names appear in the dirty list are marked. Both walks hold the
 * owner's monitor, the same lock that registerEvent and createEvent take, so the list cannot
 * change during iteration.
 */
package com.obrorio.android;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.event.EventTask;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class BrainListener implements Brain.Listener {
    private Obrorio owner;

    BrainListener(Obrorio owner) {
        this.owner = owner;
    }

    @Override
    public final void onBrainReady() {
        this.owner.logger.verbose("onBrainReady");

        synchronized (this.owner) {
            for (WeakReference<EventTask> eventRef : this.owner.pendingEvents) {
                EventTask event = eventRef.get();
                if (event != null) {
                    event.markDirty("dirty all events");
                }
            }
        }
    }

    @Override
    public final void onUpdate(JSONObject configs, List dirty) {
        if (configs != null) {
            this.owner.configuration.update(configs);
        }
        if (dirty != null && !dirty.isEmpty()) {

            synchronized (this.owner) {
                // An explicit iterator is used so that entries whose task has been
                // garbage-collected can be removed during the walk; onBrainReady skips such
                // entries but leaves them in the list.
                Iterator<WeakReference<EventTask>> it = this.owner.pendingEvents.iterator();
                while (it.hasNext()) {
                    WeakReference<EventTask> eventRef = it.next();
                    EventTask event = eventRef.get();
                    if (event == null) {
                        this.owner.logger.verbose("GC for event");
                        it.remove();
                    } else {
                        if (dirty.contains(event.getName())) {
                            event.markDirty("dirty event");
                        }
                    }
                }
            }
        }
    }
}
