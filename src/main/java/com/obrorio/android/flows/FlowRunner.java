package com.obrorio.android.flows;

import com.obrorio.android.events.Event;

/** Runs an event's flows; the caller hands it in. */
public interface FlowRunner {
    enum State {
        Available, Busy
    }

    /**
     * Available or Busy; callers read it before handing the runner a new fire().
     */
    State getState();

    /** Runs the flows in order, then calls onDone on the Obrorio thread. */
    void fire(Event event, Flow[] flows, Runnable onDone);

    /** Adds a flow to the ones being run. */
    void addFlow(Flow flow);
}
