/*
 * Carries one request to the peer and holds its reply. The inherited writer collects the
 * arguments, and the header is stamped on just before sending. RemotingChannel matches the reply
 * by this object's state and passes it back through send and close.
 */
package com.norsavia.internal2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OutgoingRequest extends ProtocolWriter implements MessageChannel {
    private final Channel transport;
    private final MessageHeader header2;
    private final SessionKey key;

    private volatile int state;
    private volatile ByteBuffer responseBuffer;
    private volatile boolean completed;

    public OutgoingRequest(RemotingChannel channel, SessionKey key, Channel transport, int state) {
        super(channel);
        this.transport = transport;
        this.key = key;
        this.state = state;

        // The header takes state as the request id and the key's session id and secure flag;
        // buildBuffer reuses it on every send.
        header2 = new MessageHeader(this.state, 0, key.sessionId, key.secure);
    }

    private ByteBuffer buildBuffer() {
        setHeader(header2);
        return toBuffer();
    }

    /**
     * Synchronized, so one exchange per object runs at a time; the wait inside sendAndWait
     * releases this monitor, which is the same one that replies notify.
     */
    @Override
    public synchronized ParsedMessage receiveAsync(Runnable connectAction) {
        ByteBuffer buffer = buildBuffer();

        // Cleared before sendAndWait registers this object, so a reply left from an earlier
        // exchange cannot end the new wait.
        responseBuffer = null;
        completed = false;

        channel.sendAndWait(this, buffer, connectAction);
        // Null means the wait ended through shutdown without a reply.
        return responseBuffer == null ? null : new ByteBufferMessage(responseBuffer);
    }

    @Override
    public ParsedMessage receive() {
        return receiveAsync(null);
    }

    @Override
    public synchronized void connect() {
        // A zero status tells the peer not to reply, so connect writes straight to the transport
        // without registering or waiting.
        state = 0;
        header2.status = 0;
        transport.write(buildBuffer());
    }

    @Override
    public void send(ByteBuffer buffer) {
        int payloadLimit = buffer.limit();
        ByteBuffer responseBuffer = ByteBuffer.allocate(payloadLimit + 12);

        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Prefixes the payload with a flag that is true unless close ran first, then copies bytes
        // 0 to limit from the backing array, so the payload must be array-backed and start at
        // offset 0.
        ValueSerializer.writeBoolean(responseBuffer, !completed);
        responseBuffer.put(buffer.array(), 0, payloadLimit);
        responseBuffer.rewind();
        this.responseBuffer = responseBuffer;
    }

    @Override
    public boolean isConnected() {
        return responseBuffer != null;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void close() {
        completed = true;
    }
}
