/*
 * Keeps the live connection in a volatile field so abort, called from another thread, can
 * disconnect it and turn the failure into AbortedException.
 */
package com.obrorio.android.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a URL through HttpURLConnection; an error status fails the open with an IOException.
 */
final class HttpTransport implements Transport {
    private int timeout;
    private volatile boolean aborted;
    private volatile HttpURLConnection connection;

    @Override
    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    @Override
    public InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A timeout of zero or less, the default, leaves the connection's own timeouts unchanged.
        if (this.timeout > 0) {
            connection.setConnectTimeout(this.timeout);
            connection.setReadTimeout(this.timeout);
        }
        // The connection is stored before connecting, so an abort that happens during connecting
        // can still disconnect it.
        this.connection = connection;
        try {
            // An abort that came before this point stops the request before getInputStream runs.
            if (this.aborted) {
                throw new AbortedException();
            }
            return connection.getInputStream();
        } catch (IOException e) {
            // The disconnect from abort surfaces as an IOException, which is reported as
            // AbortedException.
            if (this.aborted) {
                throw new AbortedException();
            }
            throw e;
        }
    }

    @Override
    public void abort() {
        this.aborted = true;
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }
}
