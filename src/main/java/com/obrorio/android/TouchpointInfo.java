package com.obrorio.android;

import java.util.HashMap;
import java.util.Map;

/** The values a flow gives its touchpoint (e.g. a title or a reward amount), by name. */
public class TouchpointInfo {

    private final Map<String, Object> map;

    public TouchpointInfo(Map<String, Object> map) {
        // Copied, so later changes to the caller's map do not reach this info; getMap() returns
        // this copy itself.
        this.map = new HashMap<String, Object>(map);
    }

    public TouchpointInfo(TouchpointInfo other) {
        this(other.map);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
