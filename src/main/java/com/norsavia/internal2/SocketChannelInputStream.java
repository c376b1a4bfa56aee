package com.norsavia.internal2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * An {@link InputStream} for reading from a {@link SocketChannel}, waiting on a {@link Selector}
 * until the channel is readable.
 */
public class SocketChannelInputStream extends InputStream {
    private final SocketChannel channel;
    private final Selector selector;

    /**
     * Creates an {@link InputStream} that can read from a {@link SocketChannel}.
     *
     * @param channel  the input {@link SocketChannel}
     * @throws NullPointerException    if {@code channel} is {@code null}
     * @throws IOException             if the selector cannot be opened or the channel cannot be registered
     */
    public SocketChannelInputStream(SocketChannel channel) throws IOException {
        // Checked before any state is set, so no selector is opened for a null channel.
        if (channel == null)
            throw new NullPointerException();

        this.channel = channel;
        this.selector = Selector.open();
        // Registration requires a non-blocking channel; a blocking one makes register throw
        // IllegalBlockingModeException.
        this.channel.register(selector, SelectionKey.OP_READ);
    }

    /**
     * Closes the selector of this stream; the channel is left open.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // Closing the selector cancels the channel's key; the channel itself stays open for its
        // owner to close.
        selector.close();
    }

    /**
     * Reads a single byte from the stream.
     *
     * @return the byte read, or -1 if the end of the stream has been reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public synchronized int read() throws IOException {
        byte[] b = new byte[1];

        // The mask maps the byte to 0..255 so a 0xFF byte cannot be taken for the -1 end-of-stream
        // value.
        return (read(b, 0, 1) != -1) ? (b[0] & 0xff) : -1;
    }

    /**
     * Waits until the channel is readable, then reads up to {@code count} bytes from it
     * in to the specified byte array, starting at the given offset.
     *
     * @param buffer the byte array in which to store the bytes read.
     * @param offset the initial position in buffer to store the bytes read from
     *               this stream.
     * @param count  the maximum number of bytes to store in buffer.
     * @return the number of bytes actually read or -1 if the end of the stream
     * has been reached.
     * @throws IOException               if an I/O error occurs.
     */
    @Override
    public synchronized int read(byte buffer[], int offset, int count) throws IOException {
        int bytesRead = -1;
        // Blocks until the selector reports the channel readable.
        selector.select();
        // Returns what one non-blocking read yields: up to count bytes, possibly 0, or -1 at end
        // of stream.
        return channel.read(ByteBuffer.wrap(buffer, offset, count));
    }
}
