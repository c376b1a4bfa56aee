/*
 * Two-way message channel that adds connection control, state, raw ByteBuffer sending and
 * ParsedMessage receipt to the typed writes it inherits.
 */
package com.norsavia.internal2;

import java.nio.ByteBuffer;

public interface MessageChannel extends MessageWriter {

    ParsedMessage receive();

    ParsedMessage receiveAsync(Runnable receiver);

    void connect();

    int getState();

    void send(ByteBuffer bb);

    void close();

    boolean isConnected();

}
