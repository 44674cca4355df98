package com.obrorio.android.combus;

/** Asks a beacon whether messages are waiting. */
public interface BeaconClient {

    interface EventListener {
        /**
         * One answer of the beacon: either lastId (nothing new; the last message id to keep), or
         * the id of a waiting message with the name of the store that holds it.
         */
        void onBeaconResponse(Long lastId, Long messageId, String storeName);
    }

    /**
     * Listeners added after ping() miss any answer already delivered.
     */
    void addEventListener(EventListener listener);

    /** Pings every freqSecs with the last message id seen; skipFirstPing waits one interval first. */
    void ping(long lastMsgId, int freqSecs, boolean skipFirstPing);

    /** Stops pinging; no listener hears from this client afterwards. */
    void shutdown();
}
