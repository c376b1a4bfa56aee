package com.norsavia.internal2;

/**
 * Told by NetworkMonitor the proxy of the active network: an empty host and port 0 for none.
 */
public interface NetworkChangeListener {
    void updateProxy(String host, int port);
}
