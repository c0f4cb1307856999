/*
 * Robolectric tests of the SDK entry point against a local test server that serves small bodies.
 * Each test seeds config on disk or through the worker thread, then waits with await or onWorker.
 * It then checks server hits, files under the app's files dir, logged lines, event messages, and
 * the query params of built URLs.
 */
package com.obrorio.android;

import static com.obrorio.android.TestSupport.await;
import static com.obrorio.android.TestSupport.logged;
import static com.obrorio.android.TestSupport.onWorker;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.configuration.storage.ConfigScope;
import com.obrorio.android.event.EventTask;
import com.obrorio.android.log.Logger;
import com.obrorio.android.log.LoggerConfig;
import com.obrorio.android.storage.AssetFileStorage;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.WorkerThread;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObrorioTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity, SDK object,
     * server and message list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Obrorio obrorio = new Obrorio();
    private final TestSupport.Server server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ObrorioTest() throws Exception {
        server = new TestSupport.Server();
        // Each path serves its own name as the body; for example, "/a" returns "a".
        for (String name : new String[]{"a", "b", "c", "extra"}) {
            server.bodies.put("/" + name, name.getBytes());
        }
    }

    @After
    public void tearDown() {
        obrorio.shutdown(false);
        server.close();
        // The logger level is static, so resetting it to INFO keeps a level changed in one test
        // from carrying into the next.
        Logger.configure(new LoggerConfig(null));
    }

    private JSONObject asset(String name) throws Exception {
        return new JSONObject().put("url", new JSONObject().put("template", server.url("/" + name)));
    }

    private JSONObject assets(String... names) throws Exception {
        JSONObject assets = new JSONObject();
        for (String name : names) {
            assets.put(name, asset(name));
        }
        // The "download" block makes AssetManager build a fallback download config alongside the
        // asset map.
        return new JSONObject().put("assets", assets).put("download", new JSONObject().put("retry_initial_delay", 0.05));
    }

    /**
     * Saving first means init finds the config already on disk.
     */
    private void initWithStoredConfig(JSONObject config) throws Exception {
        new AssetFileStorage(activity).saveConfig(ConfigScope.SDK, config);
        obrorio.initApp2(activity, "app1");
    }

    private boolean stored(String name) {
        // Asset files are named by the hex MD5 of their name, so stored("a") looks for assets/
        // followed by the hash of "a".
        return new File(activity.getFilesDir(), "assets/" + IoUtils.hash(name)).exists();
    }

    private Uri buildUrl(String... infos) throws Exception {
        // url_infos names the values the URL carries; the tests read them back as query params.
        UrlConfig config = new UrlConfig(new JsonInterface(new JSONObject().put("template", "http://host/e").put("url_infos", new JSONArray(Arrays.asList(infos)))));
        return Uri.parse(onWorker(() -> obrorio.urlBuilder.buildUrl(config)));
    }

    private void listenToEvents() {
        obrorio.setEventListener(new EventTask.Listener() {
            // Each message is recorded as "name: details", for example "level: dirty event".
            public void onEventMessage(EventTask event, String details) { messages.add(event.getName() + ": " + details); }
            public boolean isEventAllowed(EventTask event) { return true; }
            public void onEventOpened(EventTask event) { }
            public void onEventClosed(EventTask event) { }
        });
    }

    @Test
    public void initBuildsOnceWithSidAndFirstAssetRequestCarriesIdentity() throws Exception {
        JSONObject config = assets("a");
        // AppId, Sid and Display ask the asset's URL to carry the app id, the sid and the screen
        // size, checked below as app_id, sid and width.
        config.getJSONObject("assets").getJSONObject("a").getJSONObject("url").put("url_infos", new JSONArray("[\"AppId\",\"Sid\",\"Display\"]"));
        new AssetFileStorage(activity).saveConfig(ConfigScope.SDK, config);
        // Holds init at populateSid, after the stored configuration went to the worker thread.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (obrorio) {
                held.countDown();
                LockSupport.parkNanos(300_000_000L);
            }
        }).start();
        // Init starts only once the other thread holds the lock.
        held.await();
        obrorio.initApp2(activity, "app1");
        String sid = obrorio.getSid();
        assertEquals(32, sid.length());
        // A second init with another app id and sid changes nothing: the user id stays the
        // generated sid.
        obrorio.initAppWithSid(activity, "app2", "ignored");
        assertEquals(sid, obrorio.getUserId());
        // Robolectric grants no permission unless told to, so init asks for external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        await(() -> stored("a"));
        // The first request must carry app1, so it used the values from the first init.
        Uri first = Uri.parse(server.requests.get(0));
        assertEquals("app1", first.getQueryParameter("app_id"));
        assertEquals(sid, first.getQueryParameter("sid"));
        assertNotNull(first.getQueryParameter("width"));

        // setUserId replaces the sid, and a sid passed to initAppWithSid is used as given.
        obrorio.setUserId("user7");
        assertEquals("user7", obrorio.getSid());
        Obrorio given = new Obrorio();
        given.initAppWithSid(activity, "app1", "given");
        assertEquals("given", given.getSid());
    }

    @Test
    public void createEventReusesPreparedEventWithSameInfo() throws Exception {
        obrorio.initApp2(activity, "app1");
        listenToEvents();
        ObrorioEvent event = obrorio.createEvent("level", Collections.singletonMap("n", 1));
        // Waiting for a no-op on the worker thread lets the earlier queued preparation finish
        // first.
        onWorker(() -> null);
        // The same name with equal info gives back the same object; a different info value gives a
        // new one.
        assertSame(event, obrorio.createEvent("level", Collections.singletonMap("n", 1)));
        assertTrue(messages.contains("level: retrieved event from cache"));
        assertNotSame(event, obrorio.createEvent("level", Collections.singletonMap("n", 2)));
    }

    @Test
    public void storedConfigAssetsAreFetchedOnceAcrossConfigChangesAndRestarts() throws Exception {
        initWithStoredConfig(assets("a", "b"));
        await(() -> stored("a") && stored("b"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), obrorio.getAssetNames());

        onWorker(() -> {
            // Adding "c" fetches only c: a and b keep the update time the cache already has, so
            // each was requested once.
            obrorio.configuration.update(assets("a", "b", "c"));
            return null;
        });
        await(() -> stored("c"));
        assertEquals(1, server.hits("/a"));
        assertEquals(1, server.hits("/b"));

        obrorio.shutdown(false);
        // A fresh instance reads the stored config. Two worker round trips and a 300 ms sleep give
        // it time to start any fetch. The count staying at 3 shows the stored files' times kept a,
        // b and c from being fetched again.
        Obrorio restarted = new Obrorio();
        restarted.initApp2(activity, "app1");
        onWorker(() -> null);
        onWorker(() -> null);
        Thread.sleep(300);
        restarted.shutdown(false);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void brainUpdatesConfigurationAndMarksEventsDirty() throws Exception {
        initWithStoredConfig(assets("brain"));
        listenToEvents();
        // Both events exist before the brain loads; "/brain" has no body yet, so isReady stays
        // false.
        obrorio.createEvent("level", null);
        obrorio.createEvent("shop", null);
        onWorker(() -> null);
        assertFalse(obrorio.isReady());

        JSONObject configs = assets("brain", "extra");
        // The brain body carries a new config that adds "extra" and lists "level" as dirty. Once
        // it loads, "extra" is fetched, the level event alone is marked dirty, then every event
        // is, in that order, and the new config is saved to config/sdk.json.
        server.bodies.put("/brain", new JSONObject().put("configs", configs).put("dirty", new JSONArray().put("level")).toString().getBytes());
        await(() -> stored("extra"));
        assertTrue(obrorio.isReady());
        assertEquals(Arrays.asList("level: dirty event", "level: dirty all events", "shop: dirty all events"), messages);
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "config/sdk.json").toPath()));
        assertTrue(new JSONObject(saved).getJSONObject("assets").has("extra"));
    }

    @Test
    public void flushHandsEachRewardOnceAndUrlsCarryTheirIds() throws Exception {
        // A brain body of "{}" is enough for isReady, which the rewards manager takes from the
        // brain.
        JSONObject config = assets("brain").put("rewards", new JSONArray("[{\"id\":1},{\"id\":2}]"));
        server.bodies.put("/brain", "{}".getBytes());
        initWithStoredConfig(config);
        List<JSONObject> rewards = new CopyOnWriteArrayList<>();
        obrorio.setRewardsListener(rewards::add);
        await(obrorio::isReady);

        // The second flush finds both ids completed, so the listener sees two rewards in all, and
        // a URL asking for "Completions" lists them as "[1,2]".
        obrorio.flush();
        obrorio.flush();
        onWorker(() -> null);
        assertEquals(2, rewards.size());
        assertEquals("[1,2]", buildUrl("Completions").getQueryParameter("completion_ids"));

        obrorio.shutdown(false);
        Obrorio restarted = new Obrorio();
        // The ids outlive a restart, so the new instance's flush hands out nothing.
        restarted.initApp2(activity, "app1");
        restarted.setRewardsListener(rewards::add);
        restarted.flush();
        onWorker(() -> null);
        assertEquals(2, rewards.size());
        restarted.shutdown(false);
    }

    @Test
    public void adAdaptersStartAndReceiveLifecycleCalls() throws Exception {
        // The adapter is set up before init. The lifecycle and custom id calls are checked through
        // log lines under each adapter's tag, and a URL asking for "Video" lists both loaded
        // adapters.
        obrorio.initAdColony(activity);
        obrorio.initApp2(activity, "app1");
        obrorio.onResume(activity);
        obrorio.onPause();
        obrorio.setAdColonyUserCustomId("user7");
        onWorker(() -> null);
        assertTrue(logged("AdColony", "configured for com.dalvetix.client"));
        assertTrue(logged("HyprMX", "initialized for com.dalvetix.client"));
        assertTrue(logged("AdColony", "resumed"));
        assertTrue(logged("AdColony", "paused"));
        assertTrue(logged("AdColony", "custom id user7"));
        assertEquals("adcolony-hyprmx", buildUrl("Video").getQueryParameter("loaded_vts"));
    }

    @Test
    public void verbosityLetsVerboseLinesThroughOrStopsThem() {
        // The verbosity switch takes effect at once: the line for "a" is logged and the one for
        // "b" is not.
        obrorio.setVerbosity(true);
        obrorio.createEvent("a", null);
        obrorio.setVerbosity(false);
        obrorio.createEvent("b", null);
        assertTrue(logged("Obrorio", "create event a"));
        assertFalse(logged("Obrorio", "create event b"));
    }

    @Test
    public void shutdownStopsWorkerAndConfigurationAndClearsStores() throws Exception {
        initWithStoredConfig(assets("a"));
        await(() -> stored("a"));
        WorkerThread worker = WorkerThread.getInstance();
        // After shutdown the worker thread ends, getInstance builds a new one, and configuration
        // updates are ignored. Stored assets remain until shutdown(true), which removes the assets
        // and config dirs and the partials dir on external storage.
        obrorio.shutdown(false);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNotSame(worker, WorkerThread.getInstance());
        obrorio.configuration.update(new JSONObject().put("x", 1));
        assertFalse(obrorio.configuration.getConfig().has("x"));
        assertTrue(stored("a"));

        obrorio.shutdown(true);
        assertFalse(new File(activity.getFilesDir(), "assets").exists());
        assertFalse(new File(activity.getFilesDir(), "config").exists());
        assertFalse(new File(activity.getExternalFilesDir(null), "partials").exists());
    }
}
