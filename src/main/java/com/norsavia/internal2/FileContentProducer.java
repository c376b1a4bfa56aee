/*
 * Copies an `InputStream` to the entity output in 2048-byte chunks, then flushes and closes both
 * streams, so a file handed over by `FileRequestHandler` is read and released only while the
 * response body is written.
 */
package com.norsavia.internal2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

class FileContentProducer implements ContentProducer {
    final InputStream input;

    FileContentProducer(InputStream input) {
        this.input = input;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {

        byte[] tmp = new byte[2048];
        int l;
        while (-1 != (l = input.read(tmp))) {
            output.write(tmp, 0, l);
        }
        output.flush();
        input.close();
        output.close();
    }
}
