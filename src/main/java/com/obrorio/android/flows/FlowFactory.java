package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.Event;

/** Makes flow configs and flows; the caller hands it in with the EventConfig. */
public interface FlowFactory {
    FlowConfig createFlowConfig(JsonInterface node);

    /**
     * The flow gets the runner it will run under and the event it belongs to.
     */
    Flow createFlow(FlowConfig config, FlowRunner runner, Event event);
}
