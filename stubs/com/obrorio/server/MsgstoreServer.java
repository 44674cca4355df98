/*
 * Stands in for Obrorio's HTTP message store (the real one can't be had). In-process JDK HTTP
 * server on 127.0.0.1, a free port. It holds the messages posted to it (signalling each to the
 * beacon) and answers GET /msgs?app_key=&sid=&last_id=[&ack=id,id...] with
 * {"msgs": [{"id", "data", "should_ack"}...], "last_id": n}: it first records the user's acks,
 * then gives the messages after last_id and the user's earlier should_ack messages not yet acked.
 */
package com.obrorio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgstoreServer {

    private final String name;
    private final BeaconServer beacon;
    private final HttpServer server;
    private final List<JSONObject> messages = new CopyOnWriteArrayList<JSONObject>();
    /** The ids each user ("app_key:sid") has acknowledged. */
    public final Map<String, Set<Long>> acks = new ConcurrentHashMap<String, Set<Long>>();
    /** The query of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile int failures;

    public MsgstoreServer(String name, BeaconServer beacon) throws IOException {
        this.name = name;
        this.beacon = beacon;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/msgs", this::handle);
        server.start();
    }

    /** "127.0.0.1:port", as the store hosts of a ComBusConfig name it. */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores a message for every user and signals it to the beacon; returns its id. */
    public synchronized long post(JSONObject data, boolean shouldAck) throws JSONException {
        long id = messages.size() + 1;
        messages.add(new JSONObject().put("id", id).put("data", data).put("should_ack", shouldAck));
        if (beacon != null) {
            beacon.signal(name, id);
        }
        return id;
    }

    /** The next n requests are answered with 500. */
    public void failNext(int n) {
        failures = n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(String.valueOf(query));
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : String.valueOf(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int code = 200;
        byte[] body = new byte[0];
        if (failures > 0) {
            failures--;
            code = 500;
        } else {
            try {
                body = answer(params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException | JSONException e) {
                code = 400;
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(Map<String, String> params) throws JSONException {
        Set<Long> acked = acks.computeIfAbsent(params.get("app_key") + ":" + params.get("sid"), k -> ConcurrentHashMap.newKeySet());
        if (params.containsKey("ack")) {
            for (String id : params.get("ack").split(",")) {
                acked.add(Long.parseLong(id));
            }
        }
        long lastId = Long.parseLong(params.get("last_id"));
        JSONArray out = new JSONArray();
        for (JSONObject msg : messages) {
            long id = msg.getLong("id");
            if (id > lastId || (msg.getBoolean("should_ack") && !acked.contains(id))) {
                out.put(msg);
            }
        }
        return new JSONObject().put("msgs", out).put("last_id", Math.max(lastId, messages.size()));
    }

    public void stop() {
        server.stop(0);
    }
}
