package com.norsavia.internal2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentProducer;

/**
 * Writes the listing of the directory that a FileRequestHandler serves: one file name a line.
 */
class ListingProducer implements ContentProducer {
    private final FileRequestHandler handler;

    ListingProducer(FileRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        String[] names = handler.filesDir.list();
        if (names != null) {
            for (String name : names) {
                output.write((name + '\n').getBytes(Charset.defaultCharset()));
            }
        }
        output.flush();
    }
}
