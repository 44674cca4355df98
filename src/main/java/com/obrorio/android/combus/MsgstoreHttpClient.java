/*
 * Builds the message store URL from the app key, session id, last id and any ids to acknowledge,
 * and hands it to a Downloader this client owns. The Downloader calls onDownloaderResult on its
 * own thread. That method reads the whole body, parses it and passes the messages and the new last
 * id to each listener, or reports an error instead. Delays, retries and cancelling are all left to
 * the Downloader.
 */
package com.obrorio.android.combus;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.state.StateBasicConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches GET http://host:port/msgs?app_key=&sid=&last_id=[&ack=id,id...] through a Downloader
 * (retried per its config) and reports the answer {"msgs": [...], "last_id": n}, or an error when
 * the last attempt failed or the answer is unreadable.
 */
public class MsgstoreHttpClient implements MsgstoreClient, Downloader.OnDownloaderResult {

    private final String host;
    private final int port;
    private final StateBasicConfig userConfig;
    private final Downloader downloader;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private final Logger logger = Logger.getRootLogger().createChildLogger(this);

    public MsgstoreHttpClient(String host, int port, StateBasicConfig userConfig, DownloaderConfig downloaderConfig) {
        this.host = host;
        this.port = port;
        this.userConfig = userConfig;
        downloader = new Downloader(downloaderConfig);
        // Because of this subscription, every result of this Downloader, whatever its id, arrives
        // at onDownloaderResult.
        downloader.subscribeOnResultListener(this);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void downloadMsgs(ArrayList<Long> ackIds, double initialDelaySecs, long lastMsgId, Long signalMessageId) {
        logger.v("signalMessageId", signalMessageId);
        try {
            JSONObject params = new JSONObject().put("app_key", userConfig.getAppKey())
                    .put("sid", userConfig.getSid()).put("last_id", lastMsgId);
            // Null or empty ackIds add no ack param.
            if (ackIds != null && !ackIds.isEmpty()) {
                StringBuilder ack = new StringBuilder();
                for (Long id : ackIds) {
                    // Ids are joined by commas with no trailing comma: [4, 7] gives "4,7".
                    ack.append(ack.length() == 0 ? "" : ",").append(id);
                }
                params.put("ack", ack);
            }
            JSONObject url = new JSONObject().put("url", "http://" + host + ":" + port + "/msgs").put("params", params);
            // The delay is passed on, so the fetch starts after initialDelaySecs on the
            // Downloader's thread.
            downloader.download("msgs", new UrlManager().buildUrl(new UrlConfig(new DummyJson(url))), initialDelaySecs);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean onDownloaderResult(String id, InputStream stream) {
        // A null stream means the last attempt failed; returning false tells the Downloader this
        // listener did not take the stream.
        if (stream == null) {
            onError();
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // The whole body is read first because it must parse as one JSON object; a missing
            // "msgs" or "last_id" throws and is reported as an error.
            JSONObject answer = new JSONObject(out.toString("UTF-8"));
            JSONArray array = answer.getJSONArray("msgs");
            JSONObject[] msgs = new JSONObject[array.length()];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = array.getJSONObject(i);
            }
            long lastId = answer.getLong("last_id");
            for (EventListener listener : listeners) {
                listener.onMsgstoreResponse(msgs, lastId);
            }
        } catch (IOException | JSONException e) {
            logger.e(e);
            onError();
        } finally {
            // The stream is closed here in every case, which is why true is returned below.
            Utils.safeClose(stream);
        }
        return true;
    }

    private void onError() {
        for (EventListener listener : listeners) {
            listener.onMsgstoreError();
        }
    }

    public void shutdown() {
        // Cancels a pending or running fetch; the Downloader then calls no listener for it.
        downloader.shutdown();
    }
}
