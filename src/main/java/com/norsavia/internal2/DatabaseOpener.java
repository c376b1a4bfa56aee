package com.norsavia.internal2;

import java.io.IOException;

/**
 * Opens a transport to the engine for one session.
 */
public interface DatabaseOpener {

    Channel openStream(String path, SessionManager manager) throws IOException;
}
