package com.obrorio.android.rewards;

import com.obrorio.android.events.Event;

/** The event whose flow gives the reward that goes with another event's flow. */
public class RewardEvent extends Event {

    /**
     * Takes only the name and listener, as any Event does; the type alone marks it as a reward
     * event.
     */
    public RewardEvent(String evtName, EventListener eventListener) {
        super(evtName, eventListener);
    }
}
