/*
 * Tests AssetCache against the local server. The cache is built on the worker thread, each asset
 * name is subscribed, and download notifications are collected into notified. The tests check that
 * never-updated assets download before due ones and that fresh ones are skipped. They also check
 * where files land, that dropped assets lose their data, that saved assets can be cleared, and
 * that bodies pass through a partials directory when one is set.
 */
package com.obrorio.android.asset;

import static com.obrorio.android.TestSupport.await;
import static com.obrorio.android.TestSupport.onWorker;
import static org.junit.Assert.*;

import com.obrorio.android.TestSupport;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.storage.AssetFileStorage;
import com.obrorio.android.storage.UrlBuilder2;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.WorkerThread;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetCacheTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and
     * port.
     */
    private final TestSupport.Server server;
    /**
     * Subscription callbacks arrive from other threads, hence the copy-on-write list.
     */
    private final List<String> notified = new CopyOnWriteArrayList<>();
    /**
     * Passed as the second argument of every non-empty setConfig call.
     */
    private final DownloadConfig fallback = new DownloadConfig(new JsonInterface(new JSONObject("{\"retry_max_count\":0}")));
    private AssetCache cache;

    public AssetCacheTest() throws Exception {
        server = new TestSupport.Server();
    }

    @Before
    public void setUp() throws Exception {
        // Serves "/a" as "A", "/b" as "B" and "/c" as "C".
        for (String name : new String[]{"a", "b", "c"}) {
            server.bodies.put("/" + name, name.toUpperCase().getBytes());
        }
        // Started before the first onWorker call, which posts to this thread. tearDown shuts it
        // down.
        WorkerThread.getInstance().start();
        cache = onWorker(() -> new AssetCache(new UrlBuilder2(), new AssetFileStorage(RuntimeEnvironment.getApplication())));
    }

    @After
    public void tearDown() {
        WorkerThread.getInstance().shutdown();
        server.close();
    }

    /**
     * ttl and updatedOn may be null. The template points at the server path of the same name.
     */
    private AssetConfig asset(String name, Integer ttl, Long updatedOn) throws Exception {
        AssetConfig config = new AssetConfig(new JsonInterface(new JSONObject().put("template", server.url("/" + name))));
        config.setTtl(ttl);
        config.setUpdatedOn(updatedOn);
        return config;
    }

    private void configure(Map<String, AssetConfig> assets) throws Exception {
        // Subscribing happens before setConfig in the same worker task, so notifications for
        // downloads that setConfig starts are not missed.
        onWorker(() -> {
            for (String name : assets.keySet()) {
                cache.subscribe(name, notified::add);
            }
            cache.setConfig(assets, fallback);
            return null;
        });
    }

    @Test
    public void downloadsNeverUpdatedFirstThenDueAssetsAndStoresThem() throws Exception {
        long now = IoUtils.currentTimeSeconds();
        Map<String, AssetConfig> assets = new HashMap<>();
        // a has a 1 s ttl and was last updated 10 s ago, so it is due. b has never been updated,
        // and c was updated just now with no ttl.
        assets.put("a", asset("a", 1, now - 10));
        assets.put("b", asset("b", null, null));
        assets.put("c", asset("c", null, now));
        configure(assets);

        await(() -> notified.contains("a") && notified.contains("b"));
        // b comes first: the never-updated asset is notified before the due one.
        assertEquals("b", notified.get(0));
        // a's 1 s ttl makes it due again after its download, so the test waits for a second
        // request.
        await(() -> server.hits("/a") >= 2);
        // c was updated at now and has no ttl, so it is never requested or notified.
        assertEquals(0, server.hits("/c"));
        assertFalse(notified.contains("c"));

        // Expected location: files/assets/ followed by IoUtils.hash of the asset name.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/" + IoUtils.hash("b"));
        assertEquals(stored, onWorker(() -> cache.getAssetFile("b")));
        assertEquals("B", new String(onWorker(() -> cache.readAsset("b"))));
        assertTrue(onWorker(() -> cache.hasAsset("b")));
        assertFalse(onWorker(() -> cache.hasAsset("c")));
        assertNull(onWorker(() -> cache.getAssetFile("c")));
        // b's updatedOn becomes its download time in seconds, allowed 5 s of drift.
        assertTrue(Math.abs(cache.getUpdatedOn("b") - now) <= 5);
        // c keeps the updatedOn it was configured with.
        assertEquals(now, (long) cache.getUpdatedOn("c"));
    }

    @Test
    public void droppedAssetsLoseTheirDataAndSavedAssetsCanBeCleared() throws Exception {
        configure(Collections.singletonMap("a", asset("a", null, null)));
        await(() -> notified.contains("a"));
        onWorker(() -> {
            // An empty config drops a, and the next line expects its stored data to be gone.
            cache.setConfig(Collections.emptyMap(), null);
            return null;
        });
        assertFalse(onWorker(() -> cache.hasAsset("a")));

        // saveAsset and clearAsset are called from the test thread, while reads go through the
        // worker.
        cache.saveAsset("x", "saved".getBytes());
        assertEquals("saved", new String(onWorker(() -> cache.readAsset("x"))));
        cache.clearAsset("x");
        assertNull(onWorker(() -> cache.readAsset("x")));
    }

    @Test
    public void bodyGoesThroughPartialsDirWhenSet() throws Exception {
        // The directory is created before setPartialsDir is called.
        File partials = new File(RuntimeEnvironment.getApplication().getCacheDir(), "partials");
        partials.mkdirs();
        cache.setPartialsDir(partials);
        configure(Collections.singletonMap("a", asset("a", null, null)));
        await(() -> notified.contains("a"));
        assertEquals("A", new String(onWorker(() -> cache.readAsset("a"))));
        // The log line names the URL and the partials directory, showing the body passed through
        // it.
        assertTrue(TestSupport.logged("Obrorio", "[CachingTransport] cached " + server.url("/a") + " in " + partials));
        // Nothing is left in the partials directory once the asset is readable.
        assertEquals(0, partials.list().length);
    }
}
