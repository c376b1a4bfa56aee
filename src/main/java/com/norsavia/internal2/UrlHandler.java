package com.norsavia.internal2;

/**
 * Decides on one web access: it may set a stream to be sent in place of the page.
 */
public interface UrlHandler {
    void onRequest(UpdateSource source);
}
