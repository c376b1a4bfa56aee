package com.norsavia.internal2;

import java.nio.ByteBuffer;

/**
 * The six int fields make up the 24-byte header that LocalSocketChannel reads. readFrom and
 * writeTo must keep the same field order.
 */
public final class MessageHeader {
    public int version;
    public int command;
    public int argument;
    public boolean notify;
    public int status;
    public int payloadSize;

    @SuppressWarnings("unused")
    public MessageHeader() {
    }

    public MessageHeader(int status, int command, int argument, boolean notify) {
        init(status, command, argument, notify);
    }

    /**
     * payloadSize is left untouched, so a reused header keeps its old size until setPayloadSize is
     * called.
     */
    public void init(int status, int command, int argument, boolean notify) {
        this.version = 0x01;
        this.command = command;
        this.argument = argument;
        this.notify = notify;
        this.status = status;
    }

    @SuppressWarnings("unused")
    public void readFrom(ByteBuffer payload) {
        this.version = payload.getInt();
        this.command = payload.getInt();
        this.argument = payload.getInt();
        // Any nonzero value reads as true, while writeTo only ever emits 0 or 1.
        this.notify = payload.getInt() != 0;
        this.status = payload.getInt();
        this.payloadSize = payload.getInt();
    }

    public void setPayloadSize(int size) {
        this.payloadSize = size;
    }

    public void writeTo(ByteBuffer payload) {
        payload.putInt(version);
        payload.putInt(command);
        payload.putInt(argument);
        payload.putInt(notify ? 0x01 : 0);
        payload.putInt(status);
        payload.putInt(payloadSize);
    }
}
