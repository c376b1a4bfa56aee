/*
 * Sends debug messages to the Android log under a tag that decodeString builds from the encodedTag
 * table on each call. logFormatted first runs both of its arguments through String.format, whose
 * pattern the same decoder builds, then logs the result through logDebug.
 */
package com.norsavia.internal2;

import android.util.Log;

public final class DebugLog2 {

    private static final byte[] encodedTag = { 89, 42, -17, 119, 74, -73, -13, 74, -14, 17, -7, -19, 3 };
    private static int unusedCode = 79;

    public static void logDebug(String message) {
        Log.d((decodeString(0, 0, 0)).intern(), message);
    }

    private static final String formatMessage(String format, String message) {
        int seed = unusedCode & 1;
        // Both parameters are format arguments, not the pattern; the pattern comes from
        // decodeString with every seed set to unusedCode & 1.
        return String.format((decodeString(seed, seed, seed)).intern(), format, message);
    }

    public static void logFormatted(String format, String message) {
        logDebug(formatMessage(format, message));
    }

    public static void ignoreException(Exception unused) {
        // Nothing to do.
    }

    /**
     * Emits 6 - lengthSeed bytes: the first is 75 - 38 * valueSeed, and each later one is the
     * previous value plus the next table entry plus 4, reading from index 8 - 4 * offsetSeed. With
     * all seeds 0 that uses entries 8 through 12. String(byte[], 0) maps each byte to one char in
     * the 0–255 range.
     */
    private static String decodeString(int offsetSeed, int lengthSeed, int valueSeed) {
        int outIndex = 0;
        int dataIndex = 7 - 4 * offsetSeed;
        int length = 6 - lengthSeed;
        byte[] data = encodedTag;
        int value = 75 - 38 * valueSeed;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = dataIndex;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[outIndex] = (byte) value;
                dataIndex++;
                if (outIndex++ == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = data[dataIndex];
                emit = false;
                continue;
            }
            value = previous + delta + 4;
            emit = true;
        }
    }
}
