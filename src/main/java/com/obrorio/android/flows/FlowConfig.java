package com.obrorio.android.flows;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A flow's config node: {"ttl": 120 (seconds), "touchpoint_info": {...}, "impression_url":
 * {"url": ..., "params": {...}}}; other keys belong to the caller's flows.
 */
public class FlowConfig extends ComponentConfig {

    private static final int DEFAULT_TTL_SECS = 120;

    public FlowConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /** Seconds the flow stays current. */
    public int getTtl() {
        // Two minutes unless the node gives a ttl.
        return node.getInteger("ttl", DEFAULT_TTL_SECS);
    }

    public void setTtl(int ttlSecs) {
        // Changes the node itself, so getTtl returns the new value afterwards.
        node.setInteger("ttl", ttlSecs);
    }

    /** Null when the node has none. */
    public TouchpointInfo getTouchpointInfo() {
        JsonInterface info = node.getJson("touchpoint_info", null);
        if (info == null) {
            return null;
        }
        // Only the top-level keys are copied into the map; nested objects and arrays stay org.json
        // values, not maps or lists.
        JSONObject json = info.toJSONObject();
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.opt(key));
        }
        return new TouchpointInfo(map);
    }

    /** Null when the node has none. */
    public UrlConfig getImpressionUrlConfig() {
        JsonInterface url = node.getJson("impression_url", null);
        return (url == null) ? null : new UrlConfig(url);
    }
}
