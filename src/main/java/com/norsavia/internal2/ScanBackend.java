package com.norsavia.internal2;

import java.io.IOException;

/**
 * Opens each engine session on its own local socket to the engine at the given path; the session
 * manager hears of a broken socket.
 */
public final class ScanBackend implements DatabaseOpener {

    @Override
    public Channel openStream(String path, SessionManager manager) throws IOException {
        LocalSocketChannel channel = new LocalSocketChannel(manager);
        channel.connect(path);
        return channel;
    }
}
