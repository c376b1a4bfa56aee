/*
 * Sends WAV statistics through a native call. sendWithDefaults fills the wavId from a string
 * rebuilt out of the encoded table and passes zero flags and a zero verdict id.
 */
package com.dorrarex.components.statistics.wav;

public final class WavStatisticsSender {
    private static final byte[] ENCODED = {78, 10, -62, -118, 15, -9, 21, 18, -58, -10, -3, 12, -8, 6, 1, 59};

    private static int flags = 8;

    public static native boolean send(String productVersion, String libId, String wavId, byte[] modulesInfo,
                               String additionalData, int flags, long verdictId, int statisticsContext);
    public static boolean sendWithDefaults(String productVersion, String libId, byte[] modulesInfo, String additionalData, int statisticsContext) {
        return send(productVersion, libId, decodeString(-(int) ENCODED[14], -(int) ENCODED[14]+1, -(int) ENCODED[14]+1).intern(), modulesInfo,
                additionalData, 0, 0L, statisticsContext);
    }

    // Rebuilds an obfuscated string from the encoded table: each next byte is derived from the previous one.
    private static String decodeString(int index, int start, int length) {
        index += 4;
        // The first byte is 2 times start plus 85, truncated to a byte when stored.
        int current = 2 * start;
        current += 85;
        byte[] data = ENCODED;
        int position = 0;
        // The output is 4 times length plus 13 bytes; for a length of 1 that is 17 bytes, and the
        // loop ends when position reaches 16.
        int last = 4 * length;
        last += 13;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = last;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[position] = (byte) current;
                index++;
                // Position is compared before it increments, so the byte at index last is written
                // before the method returns.
                if (position++ == last) {
                    return new String(out, 0);
                }
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            // Unlike the Wlips decoder, each next byte is only the previous value minus the table
            // entry, with no extra offset.
            current = previous + -delta;
            emit = true;
        }
    }
}
