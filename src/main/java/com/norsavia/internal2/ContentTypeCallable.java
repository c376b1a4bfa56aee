package com.norsavia.internal2;

import java.util.concurrent.Callable;

/**
 * Reads the downloader connection's content type inside call(), so HttpDownloader can run it as a
 * FutureTask on another thread and limit the wait.
 */
class ContentTypeCallable implements Callable {

    final HttpDownloader downloader;

    ContentTypeCallable(HttpDownloader downloader) {
        this.downloader = downloader;
    }

    public String getContentType() throws Exception {
        return downloader.connection.getContentType();
    }

    @Override
    public Object call() throws Exception {
        return getContentType();
    }

}
