package com.dorrarex.components.webfilter;

import java.io.IOException;

/**
 * Thrown when the peer closed the connection: no message line could be read, or a write to the
 * socket failed.
 */
public class ConnectionClosedException extends IOException {

    public ConnectionClosedException() {
    }
}
