/*
 * Runs a message loop that pings a beacon, fetches messages from a message store and passes their
 * data to registered listeners. After setConfig accepts complete configs, a beacon client pings.
 * Its reply either records a new last message id and pings again, or names a store, which leads to
 * a message-store download after a random delay. The store reply updates the last id, dispatches
 * each message, and then either acknowledges the flagged ids with another store call or returns to
 * beacon pinging. All client creation and reply handling is posted to the Obrorio thread, and each
 * step first calls shutdown on the current clients.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

public class ComBus implements BeaconClient.EventListener, MsgstoreClient.EventListener {

    public interface MessageListener {
        void onMessage(JSONObject data);
    }

    private BeaconClient beaconClient;
    private MsgstoreClient msgstoreClient;
    private Logger logger;
    private StateBasicConfig userConfig;
    private ComBusConfig config;
    private List<MessageListener> newMessageListeners;
    /**
     * Recorded by schedulePingMsgstore and passed back unchanged when acknowledging in
     * onMsgstoreResponse, so the acknowledgement request carries the signal id that started the
     * download.
     */
    private Long lastSignalMessageId;
    private DownloaderConfig alternativeDownloaderConfig;

    public ComBus() {
        logger = Logger.getRootLogger().createChildLogger(this);
        newMessageListeners = new ArrayList<MessageListener>();

        getObrorioThread().check();
        logger.d("create");
    }

    /**
     * Relies on finalization to stop clients. shutdown() asserts the Obrorio thread, which the
     * finalizer thread may not be.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Callers must pass a non-null alternativeDownloaderConfig once the other configs are
     * complete, because it is compared by calling equals on it.
     */
    public void setConfig(StateBasicConfig userBasicConfig, ComBusConfig comBusConfig, 
            DownloaderConfig alternativeDownloaderConfig) {
        getObrorioThread().check();
        logger.v("initComBusConfig", (comBusConfig == null) ? null : comBusConfig.toJSONString());

        // ignore incomplete configs
        if ((userBasicConfig == null) || (comBusConfig == null) || 
                comBusConfig.getBeaconsConfig().getHosts().length == 0 || 
                comBusConfig.getMsgStoresConfig().getHosts().length == 0) {
            // An incomplete config returns without touching the stored configs or the running
            // clients. This guarantees that later host lists are non-empty for roundRobin.
            return;
        }

        boolean isSomethingChanged = false;

        if (!userBasicConfig.equals(userConfig)) {
            isSomethingChanged = true;
            userConfig = userBasicConfig.cloneConfig();
        }

        if (!comBusConfig.equals(config)) {
            isSomethingChanged = true;
            config = comBusConfig.cloneConfig();
        }

        if (!alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig)) {
            isSomethingChanged = true;
            this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
        }

        if (!isSomethingChanged) {
            logger.d("nothing to do");
        } else {
            // Each changed config is cloned before the restart, so later changes to the caller's
            // objects do not alter the stored state.
            shutdown();
            schedulePingBeacon(false);
        }
    }

    private void schedulePingBeacon(final boolean skipFirstPing) {
        logger.d("schedule beacon");
        logger.v("skipFirstPing", skipFirstPing);

        // Posting defers client creation to a later Obrorio-thread task, after the current one
        // finishes. The shutdown inside stops whichever client was active.
        getObrorioThread().post(new Runnable() {
            public void run() {
                shutdown();

                beaconClient = createBeaconClient();
                beaconClient.addEventListener(ComBus.this);
                // The ping starts from the stored last message id, which beacon and store replies
                // keep advancing.
                beaconClient.ping(config.getCombusLastMsgId(), config.getBeaconsConfig().getBeaconPingFreqSecs(), skipFirstPing);
            }
        });
    }

    private void schedulePingMsgstore(final ArrayList<Long> ackIds, final double initialDelaySecs, final Long signalMessageId) {
        logger.d("schedule msgstore");
        logger.v("ackIds", ackIds);
        logger.v("initialDelaySecs", initialDelaySecs);
        logger.v("signalMessageId", signalMessageId);
        // Set on the caller's thread before the post, so the posted task reads the id stored by
        // the most recent call.
        lastSignalMessageId = signalMessageId;

        getObrorioThread().post(new Runnable() {
            public void run() {
                shutdown();

                msgstoreClient = createMsgstoreClient();
                msgstoreClient.addEventListener(ComBus.this);
                msgstoreClient.downloadMsgs(ackIds, initialDelaySecs, config.getCombusLastMsgId(), lastSignalMessageId);
            }
        });
    }

    public void onMsgstoreResponse(final JSONObject[] msgs, final long lastId) {
        getObrorioThread().post(new Runnable() {
            public void run() {
                logger.d("msgstore response");
                for (JSONObject obj : msgs) {
                    logger.v("msg[]", obj);
                }
                logger.v("lastId", lastId);

                // The last id is stored before dispatch, so any later beacon ping or store request
                // starts from it even if some messages fail to parse.
                config.setCombusLastMsgId(lastId);
                ArrayList<Long> _ackMsgIds = new ArrayList<Long>();

                for (JSONObject msg : msgs) {
                    Long _id = null;
                    JSONObject _data = null;
                    try {
                        // The id is read before the data. A message whose data fails to parse is
                        // skipped entirely: it is neither dispatched nor acknowledged.
                        if (msg.has("should_ack") && msg.getBoolean("should_ack")) {
                            _id = msg.getLong("id");
                        }
                        _data = msg.getJSONObject("data");
                    } catch (JSONException e) {
                        logger.e("unable to parse message");
                        logger.e(e);
                    }

                    if (_data != null) {
                        if (_id != null) {
                            _ackMsgIds.add(_id);
                            logger.v("to ack: " + _id);
                        }

                        onMessage(_data);
                    }
                }

                // If no messages to acknowledge there is nothing to do here
                if (_ackMsgIds.size() == 0) {
                    schedulePingBeacon(false);
                } else {
                    // Acknowledgements are sent at once with zero delay. The store reply to that
                    // call runs this handler again, and the loop returns to the beacon when
                    // nothing needs acknowledging.
                    schedulePingMsgstore(_ackMsgIds, 0, lastSignalMessageId);
                }
            }
        });
    }

    /**
     * A store failure drops any pending acknowledgements and resumes beacon pinging without
     * skipping the first ping.
     */
    public void onMsgstoreError() {
        schedulePingBeacon(false);
    }

    public void onBeaconResponse(final Long lastId, final Long messageId, final String storeName) {
        getObrorioThread().post(new Runnable() {
            public void run() {
                logger.v("beacon response lastId", lastId);
                logger.v("messageId", messageId);
                logger.v("s", storeName);

                // A lastId reply takes precedence over a store name: the id is recorded and the
                // beacon pings again.
                if (lastId != null) {
                    config.setCombusLastMsgId(lastId);
                    schedulePingBeacon(true);
                } else if (storeName != null) {
                    // Ignore old messages
                    if ((messageId == null) || (messageId > config.getCombusLastMsgId())) {
                        // With a store delay of 30 seconds and Math.random() returning 0.25, the
                        // download waits 7.5 seconds. A delay of zero or less means an immediate
                        // download.
                        Double delayedDownloadMaxSecs = (double) config.getMsgStoresConfig().getDelayedDownloadSecs(storeName);
                        if (delayedDownloadMaxSecs != null && delayedDownloadMaxSecs > 0) {
                            double delaySecs = Math.random() * delayedDownloadMaxSecs;
                            logger.d("delayed download schedule");
                            logger.v("delaySecs=" + delaySecs);
                            delayedDownloadMaxSecs = delaySecs;
                        } else {
                            delayedDownloadMaxSecs = 0.0;
                        }
                        schedulePingMsgstore(null, delayedDownloadMaxSecs, messageId);
                    } else {
                        // A message id at or below the stored last id is treated as old, so no
                        // download is made.
                        schedulePingBeacon(true);
                    }
                } else {
                    logger.w("unexpected result is received from beacon, reschedule");
                    schedulePingBeacon(true);
                }
            }
        });
    }

    /**
     * Both clients are stopped but their references are kept. The next scheduled ping or download
     * replaces them.
     */
    public void shutdown() {
        getObrorioThread().check();

        if (beaconClient != null) {
            beaconClient.shutdown();
        }
        if (msgstoreClient != null) {
            msgstoreClient.shutdown();
        }
    }

    /**
     * Keying on the app key and sid picks the same beacon host for a given user on every call.
     */
    protected BeaconClient createBeaconClient() {
        ConnectionStringParser parser = new ConnectionStringParser(
                roundRobin(userConfig.getAppKey() + ":" + userConfig.getSid(), 
                        config.getBeaconsConfig().getHosts()));

        return new BeaconUdpClient(userConfig, parser.getHost(), parser.getPort());
    }

    protected MsgstoreClient createMsgstoreClient() {
        ConnectionStringParser parser = new ConnectionStringParser(
                roundRobin(userConfig.getAppKey() + ":" + userConfig.getSid(), 
                        config.getMsgStoresConfig().getHosts()));

        DownloaderConfig downloaderConfig = config.getMsgStoresConfig().getDownloadConfig();
        // if downloader config is set by default value use default config instead
        if (downloaderConfig.isDefault()) {
            downloaderConfig = this.alternativeDownloaderConfig;
            logger.d("use alternative downloader config");
        }

        return new MsgstoreHttpClient(parser.getHost(), parser.getPort(), userConfig, downloaderConfig);
    }

    /**
     * The Adler32 checksum of the key, taken modulo the host count, selects the index. For
     * example, a checksum of 10 with 3 hosts gives index 1. Because the checksum is non-negative,
     * the index stays within range.
     */
    protected static <T> T roundRobin(String key, T[] hosts) {
        Adler32 adler = new Adler32();
        adler.update(key.getBytes());
        int idx = (int) (adler.getValue() % hosts.length);
        return hosts[idx];
    }

    protected static class ConnectionStringParser {
        private String host;
        private int port;

        /**
         * Splits at the first colon, so "host:8080" gives host "host" and port 8080. A string with
         * no colon makes substring throw, and a non-numeric port makes parseInt throw.
         */
        ConnectionStringParser(String connectionString) {
            int idx = connectionString.indexOf(':');
            this.host = connectionString.substring(0, idx);
            this.port = Integer.parseInt(connectionString.substring(idx + 1));
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    public void addMessageListener(MessageListener listener) {
        getObrorioThread().check();
        newMessageListeners.add(listener);
    }

    /**
     * Dispatch is posted again, so listeners run after the current store-response task has
     * scheduled its next request.
     */
    private void onMessage(final JSONObject data) {
        getObrorioThread().post(new Runnable() {
            public void run() {
                logger.d("new message");
                logger.v("data", data);
                // Listeners are called on the Obrorio thread, one post per message, in the order
                // the messages arrived.
                synchronized (ComBus.this) {
                    for (MessageListener listener : newMessageListeners) {
                        listener.onMessage(data);
                    }
                }
            }
        });
    }
}
