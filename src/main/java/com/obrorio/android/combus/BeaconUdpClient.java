/*
 * Runs the beacon exchange on a new daemon thread for each ping call. The thread builds one fixed
 * ping payload and sends it on a fixed schedule. Between sends it waits on the same socket for
 * answers, which onAnswer parses and passes to every listener on that thread. The shutdown flag
 * and the socket field are shared with shutdown(), which closes the socket to wake a blocked
 * receive and end the loop.
 */
package com.obrorio.android.combus;

import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pings the beacon over UDP on its own thread with {"app_key", "sid", "last_id"} every interval and
 * reports each answer, {"last_id": n} or {"message_id": n, "store": "name"}, to its listeners.
 */
public class BeaconUdpClient implements BeaconClient {

    private final StateBasicConfig userConfig;
    private final String host;
    private final int port;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private final Logger logger = Logger.getRootLogger().createChildLogger(this);
    private volatile boolean shutdown;
    /**
     * Set by pingLoop so that shutdown() can close the socket from another thread.
     */
    private volatile DatagramSocket socket;

    public BeaconUdpClient(StateBasicConfig userConfig, String host, int port) {
        this.userConfig = userConfig;
        this.host = host;
        this.port = port;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void ping(final long lastMsgId, final int freqSecs, final boolean skipFirstPing) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // A frequency of zero or less becomes one second; 60 gives an interval of
                    // 60000 ms.
                    pingLoop(lastMsgId, Math.max(1, freqSecs) * 1000L, skipFirstPing);
                } catch (IOException | JSONException e) {
                    // shutdown() closes the socket, which makes receive throw, so an error after
                    // shutdown is the normal way out and is not logged.
                    if (!shutdown) {
                        logger.e(e);
                    }
                }
            }
        }, "Obrorio-Beacon");
        thread.setDaemon(true);
        thread.start();
    }

    private void pingLoop(long lastMsgId, long freqMillis, boolean skipFirstPing) throws IOException, JSONException {
        // The payload is built once, so every ping of this loop carries the lastMsgId it was
        // started with.
        byte[] ping = new JSONObject().put("app_key", userConfig.getAppKey()).put("sid", userConfig.getSid())
                .put("last_id", lastMsgId).toString().getBytes(StandardCharsets.UTF_8);
        InetAddress address = InetAddress.getByName(host);
        DatagramSocket s = new DatagramSocket();
        socket = s;
        try {
            byte[] buf = new byte[4096];
            // With skipFirstPing and 60000 ms, the first send is due 60 s from now; without it,
            // the first send is due at once.
            long next = System.currentTimeMillis() + (skipFirstPing ? freqMillis : 0);
            while (!shutdown) {
                long wait = next - System.currentTimeMillis();
                if (wait <= 0) {
                    try {
                        s.send(new DatagramPacket(ping, ping.length, address, port));
                    } catch (IOException e) {
                        logger.w("ping failed: " + e);
                    }
                    // next advances from the due time rather than from now, which keeps the
                    // schedule fixed; after a long stall several pings go out back to back until
                    // next is in the future again.
                    next += freqMillis;
                    continue;
                }
                // wait is positive here, so the timeout is never 0, which would make receive block
                // with no limit.
                s.setSoTimeout((int) wait);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout only means the next ping is due.
                    continue;
                }
                onAnswer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } finally {
            s.close();
        }
    }

    private void onAnswer(String text) {
        logger.v("answer", text);
        try {
            JSONObject answer = new JSONObject(text);
            Long lastId = answer.has("last_id") ? answer.getLong("last_id") : null;
            Long messageId = answer.has("message_id") ? answer.getLong("message_id") : null;
            String storeName = answer.has("store") ? answer.getString("store") : null;
            for (EventListener listener : listeners) {
                if (!shutdown) {
                    listener.onBeaconResponse(lastId, messageId, storeName);
                }
            }
        } catch (JSONException e) {
            logger.w("unreadable answer: " + text);
        }
    }

    public void shutdown() {
        shutdown = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
