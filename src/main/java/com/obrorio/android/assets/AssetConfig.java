package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

/**
 * One asset: {"url": "...", "params": {...}, "ttl": refresh seconds, "expiration_ttl": seconds
 * until it is deleted, "downloader": a DownloaderConfig}. The time of the last download is kept
 * beside the node, so it does not count for equality.
 */
public class AssetConfig extends ComponentConfig {

    private Long updatedOnTimestampSecs;

    public AssetConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        // Null paths make equality compare the whole node: url, params, both ttls and downloader.
        return null;
    }

    public UrlConfig getUrl() {
        // Reads "url" and "params" straight from this asset's own node.
        return new UrlConfig(node);
    }

    public Integer getTtlSecs() {
        // Null, not 0, when "ttl" is missing or not a number; the same holds for "expiration_ttl".
        return node.getInteger("ttl", null);
    }

    public Integer getExpirationTtlSecs() {
        return node.getInteger("expiration_ttl", null);
    }

    public Long getUpdatedOnTimestampSecs() {
        return updatedOnTimestampSecs;
    }

    public void setUpdatedOnTimestampSecs(Long updatedOnTimestampSecs) {
        this.updatedOnTimestampSecs = updatedOnTimestampSecs;
    }

    /** An asset without its own "downloader" node has the default one. */
    public DownloaderConfig getDownloaderConfig() {
        return new DownloaderConfig(node.getJson("downloader", "{}"));
    }

    public AssetConfig cloneConfig() {
        // The node is deep-copied; the download time lives outside the node, so it has to be
        // copied by hand.
        AssetConfig clone = new AssetConfig(node.cloneFiltered(getPaths()));
        clone.updatedOnTimestampSecs = updatedOnTimestampSecs;
        return clone;
    }
}
