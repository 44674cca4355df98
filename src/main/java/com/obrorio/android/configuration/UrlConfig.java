package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * A URL in a config node: "url" and optional query "params" (an object of names to values),
 * e.g. {"url": "http://127.0.0.1:8080/a.png", "params": {"v": "2"}}.
 */
public class UrlConfig extends ComponentConfig {

    public UrlConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        // Null paths: equality compares url, params and any other key in the node.
        return null;
    }

    /** The URL without the params; null when the node has none. */
    public String getUrl() {
        return node.getString("url", null);
    }

    public JsonInterface getParams() {
        // The "{}" default means no "params" gives an empty node and no query, never null.
        return node.getJson("params", "{}");
    }
}
