package com.obrorio.android.configuration;

import java.util.Set;

import org.json.JSONObject;

/**
 * A node of a JSON configuration. Getters return the default when the key is missing, null or of
 * another type.
 */
public interface JsonInterface {

    /**
     * The default may be null, so a caller that unboxes the result needs a non-null default.
     */
    Integer getInteger(String key, Integer defaultValue);

    void setInteger(String key, int value);

    Long getLong(String key, Long defaultValue);

    void setLong(String key, long value);

    String getString(String key, String defaultValue);

    void setString(String key, String value);

    /**
     * The child node under key, sharing its content with this node; when there is none, a new node
     * parsed from defaultJson, or null when defaultJson is null.
     */
    JsonInterface getJson(String key, String defaultJson);

    /**
     * The keys of this node only, not of nested nodes.
     */
    Set<String> getKeys();

    /**
     * A deep copy that keeps only the keys named in paths: a key whose value in paths is an object
     * keeps only the keys named there, any other value keeps the whole value. Null paths copy all.
     */
    JsonInterface cloneFiltered(JSONObject paths);

    /** The JSON object this node reads and writes. */
    JSONObject toJSONObject();
}
