package com.obrorio.android.rewards;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.events.Event;

import java.util.Map;

/** Makes the reward event that goes with an event; the caller hands it in. */
public interface RewardsManager {
    /** A reward event, already initialised, for the event of that name and info. */
    RewardEvent createSubordinateRewardEvent(String eventName, Map<String, Object> info, Brain brain, Event.EventListener listener);
}
