/*
 * Runs a JDK HttpServer on a free loopback port whose one handler answers every path from the
 * files map, after first spending any 500 count in failures, and records each path in requests.
 * Tests fill the maps, build URLs with url, check traffic with count and end with stop.
 */
package com.obrorio.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves the bytes put under each path on 127.0.0.1 (404 for others) and logs each request path. */
public class LocalHttpServer {

    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Each path's number of requests still to answer with 500. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            int fails = failures.getOrDefault(path, 0);
            // Failures come before files: with failures {"/a": 3}, three requests get 500, the
            // count drops 3→2→1→0, and the fourth gets the body.
            int code = (fails > 0) ? 500 : (body == null) ? 404 : 200;
            failures.put(path, Math.max(0, fails - 1));
            if (code != 200) {
                body = new byte[0];
            }
            // An empty body is sent as length -1, meaning no body, because 0 would ask for chunked
            // encoding.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int count(String path) {
        int n = 0;
        for (String p : requests) {
            if (p.equals(path)) {
                n++;
            }
        }
        return n;
    }

    public void stop() {
        server.stop(0);
    }
}
