/*
 * Gives tests a loopback HTTP server plus three helpers: one polls for a condition, one runs a
 * task on the SDK's worker thread and waits for its result, and one searches captured Robolectric
 * logs. The server starts in its constructor. It serves whatever bytes tests put in bodies for
 * each path, even entries added after it starts, and it records every request. Tests can then
 * assert on hits and requests and close the server when they are done.
 */
package com.obrorio.android;

import static org.junit.Assert.fail;

import com.obrorio.android.util.WorkerThread;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

public final class TestSupport {

    /** A local HTTP server: each path answers its body (404 without one); it counts and keeps its requests. */
    public static final class Server implements AutoCloseable {
        /**
         * Keyed by path only, without the query string. The map is read on each request, so tests
         * may add bodies while handler threads are running.
         */
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        /**
         * Holds the full request URI, including the query, in arrival order.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * Counters are created the first time a path is requested, so a path that was never
         * requested has no entry.
         */
        private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        public final HttpServer http;

        public Server() throws IOException {
            // Port 0 lets the system choose a free port, and url() reads the real port back from
            // the bound address.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each concurrent exchange its own thread, so a handler that
            // blocks, such as DownloaderTest's /slow, does not hold up other requests.
            http.setExecutor(Executors.newCachedThreadPool());
            // The root context catches every path that has no more specific context. HttpServer
            // picks the longest matching prefix, so contexts that tests add later, like /fail,
            // take over their own paths.
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestURI().toString());
                // The hit is counted before the body lookup, so paths that answer 404 are counted
                // too.
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                byte[] body = bodies.get(path);
                // A length of -1 sends no body, and a 200 announces the exact body length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        public int hits(String path) {
            AtomicInteger count = hits.get(path);
            return count == null ? 0 : count.get();
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            http.stop(0);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 20 ms sleep, so one that already holds returns at
        // once. After 15 s, fail throws an AssertionError.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** Runs the task on the SDK's worker thread, after all that was posted before it. */
    public static <T> T onWorker(Callable<T> task) throws Exception {
        // get rethrows the task's exception wrapped in an ExecutionException, and throws a
        // TimeoutException if no result arrives within 15 s.
        FutureTask<T> future = new FutureTask<>(task);
        WorkerThread.getInstance().post(future);
        return future.get(15, TimeUnit.SECONDS);
    }

    public static boolean logged(String tag, String text) {
        // Matches any captured message for the tag that contains the text as a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
