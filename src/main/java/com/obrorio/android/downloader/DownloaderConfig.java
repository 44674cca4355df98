package com.obrorio.android.downloader;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * How a Downloader retries: {"retries": 2, "retry_delay_secs": 2, "timeout_secs": 30} (the
 * defaults). A config with no keys at all is the default one, which callers may replace by their
 * alternative.
 */
public class DownloaderConfig extends ComponentConfig {

    private static final int DEFAULT_RETRIES = 2;
    private static final int DEFAULT_RETRY_DELAY_SECS = 2;
    private static final int DEFAULT_TIMEOUT_SECS = 30;

    public DownloaderConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /**
     * True only when the node holds no keys at all; a node that sets every key to its default
     * value is still not the default one.
     */
    public boolean isDefault() {
        return node.getKeys().isEmpty();
    }

    public DownloaderConfig cloneConfig() {
        return new DownloaderConfig(node.cloneFiltered(getPaths()));
    }

    /** Attempts after the first one. */
    public int getRetries() {
        // With the defaults a download makes up to 3 attempts: the first one and 2 retries.
        return node.getInteger("retries", DEFAULT_RETRIES);
    }

    public int getRetryDelaySecs() {
        return node.getInteger("retry_delay_secs", DEFAULT_RETRY_DELAY_SECS);
    }

    public int getTimeoutSecs() {
        return node.getInteger("timeout_secs", DEFAULT_TIMEOUT_SECS);
    }
}
