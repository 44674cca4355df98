/*
 * Drives AssetsManager against a LocalHttpServer that serves "a", "b" and "c", with a
 * FolderStorage in a temporary folder. Each test builds configs from lenient JSON through
 * setConfig, then waits on request counts and stored files. The tests check downloads, forced
 * rewrites, TTL refreshes, expiry cleanup, retries from the alternative downloader config and the
 * skipping of an unchanged config. The manager is created and released on the SDK thread, and
 * every config change goes through onObrorio.
 */
package com.obrorio.android.assets;

import static com.obrorio.android.ObrorioFixtures.await;
import static com.obrorio.android.ObrorioFixtures.onObrorio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.LocalHttpServer;
import com.obrorio.android.ObrorioFixtures.FolderStorage;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.services.UrlManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalHttpServer server;
    private FolderStorage storage;
    private AssetsManager manager;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        // Each file's body is its own name, so the stored text shows which URL was fetched.
        for (String name : new String[] {"a", "b", "c"}) {
            server.files.put("/" + name, name.getBytes());
        }
        storage = new FolderStorage(tmp.newFolder("assets"));
        manager = onObrorio(() -> new AssetsManager(new UrlManager(), storage));
        manager.setPartialsTmpDir(tmp.newFolder("partials"));
    }

    @After
    public void tearDown() throws Exception {
        onObrorio(() -> { manager.release(); return null; });
        server.stop();
    }

    private void setConfig(String assets, String alternative) throws Exception {
        JSONObject json = new JSONObject(assets.replace("U/", server.url("/")));
        Map<String, AssetConfig> config = new HashMap<String, AssetConfig>();
        for (String id : new DummyJson(json).getKeys()) {
            config.put(id, new AssetConfig(new DummyJson(json.getJSONObject(id))));
        }
        DownloaderConfig alt = new DownloaderConfig(new DummyJson(new JSONObject(alternative)));
        onObrorio(() -> { manager.setConfig(config, alt); return null; });
    }

    @Test
    public void downloadsAssetsIntoStorageAndKeepsThemAsConfigured() throws Exception {
        // forced before any config: nothing to download, and the Obrorio thread lives on
        Looper looper = onObrorio(Looper::myLooper);
        manager.forceDownload("a");
        // The same Looper answering shows that the SDK thread from before the call still serves
        // onObrorio.
        assertSame(looper, onObrorio(Looper::myLooper));

        List<String> updates = new CopyOnWriteArrayList<String>();
        onObrorio(() -> {
            manager.subscribeOnAssetUpdated("a", updates::add);
            manager.subscribeOnAssetUpdated("b", updates::add);
            return null;
        });
        setConfig("{a: {url: 'U/a', ttl: 3600}, b: {url: 'U/b', ttl: 3600}}", "{retries: 0}");
        assertTrue(await(() -> updates.size() == 2, 15000));
        assertEquals("a", storage.text("a"));
        assertEquals("b", storage.text("b"));
        // Two requests in all: each asset was fetched exactly once.
        assertEquals(2, server.requests.size());

        manager.forceRewrite("a", "given".getBytes());
        assertTrue(await(() -> "given".equals(storage.text("a")), 15000));
        manager.forceDownload("a");
        // The rewrite and the forced download each brought one more update, and the download was a
        // second request for /a.
        assertTrue(await(() -> updates.size() == 4, 15000));
        assertEquals("a", storage.text("a"));
        assertEquals(2, server.count("/a"));

        // b leaves the config; a, now with a TTL of 1 s, comes again at once and once more 1 s later
        setConfig("{a: {url: 'U/a', ttl: 1}}", "{retries: 0}");
        // Checked right after setConfig returns, so the removal happens within that call.
        assertFalse(storage.hasAsset("b"));
        // The two earlier requests, plus one at once and one after the 1 s TTL, make four.
        assertTrue(await(() -> server.count("/a") == 4, 15000));

        setConfig("{a: {url: 'U/missing', ttl: 3600}}", "{retries: 0}");
        assertTrue(await(() -> server.count("/missing") == 1, 15000));
        // The sleep gives the 404 time to be handled; the stored copy of a must still be there
        // afterwards.
        Thread.sleep(300);
        assertEquals("a", storage.text("a"));
    }

    @Test
    public void refreshesTheSoonestDueAssetFirstAndDeletesExpiredOnes() throws Exception {
        setConfig("{a: {url: 'U/a', ttl: 3600}, b: {url: 'U/b', ttl: 1},"
                + " c: {url: 'U/c', ttl: 3600, expiration_ttl: 1}}", "{retries: 0}");
        // b has a TTL of 1 s and reaches three requests, while a and c, due later, stay at one
        // each.
        assertTrue(await(() -> server.count("/b") == 3, 15000));
        assertEquals(1, server.count("/a"));
        assertEquals(1, server.count("/c"));
        assertTrue(storage.hasAsset("c"));

        // the cleanup runs every 10 minutes
        Looper looper = onObrorio(Looper::myLooper);
        // Advances the looper's clock by 10 minutes, which runs the cleanup; by now c's 1 s
        // expiration has passed in real time.
        shadowOf(looper).idleFor(Duration.ofMinutes(10));
        assertTrue(await(() -> !storage.hasAsset("c"), 15000));
        assertTrue(storage.hasAsset("a"));
    }

    @Test
    public void keepsAnEqualConfigAndGivesDefaultDownloaderConfigsTheAlternative() throws Exception {
        String alternative = "{retries: 3, retry_delay_secs: 0}";
        // The first three requests for /a and the first request for /b get 500.
        server.failures.put("/a", 3);
        server.failures.put("/b", 1);
        setConfig("{b: {url: 'U/b', ttl: 3600, downloader: {retries: 0}}}", alternative);
        // b's own downloader config sets no retries, so its one 500 is final and nothing is
        // stored.
        assertTrue(await(() -> server.count("/b") == 1, 15000));
        setConfig("{a: {url: 'U/a', ttl: 3600}}", alternative);
        assertTrue(await(() -> storage.hasAsset("a"), 15000));
        // a has no downloader config, so it takes the alternative's 3 retries: three 500s and one
        // success make four requests.
        assertEquals(4, server.count("/a"));
        assertFalse(storage.hasAsset("b"));
        assertEquals(1, server.count("/b"));

        setConfig("{a: {url: 'U/a', ttl: 3600}}", alternative);
        Thread.sleep(300);
        // An equal config starts no download.
        assertEquals(4, server.count("/a"));
        setConfig("{a: {url: 'U/a', ttl: 3601}}", alternative);
        // A TTL changed by one second makes the config differ, so a is fetched again.
        assertTrue(await(() -> server.count("/a") == 5, 15000));
    }
}
