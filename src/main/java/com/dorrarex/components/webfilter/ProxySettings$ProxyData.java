package com.dorrarex.components.webfilter;

import java.io.Serializable;
import java.util.Locale;

/**
 * Immutable host and port pair. The host is never null, and equality ignores the host's case.
 */
public class ProxySettings$ProxyData implements Serializable {

    private static final long serialVersionUID = -4740245175154544174L;

    private static final byte[] decodeTable = {34, -127, 35, 3, 7, -7, 4, 0, 4, 0, 5};

    private static int offset = 45;

    // Rebuilds an encoded string: each character is derived from the previous one and a table entry.
    private static String decodeString(int indexKey, int lengthKey, int seed) {
        int position = 0;
        byte[] table = decodeTable;
        // The first table entry read is at 4 * indexKey + 3, and the index moves forward once per
        // later byte.
        int tableIndex = 4 * indexKey;
        tableIndex += 3;
        int value = 3 * seed;
        value += 49;
        // Length is 9 - 3 * lengthKey, so 0 gives 9 bytes. A key above 2 makes the size negative
        // and throws.
        int lastIndex = 9 - 3 * lengthKey;
        byte[] out = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = lastIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[position] = (byte) value;
                if (position == lastIndex) {
                    return new String(out, 0);
                }
                previous = value;
                position++;
                delta = table[tableIndex];
                emit = false;
                continue;
            }
            tableIndex++;
            // Each following byte is the previous value plus the table entry minus 2.
            value = previous + delta - 2;
            emit = true;
        }
    }

    private final String mHost;
    private final int mPort;

    public static final ProxySettings$ProxyData LOCAL;
    public static final ProxySettings$ProxyData EMPTY;

    static {
        byte key = decodeTable[7];
        String localHost = decodeString(key, key, key).intern();
        LOCAL = new ProxySettings$ProxyData(localHost, 3128);
        // The empty host makes isEmpty() true for EMPTY.
        EMPTY = new ProxySettings$ProxyData("", 0);
    }

    public ProxySettings$ProxyData(String host, int port) {
        mHost = (host != null) ? host : "";
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Only the host decides emptiness, so a port alone does not make the pair non-empty.
     */
    public boolean isEmpty() {
        return mHost.length() == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ProxySettings$ProxyData) {
            ProxySettings$ProxyData data = (ProxySettings$ProxyData) o;
            return mHost.equalsIgnoreCase(data.mHost) && mPort == data.mPort;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The host is lower-cased so that hosts differing only in case hash alike, in line with
        // equalsIgnoreCase in equals.
        String s = mHost.toLowerCase(Locale.getDefault()) + mPort;
        return s.hashCode();
    }
}
