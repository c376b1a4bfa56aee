package com.norsavia.updater;

import com.norsavia.internal2.HttpDownloader;
import com.norsavia.internal2.UrlConnection;

import java.io.IOException;
import java.net.URL;

/**
 * Transport that opens plain URL connections, with no host resolving and no proxy choice.
 */
public class HttpTransport implements UpdateTransport {

    @Override
    public UrlConnection openConnection(String url) throws IOException {
        return new HttpDownloader(new URL(url));
    }

    @Override
    public void clearCache() {
    }
}
