package com.obrorio.android.rewards;

import java.util.Set;

/**
 * Implemented by RewardsManager, which reads the ids from its data provider.
 */
public interface RewardConfig {
    /**
     * The ids of the rewards already handed out.
     */
    Set<Long> getCompletionIds();
}
