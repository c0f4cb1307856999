/*
 * Tests Downloader against the local server: growing but capped retry delays, a retry when the
 * listener refuses a stream, and shutdown both during a wait and during a running request. Each
 * listener call puts "ok" or "failed" into a bounded queue, and the tests poll that queue to see
 * whether and how the download ended.
 */
package com.obrorio.android.download;

import static com.obrorio.android.TestSupport.await;
import static com.obrorio.android.TestSupport.logged;
import static org.junit.Assert.*;

import com.obrorio.android.TestSupport;
import com.obrorio.android.configuration.JsonInterface;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final TestSupport.Server server;
    /**
     * Capacity 10 is far above the few results any one test produces.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    public DownloaderTest() throws Exception {
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Downloader downloader(String config) throws Exception {
        Downloader downloader = new Downloader(new DownloadConfig(new JsonInterface(new JSONObject(config))));
        // A null stream is recorded as failed. The lambda returns add's result, true, which the
        // Downloader takes as acceptance of the stream; listenerRefusingTheStreamGetsARetry shows
        // that false leads to another attempt.
        downloader.setListener((id, stream) -> results.add(stream == null ? "failed" : "ok"));
        return downloader;
    }

    @Test
    public void retriesWithGrowingCappedDelaysThenHandsNull() throws Exception {
        List<Long> times = new CopyOnWriteArrayList<>();
        // Timestamps come from nanoTime in milliseconds, which are monotonic, so gaps between
        // attempts can be measured.
        server.http.createContext("/fail", exchange -> {
            times.add(System.nanoTime() / 1000000L);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // Up to 2 retries gives 3 attempts. The first delay is 0.1 s. The next would be 0.1 × 10 =
        // 1 s but is capped at 0.3 s.
        downloader("{\"retry_initial_delay\":0.1,\"retry_coefficient\":10,\"retry_max_delay\":0.3,\"retry_max_count\":2}")
                .download("x", server.url("/fail"), 0);

        // Once the retries run out, the listener gets a null stream.
        assertEquals("failed", results.poll(15, TimeUnit.SECONDS));
        assertEquals(3, times.size());
        assertTrue(times.get(1) - times.get(0) >= 100);
        long capped = times.get(2) - times.get(1);
        // A gap under 1000 ms shows the cap applied, since the uncapped delay would be 1 s.
        assertTrue("capped delay " + capped, capped >= 300 && capped < 1000);
    }

    @Test
    public void listenerRefusingTheStreamGetsARetry() throws Exception {
        server.bodies.put("/a", "A".getBytes());
        AtomicInteger calls = new AtomicInteger();
        // A 0.01 s retry delay keeps the test fast.
        Downloader downloader = downloader("{\"retry_initial_delay\":0.01}");
        // The first call makes calls 1 and returns false, which forces a retry. The second makes
        // it 2 and returns true.
        downloader.setListener((id, stream) -> calls.incrementAndGet() > 1);
        downloader.download("a", server.url("/a"), 0);
        await(() -> calls.get() == 2);
        // Exactly two requests: no further attempt follows the accepted stream.
        assertEquals(2, server.hits("/a"));
    }

    @Test
    public void shutdownWakesAWaitingAttempt() throws Exception {
        server.bodies.put("/a", "A".getBytes());
        Downloader downloader = downloader("{}");
        // With 30 as the last argument, the attempt sleeps before it makes any request.
        downloader.download("a", server.url("/a"), 30);
        await(() -> logged("Obrorio", "[Downloader] sleep"));
        downloader.shutdown();
        await(() -> logged("Obrorio", "[Downloader] wakeup"));
        // Shutdown during the sleep means the request is never sent.
        assertEquals(0, server.hits("/a"));
        // A 200 ms poll confirms the listener was not called.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shutdownAbortsARunningAttemptWithoutRetry() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        // The handler holds the request open until the test releases it, so shutdown lands
        // mid-request.
        server.http.createContext("/slow", exchange -> {
            requests.incrementAndGet();
            try {
                release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        Downloader downloader = downloader("{\"retry_initial_delay\":0.05}");
        downloader.download("x", server.url("/slow"), 0);
        // Waits until the request is in flight before shutting down.
        await(() -> requests.get() == 1);
        downloader.shutdown();
        await(() -> logged("Obrorio", "[Downloader] aborted!"));
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        // Despite the 0.05 s retry delay, the abort makes no second request.
        assertEquals(1, requests.get());
        // Lets the blocked handler thread finish before tearDown closes the server.
        release.countDown();
    }
}
