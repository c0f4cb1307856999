/*
 * Fetches a URL on background threads and hands the opened stream to a registered callback,
 * retrying failed attempts with growing delays. download starts attempt zero, and each attempt
 * runs doDownload on its own WorkerThread. An attempt waits out its delay on this object's
 * monitor, opens the stream through a transport, then either passes it to the listener or
 * schedules the next attempt through startDownload. shutdown sets cancelled, aborts the active
 * transport and wakes waiting attempts. The listener, transport and cancelled flag are read and
 * written under the object's monitor.
 */
package com.obrorio.android.download;

import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.WorkerThread;
import com.obrorio.android.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public final class Downloader {
    public interface DownloadCallback {
        boolean onStreamReady(String downloadId, InputStream inputStream);
    }

    File partialsDir;
    DownloadCallback listener;
    Transport transport;
    boolean cancelled;
    DownloadConfig config;
    Logger log = Logger.getInstance().forObject(this);


    public Downloader(DownloadConfig config) {
        log.info("init");
        // A null config is replaced by a default DownloadConfig built from null.
        this.config = config == null ? new DownloadConfig(null) : config.copy();
    }

    final void startDownload(final String downloadId, final String url, final double initialDelaySecs, final int retryNo) {
        new WorkerThread(new DownloadRunnable(this, downloadId, url, initialDelaySecs, retryNo)).start();
    }

    void doDownload(String downloadId, String url, double initialDelaySecs, int retryNo) {
        String logLine = "doDownload - downloadId: " + downloadId + " url: " + url + " initialDelaySecs: " + initialDelaySecs + " retryNo: " + retryNo;
        // The config is logged only once per download, on the first attempt.
        if (retryNo == 0) logLine += " config: " + config;
        log.info(logLine);

        synchronized (this) {
            if (initialDelaySecs > 0) {
                try {
                    log.info("sleep");
                    // Waiting on the monitor, unlike sleeping, lets shutdown's notifyAll end the
                    // delay early. For example, 1.5 seconds becomes wait(1500).
                    wait((long) (initialDelaySecs * 1000));
                    log.info("wakeup");
                } catch (InterruptedException e) {
                    log.error(e);
                    return;
                }
            }
            // A cancelled attempt returns here without retrying or calling the listener.
            if (cancelled) return;
        }

        log.info("fire");
        boolean fire = false;
        // set when the listener has taken over the stream, which then must not be closed here
        boolean passed = false;
        InputStream inputStream = null;
        try {
            synchronized (this) {
                // Stored under the lock so that shutdown can abort an open that is still in
                // progress.
                transport = createTransport();
                // Seconds become milliseconds; a missing "timeout" gives -1000.
                transport.setTimeout(1000 * config.params.getInt("timeout", -1));
            }
            inputStream = transport.open(url);
            log.info("success");

            // An opened stream counts as success even when no listener takes it, so no retry
            // follows.
            fire = true;
            synchronized (this) {
                if (listener != null && !cancelled) {
                    // A false return marks the attempt as failed: the stream is closed below and a
                    // retry is scheduled.
                    fire = passed = listener.onStreamReady(downloadId, inputStream);
                } else {
                    inputStream.close();
                }
            }
        } catch (ClientProtocolException e) {
            log.error(e);
        } catch (ConnectTimeoutException e) {
            log.error(e);
        } catch (IOException e) {
            log.error(e);
        } catch (Transport.AbortedException e) {
            // An abort leaves fire false, so a retry is still started, and that attempt returns at
            // the cancelled check.
            log.info("aborted!");
        } finally {
            // The stream is closed unless the listener accepted it.
            if (!passed) IoUtils.closeQuietly(inputStream);

            synchronized (this) {
                transport = null;
            }

            if (!fire) {
                int maxRetryCount =  config.params.getInt("retry_max_count", -1);
                // A value of -1 means no limit. With a limit of 3, attempts 0 to 3 run, and
                // attempt 3 reports failure.
                if (retryNo < (maxRetryCount == -1 ? Integer.MAX_VALUE : maxRetryCount)) { // retry
                    double retryInitialDelay = config.params.getDouble("retry_initial_delay", -1.0);
                    if (retryInitialDelay <= -1) {
                        retryInitialDelay = 1;
                    }
                    double retryCoefficient = config.params.getDouble("retry_coefficient", -1.0);
                    // The delay grows exponentially and a coefficient of 0.001 or less keeps it
                    // constant. For example, an initial delay of 1 with a coefficient of 2 gives 8
                    // seconds at retryNo 3, capped at maxDelaySecs.
                    double delaySecs = retryInitialDelay * Math.pow(retryCoefficient <= 0.001 ? 1 : retryCoefficient, retryNo);
                    startDownload(downloadId, url, delaySecs >= config.maxDelaySecs() ? config.maxDelaySecs() : delaySecs, retryNo + 1);
                } else { // pass final "fail"
                    synchronized (this) {
                        if (listener != null) {
                            // A null stream signals final failure, and its return value is
                            // ignored.
                            listener.onStreamReady(downloadId, null);
                        }
                    }
                }
            }
        }
    }

    private Transport createTransport() {
        if (partialsDir == null) {
            log.info("no partials for http transport");
            return new HttpTransport();
        } else {
            // With a partials directory set, the HTTP transport is wrapped by a CachingTransport
            // that uses it.
            return new CachingTransport(new HttpTransport(), partialsDir);
        }
    }

    synchronized public void shutdown() {
        log.info("shutdown");
        if (transport != null) {
            transport.abort();
        }
        cancelled = true;
        // Wakes attempts waiting out a delay so they see cancelled and stop.
        this.notifyAll();
    }

    synchronized public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    public void setPartialsDir(File dir) {
        // Read by createTransport at the start of each attempt, so a change applies from the next
        // attempt onward.
        this.partialsDir = dir;
    }

    public void download(String downloadId, String url, double initialDelaySecs) {
        log.logValue("config", config.params);
        startDownload(downloadId, url, initialDelaySecs, 0);
    }

    synchronized public void removeListener() {
        // Streams opened after this are closed on arrival instead of delivered.
        listener = null;
    }
}
