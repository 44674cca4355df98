package com.obrorio.android.assets;

import android.text.format.DateUtils;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Keeps per-asset configs, downloads the asset whose refresh time comes soonest, one at a time,
 * and deletes assets past their expiration TTL. Every state change runs on the Obrorio thread;
 * most entry points assert this with check() or post their work there.
 */
public class AssetsManager implements Downloader.OnDownloaderResult {

    private HashMap<String, LinkedList<OnAssetUpdatedListener>> listeners = new HashMap<String, LinkedList<OnAssetUpdatedListener>>();
    private Map<String, AssetConfig> config;
    private UrlManager urlManager;
    private Storage storage;
    private Downloader downloader;
    private DownloaderConfig alternativeDownloaderConfig;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private File tmpdir;

    /**
     * Deletes each asset whose updatedOn plus expirationTtl is at or before now, then always
     * reschedules itself. With updatedOn 1000 and TTL 600, the asset is deleted from time 1600 on.
     * An asset missing either value never expires.
     */
    private Runnable gcBlock = new Runnable() {
        public void run() {
            getObrorioThread().check();
            if ((config == null) || (storage == null)) {
                logger.d("Skip assets cleanup");
            } else {
                logger.d("Assets cleanup");

                for (Entry<String, AssetConfig> e : config.entrySet()) {
                    AssetConfig c = e.getValue();
                    String assetId = e.getKey();

                    if ((c.getExpirationTtlSecs() != null) && (c.getUpdatedOnTimestampSecs() != null)) {
                        int exp = c.getExpirationTtlSecs();
                        long upd = c.getUpdatedOnTimestampSecs();
                        long now = Utils.getUnixTimestampSecs();
                        // The sum is multiplied by 1000 because DateUtils takes milliseconds and
                        // the config holds seconds.
                        logger.d("* Asset " + assetId + " expires " + DateUtils.getRelativeTimeSpanString((exp + upd) * 1000, now * 1000, 0));

                        if ((exp + upd) <= now) {
                            storage.deleteAsset(assetId);
                            logger.d("*** Delete expired asset " + assetId);

                        }
                    } else {
                        logger.d("* Asset " + assetId + " do not expire");

                    }
                }
            }

            // This runs even when cleanup was skipped, so the periodic check keeps going once a
            // config arrives.
            rescheduleGc();
        }
    };

    private Runnable scheduleWorkerCallback = new Runnable() {
        public void run() {
            scheduleWorker();
        }
    };

    public interface Storage {
        void saveAsset(String assetId, InputStream st);

        byte[] getAsset(String assetId);

        File getAssetFile(String assetId);

        boolean hasAsset(String assetId);

        void deleteAsset(String assetId);

        long getAssetLastModifiedTime(String assetId);
    }

    private void rescheduleGc() {
        // Removing the pending callback first keeps only one cleanup scheduled, however many times
        // gcBlock runs.
        getObrorioThread().removeCallback(gcBlock);
        // check for expired assets each 10 minutes
        getObrorioThread().postDelayed(gcBlock, 1000 * 60 * 10);
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public AssetsManager(UrlManager urlManager, Storage storage) {
        getObrorioThread().check();
        this.urlManager = urlManager;
        this.storage = storage;
        if ((urlManager == null) || (storage == null)) {
            logger.e("no services were provided");
        } else {
            logger.d("created");
        }

        // This starts the periodic cleanup. With no config yet it only logs and reschedules.
        gcBlock.run();
    }

    /** Directory to put partial assets to. */
    public void setPartialsTmpDir(File tmpdir) {
        logger.d("setPartialsTmpDir " + tmpdir.getAbsolutePath());
        this.tmpdir = tmpdir;
    }

    /**
     * Set the configuration to download assets.
     * @param config Map of Asset configs keyed by asset ID
     * @param alternativeDownloaderConfig alternative downloader config which is used if the downloader config
     * of the current asset is the default one
     */
    public void setConfig(Map<String, AssetConfig> config, DownloaderConfig alternativeDownloaderConfig) {
        getObrorioThread().check();

        // ignore the same configs; a null alternative config keeps the stored one, so it changes nothing
        if (!areConfigsEqual(this.config, config) || 
                (alternativeDownloaderConfig != null && !alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig))) {
            logger.d("setConfig init");
            // The current download is stopped before assets are deleted, so it cannot save an
            // asset that is being removed.
            release();

            // delete old assets that are not on the new config
            if (this.config != null) {
                Set<String> oldKeys = this.config.keySet();
                // newKeys reads the incoming map, which must not be null here. A null map fails at
                // this line, or at the cloneConfig call below when there was no previous config.
                Set<String> newKeys = config.keySet();

                for (String oldKey : oldKeys) {
                    if (!newKeys.contains(oldKey)) {
                        logger.d("Delete asset - not on config anymore - " + oldKey);
                        this.storage.deleteAsset(oldKey);
                    }
                }
            }

            // do cleanup
            gcBlock.run();

            // apply new config
            this.config = cloneConfig(config);
            // A null alternative config leaves the previous one in place instead of clearing it.
            if (alternativeDownloaderConfig != null) {
                // set default config only if config is specified
                this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
            }

            // download assets if needed
            if (config.size() == 0) {
                logger.d("setConfig Config is empty, skip");
            } else {
                // Removing before posting keeps only one worker run queued when setConfig is
                // called quickly several times.
                getObrorioThread().removeCallback(scheduleWorkerCallback);
                getObrorioThread().post(scheduleWorkerCallback);
            }
        } else {
            logger.d("setConfig nothing to do");
        }
    }

