package com.obrorio.android.brain;

import org.json.JSONObject;

/** Decides which flow an event shows; the caller hands it in. */
public interface Brain {
    boolean isReady();

    /**
     * The flow for the event with the given info (a JSON object as text): a flow config node, or
     * one with "native_api_offers" (an array of flow config nodes); null or one with "error" when
     * there is none.
     */
    JSONObject calculateCurrentFlow(String event, String jsonInfo);
}
