package com.norsavia.updater;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.UrlConnection;

import java.io.IOException;

/**
 * Opens the connections through which the updater fetches the update index and the base files.
 */
@PublicAPI
public interface UpdateTransport {
    /**
     * Opens a connection to the given URL.
     * @param url address of the index or of a base file
     * @return the connection, not yet read
     * @throws IOException when the connection cannot be opened
     */
    UrlConnection openConnection(String url) throws IOException;

    /**
     * Forgets what the transport cached for the finished attempt.
     */
    void clearCache();
}
