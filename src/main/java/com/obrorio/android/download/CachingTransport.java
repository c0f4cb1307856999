/*
 * Wraps another Transport. open copies the whole body to a file named from the URL's hash in the
 * partials directory, then returns a stream over that file whose close deletes it. abort sets a
 * flag that is checked between 4096-byte chunks and also aborts the inner transport, so a copy in
 * progress ends with AbortedException.
 */
package com.obrorio.android.download;

import com.obrorio.android.log.Logger;
import com.obrorio.android.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the whole body to a partial file in the partials dir first, and hands on a stream of that
 * file only once it is complete. Closing the stream deletes the file.
 */
final class CachingTransport implements Transport {
    private final Logger log = Logger.getInstance().forObject(this);
    private final Transport transport;
    private final File partialsDir;
    private volatile boolean aborted;

    CachingTransport(Transport transport, File partialsDir) {
        this.transport = transport;
        this.partialsDir = partialsDir;
    }

    @Override
    public void setTimeout(int millis) {
        this.transport.setTimeout(millis);
    }

    @Override
    public InputStream open(String url) throws IOException {
        // One URL always maps to the same file name.
        final File partial = new File(this.partialsDir, IoUtils.hash(url) + ".part");
        InputStream input = this.transport.open(url);
        OutputStream output = null;
        try {
            // Opened with append set to false, so a repeated download truncates the file and
            // starts over instead of resuming.
            output = new FileOutputStream(partial, false);
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (this.aborted) {
                    throw new AbortedException();
                }
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // An I/O error caused by the inner abort is reported as AbortedException, so callers
            // can tell cancelling apart from failing.
            if (this.aborted) {
                throw new AbortedException();
            }
            throw e;
        } finally {
            // Both streams are closed on every path, including after an abort.
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
        }
        this.log.info("cached " + url + " in " + partial);
        return new FileInputStream(partial) {
            @Override
            public void close() throws IOException {
                super.close();
                // The file is deleted only when the caller closes the stream; until then it stays
                // in the partials directory.
                partial.delete();
            }
        };
    }

    @Override
    public void abort() {
        this.aborted = true;
        this.transport.abort();
    }
}
