package com.norsavia.internal2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the bases that holds certificates for the licence server's connection and tickets.
 */
public interface BaseDatabase {
    InputStream openCertificate() throws IOException;
}
