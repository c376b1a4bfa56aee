package com.norsavia.internal2;

/**
 * Sends the events that wait for a connection, through the service locator given by its handle.
 */
public interface EventSender {
    void sendAll(int handle);
}
