package com.norsavia.internal2;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Frames messages over a filesystem-namespace local socket. Each message is a 24-byte
 * little-endian header followed by payloadSize bytes. Every I/O failure is reported to the
 * listener, if one is set.
 */
public class LocalSocketChannel implements Channel {
    private static final int BUFFER_SIZE = 8192;
    private static final String TAG = LocalSocketChannel.class.getSimpleName();
    private final ChannelListener listener;

    private final byte[] payloadBuffer;

    private final LocalSocket socket;

    private final InputStream input;

    private final OutputStream output;

    private final byte[] headerBuffer;

    /**
     * The socket starts unconnected, so connect must run before receive or send. Both streams are
     * fetched once here and reused by every call.
     */
    public LocalSocketChannel(final ChannelListener listener) throws IOException {
        this.listener = listener;
        this.socket = new LocalSocket();
        this.headerBuffer = new byte[24];
        this.payloadBuffer = new byte[BUFFER_SIZE];
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
    }

    @Override
    public ByteBuffer receive(final MessageHeader result) throws IOException {
        InputStream input = this.input;
        byte[] headerBuffer = this.headerBuffer;
        int count = 0;
        try {
            // A short first read is not retried. Any header shorter than 24 bytes fails the call,
            // even if more bytes would have arrived later.
            int bytesRead = input.read(headerBuffer);
            if (bytesRead != 24) {
                int key = tableBytes[15] - 1;
                throw new IOException(decode(key, key, -tableBytes[15]).intern());
            }
            ByteBuffer buffer = ByteBuffer.wrap(headerBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            result.readFrom(buffer);
            if (result.payloadSize < 0) {
                throw new IOException("Invalid payload size: " + result.payloadSize);
            }
            byte[] payload;
            // Payloads up to 8192 bytes reuse the shared buffer, so the returned ByteBuffer is
            // only valid until the next receive. Larger payloads get their own array.
            if (result.payloadSize > BUFFER_SIZE) {
                payload = new byte[result.payloadSize];
            } else {
                payload = this.payloadBuffer;
            }
            // With payloadSize 0 the body still runs once. A zero-length read returns 0 and the
            // loop ends.
            do {
                int read = input.read(payload, (int) count, (int) (result.payloadSize - count));
                if (read == -1) {
                    break;
                }
                count += read;
            } while (count < result.payloadSize);
            return ByteBuffer.wrap(payload, 0, result.payloadSize).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            if (listener != null) {
                listener.onChannelError(this);
            }
            throw e;
        }
    }

    @Override
    public synchronized void write(final ByteBuffer payload) {
        try {
            OutputStream out = this.output;
            out.write(payload.array(), 0, payload.position());
            out.flush();
        } catch (IOException ex) {
            if (listener != null) {
                listener.onChannelError(this);
            }
            ex.printStackTrace();
        }
    }

    public void connect(String path) throws IOException {
        socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
    }

    private static final byte[] tableBytes = new byte[]{40, 110, -93, -21, 37, 8, -21, 11, -3, -5, -68, 72, -3, -4, 3, 1, 13, -82, 83, -10, 17, -21};
    private static int protocolVersion = 18;

    // Rebuilds an obfuscated string from the table.
    private static String decode(int start, int lengthKey, int offset) {
        // Output length is 19 - 3 * lengthKey and the first byte is 4 * start + 73. Each later
        // byte adds the next table entry, starting at index offset + 5.
        byte[] table = tableBytes;
        byte[] bytes = new byte[19 - 3 * lengthKey];
        int last = bytes.length - 1;
        int index = offset + 4;
        int value = 4 * start + 73;
        int pos = -1;
        while (true) {
            index++;
            pos++;
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0);
            }
            value += table[index];
        }
    }
}
