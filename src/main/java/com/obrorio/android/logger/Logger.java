package com.obrorio.android.logger;

import android.util.Log;

/**
 * Logs to android.util.Log under the tag "Obrorio". Each child logger prefixes its messages with
 * its path, e.g. "[Obrorio/AssetsManager]".
 */
public class Logger {

    private static final String TAG = "Obrorio";
    /**
     * The root's path is the tag itself, so children print as "[Obrorio/Child]".
     */
    private static final Logger root = new Logger(TAG);

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getRootLogger() {
        return root;
    }

    /** An object names its child by its class; a string names it as given. */
    public Logger createChildLogger(Object owner) {
        // A String owner is used as the name itself, not as its class name "String"; a null owner
        // throws.
        String child = (owner instanceof String) ? (String) owner : owner.getClass().getSimpleName();
        // Each level adds a segment: a child of "Obrorio/A" named B logs as "[Obrorio/A/B]".
        return new Logger(name + "/" + child);
    }

    public void d(String msg) {
        Log.d(TAG, "[" + name + "] " + msg);
    }

    public void w(String msg) {
        Log.w(TAG, "[" + name + "] " + msg);
    }

    public void e(String msg) {
        Log.e(TAG, "[" + name + "] " + msg);
    }

    public void e(Throwable t) {
        // The throwable is also passed to Log, so its stack trace is printed.
        Log.e(TAG, "[" + name + "] " + t, t);
    }

    public void v(String msg) {
        Log.v(TAG, "[" + name + "] " + msg);
    }

    public void v(String key, Object value) {
        v(key + " = " + value);
    }
}
