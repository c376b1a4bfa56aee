/*
 * Holds one URL and POST body and turns them into a configured HttpPost. prepare is called by
 * HttpRequestWorker.run: it parses the URL, records the host and port for the client factory, sets
 * fixed headers and attaches the body. Until then, callers may add headers through onEvent and
 * send the request through isReady, which hands it back to the owning worker.
 */
package com.norsavia.internal2;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

final class PreparedRequest implements ServiceCallback {

    private final String url;

    private final String body;

    /**
     * Empty until prepare runs. The worker reads both fields right after calling prepare.
     */
    String host;

    int port;

    final HttpPost httpPost;

    private final HttpRequestWorker owner;

    final void prepare() throws UnsupportedEncodingException {
        URI uri = URI.create(url);
        host = uri.getHost();
        int p = uri.getPort();
        port = p == -1 ? 443 : p;

        httpPost.setURI(uri);

        // addHeader appends rather than replaces, so running prepare again on the same object, for
        // example by calling isReady twice, adds these headers a second time.
        httpPost.addHeader(decodeString(encodedData[31], seed | 0x20, -encodedData[35]), decodeString(encodedData[31], encodedData[18], encodedData[56]));
        httpPost.addHeader(decodeString(encodedData[34], encodedData[69], encodedData[52]), decodeString(encodedData[18], 68 | encodedData[18], encodedData[0]));
        httpPost.addHeader(decodeString(encodedData[10], 0x30 | encodedData[10], 0xe | seed), decodeString(encodedData[2], encodedData[10], encodedData[18]));

        // The charset name is decoded at run time. If the platform does not know it, the
        // constructor throws UnsupportedEncodingException.
        StringEntity postData = new StringEntity(this.body, decodeString(encodedData[14], 44, -encodedData[35]));
        httpPost.setEntity(postData);
    }

    @Override
    public boolean isReady() {
        return owner.executeRequest(this);
    }

    @Override
    public void onEvent(final String context, final String value) {
        httpPost.setHeader(context, value);
    }

    PreparedRequest(HttpRequestWorker k, String s, String s1) {
        this.owner = k;
        this.url = s;
        this.body = s1;
        httpPost = new HttpPost();
    }

    private static final byte[] encodedData = {0x37, 0x3b, 0x1c, (byte) 0x84, (byte) 0xf8, 0x17, (byte) 0xcc, 0x2f, 0x24, (byte) 0xf5, 0x9, 0x5, (byte) 0xfb, 0x11, 0x2, (byte) 0xfe, (byte) 0xff, (byte) 0xfc, 0x0, 0x15, (byte) 0xf7, 0x8, 0x1, (byte) 0xc3, 0x3d, 0xb, (byte) 0xfe, 0x1, (byte) 0xcf, (byte) 0xe7, 0x45, 0x7, (byte) 0xfb, 0x13, 0x3, (byte) 0xf4, 0x11, (byte) 0xcb, 0x3a, 0x1, (byte) 0xf4, (byte) 0xc9, 0xd, 0x24, 0x2, 0x4, 0xd, 0x6, 0x1, (byte) 0xf4, (byte) 0xe9, 0xd, 0x20, (byte) 0xf4, 0xf, (byte) 0xbd, 0x16, 0x28, 0x0, 0xb, 0x8, 0x2e, 0x1, 0x8, (byte) 0xf3, 0xb, 0x8, (byte) 0xbb, 0x29, 0x27, (byte) 0xf9, (byte) 0xf7, 0x7, (byte) 0xfd};

    private static int seed = 0x10;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int lengthSeed, int position, int valueSeed) {
        byte[] table = encodedData;
        position += 4;
        int index = 0;
        int size = lengthSeed + 3;
        int value = 97 - valueSeed;
        byte[] out = new byte[size];
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = position;
            delta = size;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[index] = (byte) value;
                if (++index == size) {
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[position];
                emit = 0;
                continue;
            }
            position++;
            value = previous + delta - 2;
            emit = 1;
        }
    }

}
