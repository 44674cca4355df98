package com.obrorio.android.combus;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"beacons": {"hosts": ["host:port", ...], "ping_freq_secs": 60},
 *  "msgstores": {"hosts": ["host:port", ...], "delayed_download_secs": {"store name": max secs},
 *                "downloader": a DownloaderConfig},
 *  "last_msg_id": the last message id seen}.
 * The last message id is the bus's progress, not its setup: it does not count for equality.
 */
public class ComBusConfig extends ComponentConfig {

    private static final int DEFAULT_PING_FREQ_SECS = 60;

    public ComBusConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        try {
            // Only "beacons" and "msgstores" count for equality; two configs that differ only in
            // last_msg_id are equal.
            return new JSONObject().put("beacons", 1).put("msgstores", 1);
        } catch (JSONException e) {
            // put() with fixed keys and int values does not throw; the exception is only declared.
            throw new IllegalStateException(e);
        }
    }

    public BeaconsConfig getBeaconsConfig() {
        // A present "beacons" node is shared, so writes through it land in this config; the "{}"
        // default is a detached node.
        return new BeaconsConfig(node.getJson("beacons", "{}"));
    }

    public MsgStoresConfig getMsgStoresConfig() {
        return new MsgStoresConfig(node.getJson("msgstores", "{}"));
    }

    public long getCombusLastMsgId() {
        // 0 when no id has been stored yet.
        return node.getLong("last_msg_id", 0L);
    }

    public void setCombusLastMsgId(long lastMsgId) {
        // Writes into this node; a config holding the same node sees the new id, while a clone
        // does not.
        node.setLong("last_msg_id", lastMsgId);
    }

    public ComBusConfig cloneConfig() {
        // Null paths: the clone keeps every key, last_msg_id included, unlike equality.
        return new ComBusConfig(node.cloneFiltered(null));
    }

    /** The "host:port" strings under "hosts"; none when missing. */
    static String[] getHosts(JsonInterface node) {
        // A missing or non-array "hosts" gives an empty array; optString turns a non-string entry
        // into its text form.
        JSONArray array = node.toJSONObject().optJSONArray("hosts");
        String[] hosts = new String[(array == null) ? 0 : array.length()];
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = array.optString(i);
        }
        return hosts;
    }

    public static class BeaconsConfig extends ComponentConfig {

        public BeaconsConfig(JsonInterface node) {
            super(node);
        }

        @Override
        public JSONObject getPaths() {
            return null;
        }

        public String[] getHosts() {
            return ComBusConfig.getHosts(node);
        }

        public int getBeaconPingFreqSecs() {
            // 60 when the key is missing or not a number; a fraction is cut, e.g. 30.7 gives 30.
            return node.getInteger("ping_freq_secs", DEFAULT_PING_FREQ_SECS);
        }
    }

    public static class MsgStoresConfig extends ComponentConfig {

        public MsgStoresConfig(JsonInterface node) {
            super(node);
        }

        @Override
        public JSONObject getPaths() {
            return null;
        }

        public String[] getHosts() {
            return ComBusConfig.getHosts(node);
        }

        /** The longest random wait before fetching from the named store; 0 = fetch at once. */
        public int getDelayedDownloadSecs(String storeName) {
            // 0 when the map or the store's entry is missing, so an unknown store fetches at once.
            return node.getJson("delayed_download_secs", "{}").getInteger(storeName, 0);
        }

        /** The store's own "downloader" node, else the default (empty) one. */
        public DownloaderConfig getDownloadConfig() {
            return new DownloaderConfig(node.getJson("downloader", "{}"));
        }
    }
}
