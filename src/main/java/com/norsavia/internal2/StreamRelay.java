/*
 * Joins two StreamPairs into a two-way byte relay for one request. A secure request is first
 * written out to the out pair; any other request gets a fixed decoded reply written back to the in
 * pair. Then one StreamCopier moves out's input to in's output on the executor while the calling
 * thread copies in's input to out's output, so relay blocks until the in side reaches end of
 * stream or fails.
 */
package com.norsavia.internal2;

import com.dorrarex.components.webfilter.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

final class StreamRelay {
    private static final byte[] encodedBytes = {9, 48, 37, -44, -27, -18, 1, -14, -14, -2, 62, -44, -53, -8, -9, 0, -7, -26, 2, -15, -8, 69, -78, -23, -10, 10, -10, -19, -6, -19, 2, -6, -8, -21, -9, -5, 24, -11, -6, -12, 8, -27, -7, -9, 7, -44, -53, -8, -9, 0, -7, -26, 2, -15, -8, 69, -78, -23, -10, 10, -10, -19, -6, -19, 2, -6, -8, 78, -6, -12, -6};
    private static int seed;
    
    // Decodes an obfuscated string from the byte table.
    private static String decode(int offsetKey, int lengthKey, int valueKey) {
        byte[] table = encodedBytes;
        // Starts at entry 32 - 29 * offsetKey; each later byte is the previous byte minus the next
        // entry minus 9, for 39 - 9 * lengthKey bytes.
        int index = 32 - 29 * offsetKey;
        int value = 11 * valueKey + 72;
        byte[] result = new byte[39 - 9 * lengthKey];
        int last = result.length - 1;
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            index++;
            if (pos == last) {
                break;
            }
            pos++;
            value = value - table[index] - 9;
        }
        return new String(result, 0);
    }
    
    static {
        seed = 78;
    }
    
    
    static void relay(Request req, StreamPair in, StreamPair out, ExecutorService es)
            throws IOException {
        // Only secure requests have their own bytes forwarded upstream before relaying starts.
        if (req.isSecure()) {
            req.writeTo(out.getOutput());
        } else {
            byte logKey = encodedBytes[6];
            DebugLog.verbose(decode(logKey, logKey, logKey).intern());
            // The reply goes to the output of the in pair, the same stream that the executor
            // copier later writes into.
            OutputStream clientOutput = in.getOutput();
            byte responseKey = encodedBytes[15];
            // The reply is encoded with the platform default charset.
            clientOutput.write(decode(responseKey, responseKey, responseKey).intern()
                    .getBytes(Charset.defaultCharset()));
        }
        // Runs on another thread because both directions must flow at once; copying one after the
        // other could wait on a peer that is itself waiting.
        es.execute(new StreamCopier(out.getInput(), in.getOutput()));
        // Runs on the caller's thread and returns only when the in input ends or fails; the
        // executor copy may still be running then.
        new StreamCopier(in.getInput(), out.getOutput()).run();
        return;
    }
    
}
