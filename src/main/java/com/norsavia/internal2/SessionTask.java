package com.norsavia.internal2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads frames from a channel and hands them to its RemotingChannel until the channel fails.
 */
final class SessionTask implements Runnable {
    private final Channel channel;
    private final RemotingChannel handler;

    SessionTask(Channel channel, RemotingChannel handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            while (true) {
                MessageHeader header = new MessageHeader();
                ByteBuffer payload = channel.receive(header);
                handler.handleFrame(header, payload);
            }
        } catch (IOException e) {
            // The channel reported the failure to its listener; the session ends here.
        }
    }
}
