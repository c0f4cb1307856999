/*
 * On the worker thread, reads rewards from the configuration manager's current config and passes
 * each new one to the app's listener. It records each id through the data provider, which also
 * answers getCompletionIds. Afterwards it hands itself to the URL builder as the reward config.
 * Readiness comes from the brain.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.DataProvider;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.ConfigurationManager;
import com.obrorio.android.event.EventTask;
import com.obrorio.android.log.Logger;
import com.obrorio.android.sdk.Tracker;
import com.obrorio.android.storage.UrlBuilder2;
import com.obrorio.android.tracking.EventTracker;
import com.obrorio.android.util.WorkerThread;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the configured rewards ("rewards", each with a numeric "id") to the app once each, and
 * keeps the ids of those handed out.
 */
public final class RewardsManager implements RewardConfig {
    public interface RewardsListener {
        void onReward(JSONObject reward);
    }

    private final Logger log = Logger.getInstance().forObject(this);
    private final DataProvider dataProvider;
    private final UrlBuilder2 urlBuilder;
    private final Brain brain;
    private final ConfigurationManager configuration;
    /**
     * Volatile because the app sets it on its own thread while flush reads it on the worker
     * thread.
     */
    private volatile RewardsListener listener;

    public RewardsManager(EventTracker.RequestFactory requestFactory, DataProvider dataProvider, UrlBuilder2 urlBuilder, Brain brain, Tracker tracker, EventTask.Listener eventListener, ConfigurationManager configuration) {
        this.dataProvider = dataProvider;
        this.urlBuilder = urlBuilder;
        this.brain = brain;
        this.configuration = configuration;
    }

    public void setRewardsListener(RewardsListener listener) {
        this.listener = listener;
    }

    /**
     * True once the brain has loaded.
     */
    public boolean isReady() {
        return this.brain.isReady();
    }

    @Override
    public Set<Long> getCompletionIds() {
        return this.dataProvider.getCompletionIds();
    }

    /**
     * On the worker thread: hands each configured reward not yet completed to the listener, keeps
     * its id, and gives the URL builder the completion ids again.
     */
    public void flush() {
        // The work is queued, so flush returns before any reward is handed out; two calls queue
        // two passes that run one after the other.
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Read once, so a listener set during the pass does not change who receives this
                // pass's rewards.
                RewardsListener listener = RewardsManager.this.listener;
                if (listener == null) {
                    log.warn("no rewards listener, skip flush");
                    return;
                }
                JSONObject config = configuration.getConfig();
                // A missing config or "rewards" array leaves the loop empty, but the URL builder
                // is still updated below.
                JSONArray rewards = config != null ? config.optJSONArray("rewards") : null;
                Set completed = getCompletionIds();
                for (int i = 0; rewards != null && i < rewards.length(); i++) {
                    JSONObject reward = rewards.optJSONObject(i);
                    // Entries that are not objects or lack "id" are skipped, and optLong gives 0
                    // for an id that is not a number. Example: with rewards [{"id":1},{"id":2}]
                    // and completed {1}, only id 2 is handed out, the stored ids become {1,2}, and
                    // a second flush hands out nothing.
                    if (reward != null && reward.has("id") && !completed.contains(reward.optLong("id"))) {
                        listener.onReward(reward);
                        // Stored only after the listener returns, so if onReward throws, this id
                        // is not kept.
                        dataProvider.addCompletionId(reward.optLong("id"));
                    }
                }
                urlBuilder.setRewardConfig(RewardsManager.this);
            }
        });
    }
}
