/*
 * Reads the app key and sid from its config node, each null when the key is absent; cloneConfig
 * copies the node through cloneFiltered with getPaths' null filter into a new config.
 */
package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/** Who the SDK's user is: {"app_key": "...", "sid": "..."}. */
public class StateBasicConfig extends ComponentConfig {

    public StateBasicConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    public String getAppKey() {
        return node.getString("app_key", null);
    }

    public String getSid() {
        return node.getString("sid", null);
    }

    public StateBasicConfig cloneConfig() {
        return new StateBasicConfig(node.cloneFiltered(getPaths()));
    }
}
