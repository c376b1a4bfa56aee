package com.norsavia.internal2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Writes the page at the local server's base URL, where the browser is sent after a history block:
 * the block page that WebFilter wrote into the app's files.
 */
class ListingProducer implements ContentProducer {
    private final FileRequestHandler handler;

    ListingProducer(FileRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        new FileContentProducer(new FileInputStream(WebFilter.getBlockPage(handler.appContext))).writeTo(output);
    }
}
