/*
 * Runs each download as a task on one daemon thread, so downloads run one after another in
 * schedule order. A task makes up to retries+1 attempts through fetch. Each attempt does one GET
 * and buffers the body in memory or in a temporary file. The task then offers the stream to each
 * listener and closes it if none takes it. The shutdown flag and the current client are shared
 * with shutdown(), which interrupts the thread and disconnects the client.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Downloads by HTTP GET on its own thread, after the given delay, retrying as its config says. The
 * data is written to a partial file in the partials directory when one is set (else kept in
 * memory) and handed to the listeners as a stream; after the last failed attempt the listeners
 * get a null stream. shutdown() cancels a pending or running download: no listener hears of it.
 */
public class Downloader {

    public interface OnDownloaderResult {
        /**
         * @param stream the data, or null when the download failed
         * @return true when the listener takes the stream and closes it
         */
        boolean onDownloaderResult(String id, InputStream stream);
    }

    private final DownloaderConfig config;
    private final List<OnDownloaderResult> listeners = new CopyOnWriteArrayList<OnDownloaderResult>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Obrorio-Downloader");
            t.setDaemon(true);
            return t;
        }
    });
    private final Logger logger = Logger.getRootLogger().createChildLogger(this);
    private volatile boolean shutdown;
    /**
     * The client of the attempt in progress, or null; shutdown() reads it from another thread.
     */
    private volatile HttpClient client;
    private volatile File tmpdir;

    /** A null config means the defaults. */
    public Downloader(DownloaderConfig config) {
        this.config = (config == null) ? new DownloaderConfig(null) : config.cloneConfig();
    }

    public void setPartialsTmpDir(File tmpdir) {
        this.tmpdir = tmpdir;
    }

    public void subscribeOnResultListener(OnDownloaderResult listener) {
        listeners.add(listener);
    }

    public void unsubscribeOnResultListener(OnDownloaderResult listener) {
        listeners.remove(listener);
    }

    public void download(final String id, final String url, double delaySecs) {
        logger.d("download " + id + " from " + url + " in " + delaySecs + " s");
        executor.schedule(new Runnable() {
            public void run() {
                InputStream result = null;
                // With 2 retries there are at most 3 attempts; the loop ends at the first attempt
                // that returns a stream.
                for (int attempt = 0; attempt <= config.getRetries() && result == null; attempt++) {
                    try {
                        if (attempt > 0) {
                            // The pause comes before every attempt but the first, so with
                            // retryDelaySecs 5 the attempts start at about 0, 5 and 10 s, plus the
                            // time each fetch takes.
                            Thread.sleep(config.getRetryDelaySecs() * 1000L);
                        }
                        result = fetch(url);
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts the sleep; the task then ends without telling any
                        // listener.
                        return;
                    } catch (IOException e) {
                        logger.w("attempt " + (attempt + 1) + " for " + id + " failed: " + e);
                    }
                    // Checked after each attempt, so a stream fetched during shutdown is closed
                    // rather than handed out.
                    if (shutdown) {
                        Utils.safeClose(result);
                        return;
                    }
                }
                boolean taken = false;
                for (OnDownloaderResult listener : listeners) {
                    // Every listener is called, even after one has taken the stream; |= records
                    // whether any of them did.
                    taken |= listener.onDownloaderResult(id, result);
                }
                if (!taken) {
                    Utils.safeClose(result);
                }
            }
        }, (long) (Math.max(0, delaySecs) * 1000), TimeUnit.MILLISECONDS);
    }

    private InputStream fetch(String url) throws IOException {
        HttpClient cli = new HttpClientBase(config.getTimeoutSecs() * 1000);
        client = cli;
        try {
            cli.get(url);
            int code = cli.getResponseCode();
            // A status outside 200-299 counts as a failed attempt and leads to a retry if any are
            // left.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = cli.getInputStream();
            try {
                File dir = tmpdir;
                if (dir == null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out);
                    return new ByteArrayInputStream(out.toByteArray());
                }
                // tmpdir is read once into dir, so this attempt stays on one branch even if
                // setPartialsTmpDir runs meanwhile.
                final File part = File.createTempFile("download", ".part", dir);
                try {
                    OutputStream out = new FileOutputStream(part);
                    try {
                        copy(in, out);
                    } finally {
                        Utils.safeClose(out);
                    }
                } catch (IOException e) {
                    // A partial file that could not be filled is removed before the error goes
                    // back to the retry loop.
                    part.delete();
                    throw e;
                }
                // the partial file goes once its reader is closed
                return new FileInputStream(part) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        part.delete();
                    }
                };
            } finally {
                Utils.safeClose(in);
            }
        } finally {
            // Runs whether or not the fetch worked; the returned stream already holds all the
            // data, so the connection is no longer needed.
            cli.disconnect();
            client = null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
    }

    public void shutdown() {
        shutdown = true;
        // Interrupts a task that is sleeping between attempts and drops any tasks not yet started.
        executor.shutdownNow();
        HttpClient c = client;
        if (c != null) {
            // Also disconnects the client of an attempt in progress, if there is one.
            c.disconnect();
        }
    }
}
