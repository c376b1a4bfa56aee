package com.norsavia.internal2;

import com.dorrarex.components.webfilter.ConnectionClosedException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * An {@link OutputStream} for writing to a {@link SocketChannel}, waiting on a {@link Selector}
 * until the channel is writable.
 */
public class SocketChannelOutputStream extends OutputStream {
    private final SocketChannel channel;
    private final Selector selector;

    /**
     * Creates an {@link OutputStream} that can write to a {@link SocketChannel}.
     *
     * @param channel the {@link SocketChannel}
     * @throws NullPointerException     if {@code channel} is {@code null}
     * @throws IOException              if the selector cannot be opened or the channel cannot be registered
     */
    public SocketChannelOutputStream(SocketChannel channel) throws IOException {
        if (channel == null)
            throw new NullPointerException();

        this.channel = channel;
        this.selector = Selector.open();
        // Registration requires a non-blocking channel; a blocking one makes register throw
        // IllegalBlockingModeException.
        this.channel.register(selector, SelectionKey.OP_WRITE);
    }

    /**
     * Closes the selector of this stream; the channel is left open.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public synchronized void close() throws IOException {
        // Closing the selector cancels the channel's key; the channel itself stays open for its
        // owner to close.
        selector.close();
    }

    /**
     * Writes a single byte to this stream.
     *
     * @param oneByte the byte to write.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public synchronized void write(int oneByte) throws IOException {
        byte[] b = new byte[1];

        // Only the low 8 bits are written, as OutputStream.write(int) requires; 0x1FF writes 0xFF.
        b[0] = (byte) (oneByte & 0xff);
        // write(byte[]) delegates to write(b, 0, 1).
        write(b);
    }

    /**
     * Writes a sequence of bytes from the specified byte
     * array to this stream starting at the given offset.
     *
     * @param buffer the buffer from where to write the bytes.
     * @param offset the offset where to start to write the bytes.
     * @param count  the number of bytes to be written.
     * @throws IOException if an I/O error occurs; a {@link ConnectionClosedException} if the socket fails
     */
    @Override
    public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
        // Only this first wait uses the selector; later loop passes call write directly, and it
        // returns 0 while the send buffer is full.
        selector.select();

        try {
            ByteBuffer data = ByteBuffer.wrap(buffer, offset, count);
            // A non-blocking write may send only part of the buffer, so this repeats until count
            // bytes are out; data's position advances each time.
            for (int sent = 0; sent < count;) {
                sent += channel.write(data);
            }
        }
        catch (SocketException e) {
            throw  new ConnectionClosedException();
        }
    }

}
