package com.norsavia.internal2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public final class UrlUtils {
    private static final byte[] scrambledTable = {24, 27, -110, 55, -44, -7, -8, -9, 85, -76, -11, -8, -5, 54, 22, -31, -1, -3, 3, 67, -57, -1, 2, 14, 22, -16, -4, 0, -16, -4, 0, 50, 7, -4, -16, -4, 0, -7, -44, -7, -8, -9, 85, -84, -6, -1, -9, 1, 8, -16, -1, 46, 22, -18, 0, -7, -18, 0};
    private static int decodeOffset = 55;

    /**
     * MalformedURLException passes through unchanged. Any other failure is wrapped with its cause.
     * Each message is a decoded prefix followed by the input.
     */
    public static URL parseUrl(String url) throws MalformedURLException {
        try {
            URL u = new URL(url);

            String protocol = u.getProtocol();
            if (StringUtils.isEmpty(protocol)) {
                throw new MalformedURLException(decodeString(decodeOffset & 233, decodeOffset >>> 2, decodeOffset & 235) + url);
            }

            protocol = protocol.toLowerCase(Locale.getDefault());

            // Only these four decoded protocols, compared in lower case, must have a non-empty
            // host.
            if (protocol.equals(decodeString(decodeOffset & 92, scrambledTable[47], scrambledTable[27]))
                    || protocol.equals(decodeString(29, scrambledTable[22], scrambledTable[27]))
                    || protocol.equals(decodeString(decodeOffset - 4, scrambledTable[27], scrambledTable[22]))
                    || protocol.equals(decodeString(decodeOffset & 248, scrambledTable[47], scrambledTable[22]))) {
                if (StringUtils.isEmpty(u.getHost())) {
                    throw new MalformedURLException(decodeString(scrambledTable[16], -scrambledTable[7], decodeOffset & 235) + url);
                }
            }

            return u;
        } catch (MalformedURLException e) {
            throw e;
        } catch (Exception e) {
            MalformedURLException mue = new MalformedURLException(decodeString(10, scrambledTable[48], decodeOffset & 89) + url);
            mue.initCause(e);
            throw mue;
        }
    }

    /**
     * Parses a URL, or a bare host, which gets the default scheme.
     */
    public static URL parseHttpUrl(String url) throws MalformedURLException {
        return parseUrl(withDefaultScheme(url));
    }

    /**
     * Null or empty input gives "". A decoded prefix is added only when no scheme is found.
     */
    public static String withDefaultScheme(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }

        if (StringUtils.isEmpty(extractScheme(url))) {
            url = decodeString(decodeOffset & 95, -scrambledTable[26], scrambledTable[27]) + url;
        }
        return url;
    }

    /**
     * The input must not be null. A colon at index 0, or no colon, gives null. A "host:port"
     * string such as "localhost:8080" yields "localhost" as its scheme.
     */
    public static String extractScheme(String url) {
        int i = url.indexOf(':');

        if (i < 1) {
            return null;
        }

        for (int off = 0; off < i; off++) {
            if (!isSchemeChar(off, url.charAt(off))) {
                return null;
            }
        }

        return url.substring(0, i).toLowerCase(Locale.US);
    }

    /**
     * The first character must be a letter. Later ones may also be a digit, '+', '-' or '.'.
     */
    private static boolean isSchemeChar(int position, char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return true;
        } else if ((position > 0) && (((c >= '0') && (c <= '9')) || (c == '+') || (c == '-') || (c == '.'))) {
            return true;
        } else {
            return false;
        }
    }

    // Rebuilds an obfuscated string: each character is the previous one minus a table delta minus four.
    private static String decodeString(int start, int length, int seed)
    {
        // The first byte is 104 - seed, e.g. seed 4 gives 100. Because start is bumped before each
        // read, the first delta comes from table[start + 5]. Each step subtracts the delta and
        // four.
        start += 4;
        length += 3;
        int current = 104 - seed;

        byte[] table = scrambledTable;
        int outIndex = 0;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;

        if (table == null) {
            previous = current;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }

        while(true)
        {
            if(emit)
            {
                out[outIndex++] = ((byte) current);

                if(outIndex == length)
                {
                    return new String(out, 0).intern();
                }

                ++start;
                previous = current;
                delta = table[start];
                emit = false;
                continue;
            }

            current = previous + -delta - 4;
            emit = true;
        }
    }
}
