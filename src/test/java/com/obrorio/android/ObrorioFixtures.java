/*
 * Helpers shared by the tests. onObrorio runs a call on ObrorioThread and returns its result,
 * await polls a condition until a deadline, and FolderStorage keeps each asset as a file named by
 * its id in one folder.
 */
package com.obrorio.android;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.internal.ObrorioThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What a caller of the SDK brings: a storage in a folder, and calls made on the Obrorio thread. */
public class ObrorioFixtures {

    /**
     * Blocks the caller for up to 10 s. An exception thrown by the call comes back wrapped in
     * ExecutionException, and a call that takes too long ends in TimeoutException. Tests also pass
     * a call that does nothing, to wait until the SDK thread reaches it.
     */
    public static <T> T onObrorio(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        ObrorioThread.getInstance().post(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition before sleeping, so a condition that already holds returns at once.
     * Otherwise it polls every 50 ms and returns false once the deadline has passed, which can be
     * up to one poll late.
     */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    public static class FolderStorage implements AssetsManager.Storage {
        private final File dir;

        public FolderStorage(File dir) {
            this.dir = dir;
            dir.mkdirs();
        }

        public void saveAsset(String assetId, InputStream st) {
            try {
                // through a temporary file, so a reader never sees the asset half written or missing
                File tmp = new File(dir, assetId + ".tmp");
                // REPLACE_EXISTING lets a temporary file left by an earlier failed copy be
                // overwritten.
                Files.copy(st, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp.toPath(), getAssetFile(assetId).toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public byte[] getAsset(String assetId) {
            try {
                // Gives null for an asset that has no file.
                return hasAsset(assetId) ? Files.readAllBytes(getAssetFile(assetId).toPath()) : null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public String text(String assetId) {
            byte[] data = getAsset(assetId);
            // Decodes with the platform default charset.
            return (data == null) ? null : new String(data);
        }

        public File getAssetFile(String assetId) {
            return new File(dir, assetId);
        }

        public boolean hasAsset(String assetId) {
            return getAssetFile(assetId).exists();
        }

        public void deleteAsset(String assetId) {
            getAssetFile(assetId).delete();
        }

        public long getAssetLastModifiedTime(String assetId) {
            // File.lastModified gives 0 when the file is missing.
            return getAssetFile(assetId).lastModified();
        }
    }
}
