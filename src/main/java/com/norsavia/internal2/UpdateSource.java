/*
 * Named input source tied to a BrowserInfo; its stream can be set once and is passed through
 * BlockPageRedirector.filterStream before being stored.
 */
package com.norsavia.internal2;

import java.io.InputStream;

public class UpdateSource {

    private static final byte[] packedData = {36, 98, 70, -68, 2, -1, -71, 34, 5, -24, 83, 12, -4,
            5, 48, 11, -8, 1, 8, 26, -84, 71, 15, 8, -7, 13, -1, 4};

    private static int keyBase = 22;

    private final String name;
    private InputStream stream;
    private String label;
    private final BrowserInfo parent;

    /**
     * A null name is rejected at construction with NullPointerException, so getName never returns
     * null.
     */
    UpdateSource(String name, BrowserInfo parent) {
        if (name == null) {
            throw new NullPointerException(decodeString(packedData[17] - 1, packedData[17], packedData[17]).intern());
        }
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setStream(InputStream stream) {
        // A second call throws IllegalStateException, so the first filtered stream is never
        // replaced.
        if (this.stream != null) {
            throw new IllegalStateException(decodeString(packedData[17], packedData[17] - 1, packedData[17] - 1).intern());
        }
        this.stream = BlockPageRedirector.filterStream(stream);
    }

    public String getLabel() {
        return label;
    }

    InputStream getStream() {
        return stream;
    }

    /**
     * Produces 15 minus 4*len bytes, starting from 52*key plus 0x41 and reading packedData from
     * offset*10+4 upward, each step adding the table entry minus 5. For example, len 2 yields
     * seven bytes from six table entries.
     */
    private static String decodeString(int offset, int key, int len) {
        int c = 52 * key + 0x41;
        int start = (offset * 10 + 4);
        byte[] keys = packedData;
        byte[] bytes = new byte[15 - 4 * len];

        for (int i = 0; ; i++) {
            bytes[i] = (byte) c;
            if (i == bytes.length - 1) break;
            c = c + keys[start] - 5;
            start++;
        }

        return new String(bytes, 0);
    }
}
