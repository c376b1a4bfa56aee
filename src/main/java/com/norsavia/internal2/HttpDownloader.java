/*
 * Wraps a URLConnection, opened directly or through a proxy, with caching disabled and fixed
 * request headers set at construction. The content type is fetched lazily and cached under the
 * object lock. Below SDK 11 that fetch runs on a separate thread through ContentTypeCallable and
 * fails with IOException after 20 seconds. getInputStream rejects a null stream and a response
 * code of -1.
 */
package com.norsavia.internal2;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Provides Android-specific implementation of getContentType() method.
 */
public class HttpDownloader implements UrlConnection {
    /**
     * Package-visible so that ContentTypeCallable can read the content type from another thread.
     */
    final URLConnection connection;

    private String contentType;
    /**
     * A separate flag lets a null content type be cached too, so it is not fetched again.
     */
    private boolean contentTypeLoaded;

    private final static byte[] ENCODED = {45, 102, 97, -107, 37, 9, 12, 4, -49, 29, 51, 6, 13, 5, 4, 4, 14, 11, 8, 37,
            -7, 20, -62, 27, 45, 5, 16, 13, 8, -59, 61, 5, 9, 12, 4};
    private static int seed = 157;

    public HttpDownloader(URL mURL) throws IOException {
        this(mURL, null, null);
    }

    HttpDownloader(URL URL, Proxy httpProxy) throws IOException {
        this(URL, httpProxy, null);
    }

    HttpDownloader(URL URL, Proxy httpProxy, String headerValue) throws IOException {
        // Request properties can only be set before the connection connects, so the headers are
        // added here before any read.
        connection = httpProxy == null ? URL.openConnection() : URL.openConnection(httpProxy);

        // Do not use internal cache.
        connection.setUseCaches(false);
        connection.setRequestProperty(decode(ENCODED[18], 0, 0x2b).intern(),
                    decode(0, ENCODED[13], ENCODED[13] - 5).intern());
        // This extra header is sent only when the three-argument constructor receives a non-null
        // value.
        if (headerValue != null) {
            connection.setRequestProperty(decode(ENCODED[7], ENCODED[5], ENCODED[11]).intern(), headerValue);
        }
    }

    @Override
    public void setUserAgent(String header) {
        int key = ENCODED[7] - 1;
        // Must run before the connection is used; URLConnection rejects new request properties
        // once connected.
        connection.setRequestProperty(decode(key, key, seed & 0x7b).intern(), header);
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public synchronized String getEncoding() throws IOException {
        if (!this.contentTypeLoaded) {
            this.contentType = fetchContentType();
            this.contentTypeLoaded = true;
        }
        return this.contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream stream = connection.getInputStream();
        if (stream == null) {
            throw new IOException();
        } else {
            // The cast requires an HTTP or HTTPS URL; any other connection type causes a
            // ClassCastException here.
            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
            int responseCode = httpURLConnection.getResponseCode();
            // HttpURLConnection returns -1 when the response is not valid HTTP, and that case is
            // turned into an IOException.
            if (responseCode == -1) {
                throw new IOException();
            }
            return stream;
        }
    }

    private String fetchContentType() throws IOException {
        String contentType;
        if (Build.VERSION.SDK_INT < 11) {
            FutureTask<String> task = new FutureTask<String>(new ContentTypeCallable(this));
            new Thread(task).start();
            try {
                contentType = task.get(20000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            contentType = connection.getContentType();
        }
        return contentType;
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int indexKey, int lengthKey, int valueKey) {
        // Output length is 13-lengthKey. Reading starts just after index 27-3*indexKey, so an
        // indexKey of 0 reads from ENCODED[28] onward.
        int index = 27 - 3 * indexKey;
        int length = 13 - lengthKey;
        int value = 110 - valueKey;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos++] = (byte) value;
            if (pos == length) {
                return new String(result, 0);
            }
            value = value + ENCODED[++index] - 7;
        }
    }

}
