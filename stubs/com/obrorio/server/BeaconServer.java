/*
 * Stands in for Obrorio's UDP beacon, which tells clients that messages wait in a message store
 * (the real one can't be had). In-process on 127.0.0.1, a free port. A ping is
 * {"app_key", "sid", "last_id"}; the answer is {"message_id": n, "store": name} when a store has
 * signalled a message newer than last_id (the newest such), else {"last_id": last_id}.
 */
package com.obrorio.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconServer {

    /** Every ping received, in order. */
    public final List<JSONObject> pings = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, Long> newest = new ConcurrentHashMap<String, Long>();
    private final DatagramSocket socket;

    public BeaconServer() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "BeaconServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** "127.0.0.1:port", as the beacon hosts of a ComBusConfig name it. */
    public String hostPort() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** A store tells the beacon the id of the message it has just got. */
    public void signal(String store, long messageId) {
        newest.merge(store, messageId, Math::max);
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                JSONObject ping = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                pings.add(ping);
                byte[] answer = answer(ping.getLong("last_id")).toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException | JSONException e) {
                // a closed socket ends the loop; an unreadable ping gets no answer
            }
        }
    }

    private JSONObject answer(long lastId) throws JSONException {
        String store = null;
        long id = lastId;
        for (Map.Entry<String, Long> e : newest.entrySet()) {
            if (e.getValue() > id) {
                store = e.getKey();
                id = e.getValue();
            }
        }
        return (store == null) ? new JSONObject().put("last_id", lastId) : new JSONObject().put("message_id", id).put("store", store);
    }

    public void stop() {
        socket.close();
    }
}
