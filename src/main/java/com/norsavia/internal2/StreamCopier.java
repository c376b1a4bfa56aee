/*
 * Copies one stream into another on the thread that calls run, until the input reaches end of
 * stream. Each copier has its own 8192-byte buffer, and neither stream is closed here.
 */
package com.norsavia.internal2;

import java.io.InputStream;
import java.io.OutputStream;

class StreamCopier implements Runnable {
    private final byte[] buffer;
    private final InputStream input;
    private final OutputStream output;

    StreamCopier(InputStream input, OutputStream output) {
        if ((input == null) || (output == null)) {
            throw new IllegalArgumentException();
        }
        this.buffer = new byte[8192];
        this.input = input;
        this.output = output;
    }

    @Override
    public void run() {
        try {
            int n = 0;
            while ((n = input.read(buffer)) != -1)
                output.write(buffer, 0, n);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
