/*
 * Wraps a JSON node so configs can be read as typed values. Each subclass names in getPaths the
 * keys that define it. equals deep-copies and filters both nodes and compares them with same(),
 * which walks them recursively by content. toString and toJSONString show the whole node, not the
 * filtered one.
 */
package com.obrorio.android.configuration;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the SDK's configs: a JSON node read through JsonInterface. Two configs of the same class
 * are equal when their nodes, filtered by getPaths(), hold the same content.
 */
public abstract class ComponentConfig {

    protected JsonInterface node;

    public ComponentConfig(JsonInterface node) {
        // A null node becomes an empty one, so every getter simply returns its default.
        this.node = (node == null) ? new DummyJson(null) : node;
    }

    /** The keys that make up this config (see JsonInterface.cloneFiltered); null for all. */
    public abstract JSONObject getPaths();

    public String toJSONString() {
        return node.toJSONObject().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ComponentConfig other = (ComponentConfig) o;
        // Both sides are filtered with this object's paths; the class check above ensures both are
        // the same subclass.
        return same(node.cloneFiltered(getPaths()).toJSONObject(), other.node.cloneFiltered(getPaths()).toJSONObject());
    }

    @Override
    public int hashCode() {
        // Equal configs are always of the same class, so hashing by class alone keeps the equals
        // contract even while a node's content changes.
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + node.toJSONObject();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            // Equal sizes, together with every key of x being found equal in y, mean y has no
            // extra keys.
            if (x.length() != y.length()) {
                return false;
            }
            for (Iterator<String> it = x.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!y.has(key) || !same(x.opt(key), y.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!same(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by value, so 1 and 1.0 count as equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return (a == null) ? b == null : a.equals(b);
    }
}
