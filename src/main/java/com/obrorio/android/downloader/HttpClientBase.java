/*
 * Sends a GET through HttpURLConnection and keeps the open connection, so later calls read its
 * response code and body from it; get() must come first.
 */
package com.obrorio.android.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HttpClient over HttpURLConnection. */
public class HttpClientBase implements HttpClient {

    private final int timeoutMillis;
    /**
     * Volatile because disconnect() may run on a thread other than the one that called get().
     */
    private volatile HttpURLConnection connection;

    public HttpClientBase() {
        this(30000);
    }

    public HttpClientBase(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(timeoutMillis);
        c.setReadTimeout(timeoutMillis);
        // Stored before connect() so that a disconnect() from another thread can stop a connect
        // still in progress.
        connection = c;
        c.connect();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public void disconnect() {
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
