package com.norsavia.internal2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A framed transport to the engine: receive reads one frame's header and returns its payload,
 * write sends a buffer built by ProtocolWriter up to its position.
 */
public interface Channel {

    ByteBuffer receive(MessageHeader header) throws IOException;

    void write(ByteBuffer buffer);
}