    /**
     * Compares two maps comparing the assets configs
     * @param config1 Map of Asset configs keyed by asset ID
     * @param config2 Map of Asset configs keyed by asset ID
     * @return true if maps are equal
     */
    private boolean areConfigsEqual(Map<String, AssetConfig> config1, Map<String, AssetConfig> config2) {
        // Two null maps count as equal and one null map does not. Maps are equal when they have
        // the same size and every key maps to an equal AssetConfig.
        boolean result = false;

        // check high level equalities
        if (!((config1 == null && config2 != null) || (config1 != null && config2 == null))) {
            if ((config1 == null) && (config2 == null)) { 
                result = true;
            } else if (config1.size() == config2.size()) {
                // compare items
                result = true;
                for (Entry<String, AssetConfig> item : config1.entrySet()) {
                    AssetConfig value1 = config2.get(item.getKey());
                    if ((value1 == null) || !value1.equals(item.getValue())) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clone configs map.
     * @param config Map of Asset configs, keyed by asset ID.
     * @return Map of cloned Asset config objects keyed by ID
     */
    private Map<String, AssetConfig> cloneConfig(Map<String, AssetConfig> config) {
        // Each AssetConfig is cloned, so the timestamps this class sets later do not change the
        // caller's objects.
        Map<String, AssetConfig> result = new HashMap<String, AssetConfig>();

        // do cloning
        for (Entry<String, AssetConfig> item : config.entrySet()) {
            String key = item.getKey();
            AssetConfig value = item.getValue().cloneConfig();
            result.put(key, value);
        }

        return result;
    }

    /**
     * Picks one asset and starts a download for it, delayed until its TTL runs out. Any download
     * in progress is cancelled first. Each successful result calls this again, so assets are
     * fetched one after another.
     */
    private void scheduleWorker() {
        getObrorioThread().check();
        release();

        logger.d("Find the next asset download");
        Set<String> keys = this.config.keySet();
        int time = 0;
        String minTimeAssetId = null;
        AssetConfig minTimeConfig = null;
        Integer minTime = null;
        long now = Utils.getUnixTimestampSecs();
        for (String key : keys) {
            AssetConfig config = this.config.get(key);
            // An asset that was never downloaded wins at once with a delay of 0. Assets with a
            // timestamp but no TTL are never picked.
            if (config.getUpdatedOnTimestampSecs() != null) {
                if (config.getTtlSecs() == null) {
                    logger.d("* Asset " + key + " does not have ttl, it wont expire, skipping.");
                    continue;
                }

                // Remaining seconds equal TTL minus age. With TTL 3600, updated at 1000 and now
                // 2000, the delay is 2600. It goes negative for overdue assets.
                time = (int) (now - config.getUpdatedOnTimestampSecs());
                time = config.getTtlSecs() - time;

                logger.d("* Asset " + key + " needs update " + DateUtils.getRelativeTimeSpanString((time + now) * 1000, now * 1000, 0));

                if (minTime == null || time < minTime) {
                    minTime = time;
                    minTimeAssetId = key;
                    minTimeConfig = config;
                }
            } else {
                // never downloaded assets goes first
                logger.d("* Asset " + key + " was never updated, must be downloaded now!");
                minTimeAssetId = key;
                minTime = 0;
                minTimeConfig = config;
                break;
            }
        }

        if (minTime == null) {
            logger.d("No assets to download.");
        } else {
            DownloaderConfig dconfig = this.config.get(minTimeAssetId).getDownloaderConfig();
            // A default per-asset downloader config is replaced by the alternative one set through
            // setConfig. That value may still be null.
            if (dconfig.isDefault()) {
                dconfig = this.alternativeDownloaderConfig;
                logger.d("Use alternative downloader config for asset " + minTimeAssetId);
            }

            downloader = new Downloader(dconfig);
            downloader.setPartialsTmpDir(this.tmpdir);
            downloader.subscribeOnResultListener(this);

            String url = urlManager.buildUrl(minTimeConfig.getUrl());
            logger.d("Downloading " + minTimeAssetId + " from url " + url + DateUtils.getRelativeTimeSpanString((minTime + now) * 1000, now * 1000, 0));
            downloader.download(minTimeAssetId, url, minTime.intValue());
        }
    }

    /**
     * Returns true in every case. Storing the data, updating the timestamp and scheduling the next
     * download happen later on the Obrorio thread. A null stream only logs, so no next download
     * is scheduled.
     */
    public boolean onDownloaderResult(final String assetId, final InputStream stream) {
        if (stream == null) {
            logger.v("data", null);
        } else {
            getObrorioThread().post(new Runnable() {
                public void run() {
                    try {
                        logger.d("on worker result - " + assetId);
                        storage.saveAsset(assetId, stream);

                        if (config.get(assetId) != null) {
                            config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                        }
                        notifyListeners(assetId);
                        scheduleWorker();
                    } finally {
                        // The stream is closed even when saving or a listener throws.
                        Utils.safeClose(stream);
                    }
                }
            });
        }

        return true;
    }

    public void forceRewrite(final String assetId, final byte[] data) {
        getObrorioThread().post(new Runnable() {
            public void run() {
                logger.d("force asset rewrite - " + assetId);
                logger.v("data", data);
                storage.saveAsset(assetId, new ByteArrayInputStream(data));
                // Listeners hear of a forced rewrite only for assets in the current config, and
                // the timestamp is updated only then. The data is stored either way.
                if (config != null && config.get(assetId) != null) {
                    config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                    notifyListeners(assetId);
                }
            }
        });
    }

    /**
     * Replaces any scheduled download with an immediate one, delay 0, using a Downloader built
     * from a null config. Asset ids missing from the current config, or called before any config,
     * are ignored.
     */
    public void forceDownload(final String assetId) {
        getObrorioThread().post(new Runnable() {
            public void run() {
                logger.d("force download - " + assetId);
                AssetConfig config = (AssetsManager.this.config == null) ? null : AssetsManager.this.config.get(assetId);
                if (config != null) {
                    release();
                    downloader = new Downloader(null);
                    downloader.setPartialsTmpDir(AssetsManager.this.tmpdir);
                    downloader.subscribeOnResultListener(AssetsManager.this);
                    String url = AssetsManager.this.urlManager.buildUrl(config.getUrl());
                    downloader.download(assetId, url, 0.0);
                }
            }
        });
    }

    protected void notifyListeners(String assetId) {
        getObrorioThread().check();

        logger.d("notifyListeners " + assetId);
        LinkedList<OnAssetUpdatedListener> list = listeners.get(assetId);
        if (list != null) {
            for (OnAssetUpdatedListener listener : list) {
                listener.onUpdated(assetId);
            }
        }
    }

    public byte[] getDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.getAsset(assetId);
    }

    public File getDownloadedAssetFilePath(String assetId) {
        getObrorioThread().check();
        File result = storage.getAssetFile(assetId);
        // Returns null when the storage path has no file, so callers cannot receive a File that
        // does not exist.
        if (!result.exists()) {
            result = null;
        }
        return result;
    }

    public boolean hasDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.hasAsset(assetId);
    }

    public void subscribeOnAssetUpdated(String assetId, OnAssetUpdatedListener listener) {
        getObrorioThread().check();
        logger.d("subscribeOnAssetUpdated " + assetId + " " + listener);
        LinkedList<OnAssetUpdatedListener> list = listeners.get(assetId);
        if (list == null) {
            list = new LinkedList<OnAssetUpdatedListener>();
            listeners.put(assetId, list);
        }

        list.add(listener);
    }

    /** 
     * Stops the current download, if any.
     */
    public void release() {
        getObrorioThread().check();
        if (downloader != null) {
            downloader.shutdown();
            downloader.unsubscribeOnResultListener(this);
            downloader = null;
        }
    }

    /**
     * This reads config without the thread check and returns null for unknown assets or when no
     * config is set.
     */
    public Long getAssetUpdatedOnTimestampSecs(String assetId) {
        Long result = null;
        if (this.config != null) {
            AssetConfig config = this.config.get(assetId);
            if (config != null) {
                result = config.getUpdatedOnTimestampSecs();
            }
        }

        return result;
    }

    /**
     * Interface to implement to get notified on asset updated.
     */
    public interface OnAssetUpdatedListener {
        void onUpdated(String assetId);
    }

}
