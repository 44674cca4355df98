package com.obrorio.android.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The one looper thread the SDK keeps its state on. check() fails when called from any other
 * thread.
 */
public class ObrorioThread {

    /**
     * Guarded by the class lock that getInstance takes.
     */
    private static ObrorioThread instance;

    private final HandlerThread thread;
    private final Handler handler;

    private ObrorioThread() {
        thread = new HandlerThread("Obrorio");
        thread.start();
        // getLooper() blocks until the started thread has its looper, so the handler is bound
        // right away.
        handler = new Handler(thread.getLooper());
    }

    /** A thread that has died (its looper quit) is replaced by a new one. */
    public static synchronized ObrorioThread getInstance() {
        // Posts to the handler of a quit looper are dropped, so a dead thread is replaced rather
        // than reused.
        if (instance == null || !instance.thread.isAlive()) {
            instance = new ObrorioThread();
        }
        return instance;
    }

    public void check() {
        // Compares loopers, so code that runs on this thread passes whichever handler posted it.
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("must be called on the Obrorio thread, not on " + Thread.currentThread().getName());
        }
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void removeCallback(Runnable r) {
        handler.removeCallbacks(r);
    }
}
