package com.obrorio.android.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the body of a URL. abort() may be called from another thread; the open in progress then
 * ends with AbortedException.
 */
public interface Transport {
    /**
     * Unchecked, so it passes through callers that only catch IOException.
     */
    final class AbortedException extends RuntimeException {
    }

    void setTimeout(int millis);

    InputStream open(String url) throws IOException;

    void abort();
}
