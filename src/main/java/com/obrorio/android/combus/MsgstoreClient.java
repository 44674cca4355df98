package com.obrorio.android.combus;

import java.util.ArrayList;

import org.json.JSONObject;

/** Fetches messages from a message store. */
public interface MsgstoreClient {

    /**
     * The lastId of a response is what the next call passes as lastMsgId, so fetches resume after
     * it.
     */
    interface EventListener {
        /** The messages after the last id ({"id", "data", "should_ack"} each) and the new last id. */
        void onMsgstoreResponse(JSONObject[] msgs, long lastId);

        /**
         * No messages come with an error, and the stored last id stays as it was.
         */
        void onMsgstoreError();
    }

    void addEventListener(EventListener listener);

    /**
     * After initialDelaySecs fetches the messages after lastMsgId, acknowledging ackIds (may be
     * null); signalMessageId is the id the beacon signalled, if any.
     */
    void downloadMsgs(ArrayList<Long> ackIds, double initialDelaySecs, long lastMsgId, Long signalMessageId);

    /** Cancels the fetch; no listener hears from this client afterwards. */
    void shutdown();
}
