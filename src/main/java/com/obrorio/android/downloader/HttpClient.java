package com.obrorio.android.downloader;

import java.io.IOException;
import java.io.InputStream;

/** One HTTP request: get() sends it, then the response is read. */
public interface HttpClient {

    void get(String url) throws IOException;

    /**
     * Valid only after get(); it reads the response of the request get() started.
     */
    int getResponseCode() throws IOException;

    InputStream getInputStream() throws IOException;

    /** Ends the request; from another thread this stops a request in progress. */
    void disconnect();
}
