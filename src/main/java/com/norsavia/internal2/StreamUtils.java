/*
 * Stream helpers. readBytes drains an InputStream into a byte array through copy, which moves data
 * with a 16 KB buffer. closeQuietly closes anything Closeable and discards every exception.
 * readBytes rejects a null stream with an IllegalArgumentException whose message comes from
 * decodeString. It closes only its own ByteArrayOutputStream and leaves the caller's input stream
 * open.
 */
package com.norsavia.internal2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /**
     * Reads all bytes from the stream.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException(decodeString(0, 0, 0).intern());
        }

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            copy(inputStream, outputStream);
            return outputStream.toByteArray();
        } finally {
            // The array has already been taken, and closing a ByteArrayOutputStream leaves it
            // unaffected.
            closeQuietly(outputStream);
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[16384];
        int bytesRead;
        // The loop stops on a zero-byte read as well as on end of stream (-1).
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds 3*lengthFactor+10 bytes beginning at 2*charOffset+105. Each later byte adds
     * keyBytes[keyIndex]-2, starting from index 4-4*keyOffset. The all-zero call in readBytes
     * gives ten bytes built from keyBytes 4 through 12.
     */
    private static String decodeString(int keyOffset, int lengthFactor, int charOffset)
    {
        int last = 3 * lengthFactor + 10;
        int value = 2 * charOffset + 105;
        int keyIndex = 4 - 4 * keyOffset;
        int index = 0;
        byte[] key = keyBytes;
        byte[] result = new byte[last];
        last--;
        while (true)
        {
            result[index] = (byte) value;
            if (index++ == last)
            {
                return new String(result, 0);
            }
            value = value + key[keyIndex] - 2;
            keyIndex++;
        }
    }

    private static final byte[] keyBytes = new byte[] {
        36, -91, -59, 86, 12, -81, 31, 2, -27, 80, 9, -7, 2
    };
    private static int seed = 252;

}
