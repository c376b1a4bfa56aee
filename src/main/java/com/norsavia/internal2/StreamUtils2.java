/*
 * Stream helpers for copying, bounded copying and reading one trimmed line, using per-thread
 * buffers so repeated calls on a thread reuse the same memory. copy and copyLimited share the
 * thread's 8192-byte buffer, readAll collects copy into a byte array, and readLine and
 * readLineUntil build text in the thread's StringBuilder. None of them closes a stream.
 */
package com.norsavia.internal2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class StreamUtils2 {
    private static final ThreadLocal<ByteBuffer> bufferHolder = new ByteBufferLocal();
    /**
     * StringBuilderLocal empties its builder on every get, so each line read starts from an empty
     * buffer.
     */
    private static final ThreadLocal<StringBuilder> builderHolder = new StringBuilderLocal();

    public static int copy(InputStream input, OutputStream output) throws IOException {
        final ByteBuffer buffer = bufferHolder.get();
        final byte[] array = buffer.array();

        int total = 0;
        int n = 0;
        // A read of zero bytes keeps looping; only -1 ends the copy, and the total counts every
        // byte written.
        do {
            n = input.read(array);
            if (n > 0) {
                output.write(array, 0, n);
                total += n;
            }
        } while (n != -1);
        return total;
    }

    public static int copyLimited(InputStream input, OutputStream output, int max)
            throws IOException {
        if (max <= 0) {
            throw new IllegalArgumentException();
        }

        final ByteBuffer buffer = bufferHolder.get();
        final byte[] array = buffer.array();

        int total = 0;
        int n = 0;
        // Each read asks for at most the remaining allowance; for example, with max 10000 the
        // first read takes up to 8192 bytes and the next up to 1808.
        while (max > 0) {
            int block = array.length;
            if (max < block) {
                block = max;
            }
            n = input.read(array, 0, block);
            if (n == -1) {
                break;
            }
            if (n > 0) {
                output.write(array, 0, n);
                total += n;
                max -= n;
            }
        }
        return total;
    }

    public static byte[] readAll(InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    public static String readLine(InputStream input) throws IOException {
        // Delimiter 0 means a NUL byte also ends the line.
        return readLineUntil(input, 0);
    }

    public static String readLineUntil(InputStream input, int delim) throws IOException {
        final StringBuilder builder = builderHolder.get();
        int n = -1;
        int l = 0;
        // Reads one byte at a time, stopping at a newline, end of stream or the delimiter, none of
        // which is stored; each byte becomes one char.
        while ((n = input.read()) != '\n') {
            if (n == -1 || n == delim)
                break;
            // Leading bytes at or below space are skipped; once text has started every byte is
            // kept, and l records the length up to the last byte above space.
            if ((l != 0) || (n > ' ')) {
                builder.append((char) n);
                if (n > ' ') {
                    l = builder.length();
                }
            }
        }
        // Truncating to l drops trailing spaces and a carriage return; for example, input "  GET /
        // HTTP/1.1\r\n" yields the 14 chars "GET / HTTP/1.1".
        if (builder.length() != l) {
            builder.setLength(l);
        }
        // An empty or blank line, or end of stream with nothing read, gives null rather than an
        // empty string.
        return builder.length() != 0 ? builder.toString() : null;
    }
}
