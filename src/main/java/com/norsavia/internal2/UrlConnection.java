/*
 * Minimal connection abstraction returned by UpdateTransport.openConnection; fetchToFile sets the
 * user agent before reading the length and stream.
 */
package com.norsavia.internal2;

import java.io.IOException;
import java.io.InputStream;

public interface UrlConnection {
    void setUserAgent(String userAgent);

    int getContentLength();

    String getEncoding() throws IOException;

    InputStream getInputStream() throws IOException;
}
