/*
 * Backs JsonInterface with an org.json object held by reference. Getters check the stored value's
 * type and fall back to the default, and setters write into that same object. getJson wraps a
 * child object, so writes made through the child reach this node. cloneFiltered makes a deep copy
 * through filter, for use in comparisons and clones.
 */
package com.obrorio.android.configuration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** JsonInterface over an org.json object; a null object is an empty one. */
public class DummyJson implements JsonInterface {

    private final JSONObject json;

    public DummyJson(JSONObject json) {
        this.json = (json == null) ? new JSONObject() : json;
    }

    public Integer getInteger(String key, Integer defaultValue) {
        Object v = json.opt(key);
        // Any number is accepted and truncated by intValue, so 2.9 gives 2; a string such as "5"
        // gives the default.
        return (v instanceof Number) ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public void setInteger(String key, int value) {
        put(key, value);
    }

    public Long getLong(String key, Long defaultValue) {
        Object v = json.opt(key);
        return (v instanceof Number) ? Long.valueOf(((Number) v).longValue()) : defaultValue;
    }

    public void setLong(String key, long value) {
        put(key, value);
    }

    public String getString(String key, String defaultValue) {
        Object v = json.opt(key);
        return (v instanceof String) ? (String) v : defaultValue;
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    public JsonInterface getJson(String key, String defaultJson) {
        JSONObject child = json.optJSONObject(key);
        if (child != null) {
            return new DummyJson(child);
        }
        if (defaultJson == null) {
            return null;
        }
        try {
            // The default is parsed anew on each call and is not linked to this node, so writes to
            // it are not kept here.
            return new DummyJson(new JSONObject(defaultJson));
        } catch (JSONException e) {
            // Default text that cannot be parsed surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    public Set<String> getKeys() {
        Set<String> keys = new HashSet<String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    public JsonInterface cloneFiltered(JSONObject paths) {
        try {
            return new DummyJson(filter(json, paths));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJSONObject() {
        return json;
    }

    private static JSONObject filter(JSONObject src, JSONObject paths) throws JSONException {
        // A copy through the text form is a deep copy of nested objects and arrays.
        JSONObject copy = new JSONObject(src.toString());
        if (paths == null) {
            return copy;
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> it = paths.keys(); it.hasNext(); ) {
            String key = it.next();
            // Keys that paths names but the node lacks are skipped.
            if (copy.has(key)) {
                JSONObject sub = paths.optJSONObject(key);
                JSONObject child = copy.optJSONObject(key);
                // Paths {"a": {"b": 1}, "c": 1} on {"a": {"b": 2, "d": 3}, "c": [1], "e": 4} give
                // {"a": {"b": 2}, "c": [1]}; a path object over a value that is not an object
                // keeps the whole value.
                result.put(key, (sub != null && child != null) ? filter(child, sub) : copy.get(key));
            }
        }
        return result;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // org.json's checked exception from put is rethrown unchecked, so the setters need no
            // throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
