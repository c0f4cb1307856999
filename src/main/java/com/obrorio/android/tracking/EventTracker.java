/*
 * Keeps the request factory last set; each call replaces it, null included.
 */
package com.obrorio.android.tracking;

public final class EventTracker {
    public static final class RequestFactory {
    }

    private RequestFactory requestFactory;

    public void setRequestFactory(RequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }
}
