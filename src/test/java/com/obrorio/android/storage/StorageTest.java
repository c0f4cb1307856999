/*
 * Tests parts of the storage package under Robolectric. UrlBuilder2 must fill a template and
 * append query parameters from its configs in the order url_infos lists. EventDispatcher must
 * route a message body by its header type. AssetFileStorage must keep no asset when a save fails
 * partway. It must also store configs per scope as files, remove them all on clean, and ignore
 * writes and reads after disable.
 */
package com.obrorio.android.storage;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.configuration.storage.ConfigScope;
import com.obrorio.android.helpers.DeviceInfo;
import com.obrorio.android.params.BasicConfig;
import com.obrorio.android.params.ExtendedConfig;
import com.obrorio.android.params.StateInfo;
import com.obrorio.android.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void buildsUrlFromTemplateAndUrlInfos() throws Exception {
        UrlBuilder2 builder = new UrlBuilder2();
        builder.setDeviceInfo(new DeviceInfo(app));
        // The getters that return null, and the empty balances map, add no query parameter, as the
        // expected name list shows.
        builder.setConfigs(new BasicConfig() {
            public String getAppId() { return "app1"; }
            public String getSid() { return "s1"; }
        }, new StateInfo() {
            public Collection<String> getKeys() { return Collections.singleton("stage"); }
            public String getValue(String key) { return "boss " + key; }
        }, new ExtendedConfig() {
            public Gender getGender() { return () -> 'f'; }
            public Integer getAge() { return 30; }
            public Integer getLevel() { return null; }
            public PayerProfile getPayerProfile() { return () -> "whale"; }
            public Map getBalances() { return Collections.emptyMap(); }
            public String getBalance() { return null; }
            public Long getUserCreationTimestamp() { return null; }
            public Long[] getVisitTimestamps() { return new Long[]{1L, 2L}; }
            public Integer[] getVisitLengths() { return null; }
        });
        // LinkedHashSet keeps the ids in insertion order, so completion_ids comes out as [3,5].
        builder.setRewardConfig(() -> new LinkedHashSet<>(Arrays.asList(3L, 5L)));
        builder.setLoadedVideos(() -> new LinkedHashSet<>(Arrays.asList("adcolony", "hyprmx")));
        UrlConfig urlConfig = new UrlConfig(new JsonInterface(new JSONObject()
                .put("template", "http://host/p/%sid%/%nokey%?x=1")
                .put("url_infos", new JSONArray(Arrays.asList("App", "User", "Completions", "Video", "CustomParams", "ExtendedApi", "Os", "Timestamp")))));
        String url = builder.buildUrl(urlConfig);

        Uri uri = Uri.parse(url);
        // %sid% is replaced by the sid "s1". %nokey% matches no value and stays in the path as
        // written.
        assertEquals("/p/s1/%nokey%", uri.getEncodedPath());
        List<String> names = new ArrayList<>(uri.getQueryParameterNames());
        // The template's own x comes first. The added names follow the url_infos order: App, User,
        // Completions, Video, CustomParams, ExtendedApi, Os, Timestamp.
        assertEquals(Arrays.asList("x", "app_id", "appver", "appvercode", "sid", "completion_ids", "loaded_vts", "stage",
                "tp_gender", "tp_age", "payer_profile", "visit_timestamps", "os", "ts"), names);
        assertEquals("1", uri.getQueryParameter("x"));
        assertEquals("app1", uri.getQueryParameter("app_id"));
        assertEquals("1.0", uri.getQueryParameter("appver"));
        assertEquals("[3,5]", uri.getQueryParameter("completion_ids"));
        // Loaded video names are joined with '-' in set order.
        assertEquals("adcolony-hyprmx", uri.getQueryParameter("loaded_vts"));
        // A custom parameter takes its name from getKeys and its value from getValue.
        assertEquals("boss stage", uri.getQueryParameter("stage"));
        assertEquals("f", uri.getQueryParameter("tp_gender"));
        // Visit timestamps come out reversed: {1, 2} becomes "2,1".
        assertEquals("2,1", uri.getQueryParameter("visit_timestamps"));
        assertEquals("android", uri.getQueryParameter("os"));
        // ts is the current time in seconds, allowed 5 s of drift.
        assertTrue(Math.abs(Long.parseLong(uri.getQueryParameter("ts")) - IoUtils.currentTimeSeconds()) <= 5);

        // The supplier is read again on each buildUrl call, so the next URL reflects the new set.
        builder.setLoadedVideos(() -> Collections.singleton("hyprmx"));
        assertEquals("hyprmx", Uri.parse(builder.buildUrl(urlConfig)).getQueryParameter("loaded_vts"));
    }

    @Test
    public void dispatchesBodyToListenersOfTheTypeInOrder() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        List<String> seen = new ArrayList<>();
        dispatcher.addListener("reward", (type, body) -> seen.add("first " + body.optString("id")));
        dispatcher.addListener("reward", (type, body) -> seen.add("second " + body.optString("id")));
        dispatcher.addListener("other", (type, body) -> seen.add("other"));
        // Only this message has a header type that matches registered listeners. Both reward
        // listeners run in the order they were added, and the other listener does not run.
        dispatcher.dispatch(new JSONObject("{\"header\":{\"type\":\"reward\"},\"body\":{\"id\":\"7\"}}"));
        // A message without a header reaches no listener, and neither does one whose header has no
        // type.
        dispatcher.dispatch(new JSONObject("{\"body\":{\"id\":\"8\"}}"));
        dispatcher.dispatch(new JSONObject("{\"header\":{},\"body\":{\"id\":\"9\"}}"));
        assertEquals(Arrays.asList("first 7", "second 7"), seen);
    }

    @Test
    public void assetStreamFailingPartwayLeavesNoAsset() {
        AssetFileStorage storage = new AssetFileStorage(app);
        // The stream yields "part" and then throws, simulating a connection lost partway through.
        storage.saveAsset("a", new SequenceInputStream(new ByteArrayInputStream("part".getBytes()), new InputStream() {
            public int read() throws IOException { throw new IOException("connection reset"); }
        }));
        // The bytes read before the failure are not kept as an asset.
        assertFalse(storage.hasAsset("a"));
        assertNull(storage.readAsset("a"));
    }

    @Test
    public void savesAndReadsConfigsPerScopeUntilDisabled() throws Exception {
        AssetFileStorage storage = new AssetFileStorage(app);
        assertFalse(storage.hasConfigs());
        assertNull(storage.readConfig(ConfigScope.SDK));

        storage.saveConfig(ConfigScope.SDK, new JSONObject("{\"a\":1}"));
        // A config for the SDK scope lives in files/config/sdk.json.
        File file = new File(app.getFilesDir(), "config/sdk.json");
        assertTrue(storage.hasConfigs());
        assertEquals(1, storage.readConfig(ConfigScope.SDK).getInt("a"));

        storage.clean();
        // clean removes the whole config directory, not only the file.
        assertFalse(file.getParentFile().exists());
        assertFalse(storage.hasConfigs());

        storage.saveConfig(ConfigScope.SDK, new JSONObject("{\"a\":2}"));
        // After disable, the save below is ignored and reads return null. The file still holds
        // {"a":2}, the content written before disable.
        storage.disable();
        storage.saveConfig(ConfigScope.SDK, new JSONObject("{\"a\":3}"));
        assertNull(storage.readConfig(ConfigScope.SDK));
        assertEquals("{\"a\":2}", new String(Files.readAllBytes(file.toPath())));
    }
}
