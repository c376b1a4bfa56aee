/*
 * Serializes one message into a growable little-endian buffer whose first 24 bytes are left for a
 * header. A caller sets a channel, which moves the write position to 24, sets a header, writes
 * values in order and then calls toBuffer. toBuffer stamps the header with the payload size and
 * returns the same buffer. Each write first reserves room through ensureCapacity. Handles, vectors
 * and value arrays are serialized together with the channel.
 */
package com.norsavia.internal2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class ProtocolWriter implements MessageWriter {
    private MessageHeader header;
    /**
     * This is the starting capacity, and ensureCapacity also grows the buffer by at least this
     * much.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(2072);
    protected RemotingChannel channel;

    public ProtocolWriter(){
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public ProtocolWriter(RemotingChannel channel){
        this();
        setChannel(channel);
    }

    /**
     * Moving the position back discards anything written earlier, which is how one writer is
     * reused for message after message.
     */
    public void setChannel(RemotingChannel channel) {
        this.channel = channel;
        // the first 24 bytes are reserved for the header written by toBuffer()
        buffer.position(24);
    }

    public void setHeader(MessageHeader header){
        this.header = header;
    }


    public ByteBuffer toBuffer() {
        ByteBuffer buffer = this.buffer;
        // The payload is everything after the reserved area, so with nothing written the size is
        // 0.
        header.setPayloadSize(buffer.position() - 24);

        int position = buffer.position();
        // The header overwrites the reserved area and the position is restored, so the returned
        // buffer still has its position at the end of the payload and is not flipped.
        buffer.position(0);
        header.writeTo(buffer);
        buffer.position(position);
        return buffer;
    }

    @Override
    public void writeInt(int i) {
        // Each write reserves a fixed amount larger than the raw value width, such as 12 bytes for
        // an int or 16 for a long.
        ensureCapacity(12);
        ValueSerializer.writeInt(buffer, i);
    }

    @Override
    public void writeLong(long v) {
        ensureCapacity(16);
        ValueSerializer.writeLong(buffer, v);
    }

    @Override
    public void writeString(String s) {
        int size;
        try {
            byte seed = encodedTable[28];
            // Measures the string's encoded length with a decoded charset name, so the reservation
            // covers those bytes plus 8.
            size = s.getBytes(decodeText(seed, seed, seed).intern()).length;
        } catch (UnsupportedEncodingException e) {
            byte seed = encodedTable[22];
            // An unsupported charset becomes an unchecked exception with a decoded message.
            throw new RuntimeException(decodeText(seed, seed, encodedTable[28]).intern());
        }

        ensureCapacity(8 + size);
        ValueSerializer.writeString(buffer, s);
    }

    @Override
    public void writeBoolean(boolean v) {
        ensureCapacity(12);
        ValueSerializer.writeBoolean(buffer, v);
    }

    @Override
    public void writeList(Vector<?> list) {
        ensureCapacity(8 + ValueSerializer.sizeOfVector(list));
        ValueSerializer.writeVector(buffer, list, channel);
    }

    @Override
    public void writeArray(ValueArray argument) {
        ensureCapacity(8 + argument.serializedSize());
        ValueSerializer.writeValueArray(buffer, argument, channel);
    }

    @Override
    public void writeSession(ChannelHandle callback) {
        // A handle is reserved at a fixed 8 bytes plus the usual 8.
        int callbackSize = 8;
        ensureCapacity(8 + callbackSize);
        ValueSerializer.writeHandle(buffer, callback, channel);
    }

    /**
     * maxCapacity is the room the next value needs, not a limit. When space runs short, the new
     * capacity is the old one plus the larger of that need and 2072: at capacity 2072 and position
     * 2070, writeInt needs 12 and gets a buffer of 4144. The written bytes and the position carry
     * over, so later writes and toBuffer continue unchanged.
     */
    private void ensureCapacity(int maxCapacity) {
        if (buffer.remaining() < maxCapacity) {
            ByteBuffer oldBuffer = buffer;
            buffer = ByteBuffer.allocate(buffer.capacity() + Math.max(maxCapacity, 2072));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(oldBuffer.array(), 0, oldBuffer.position());
            buffer.position(oldBuffer.position());
        }
    }

    private static final byte[] encodedTable = new byte[]{27, -125, -24, 8, -1, -14, -25, 11, -24, 69, 9, -11, 12, -11, 5, 5, -7, -71, 73, 10, -83, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -54, -14, 35, 30, 13, -71, 77, -84, 67, 12, -1, 6, -11, 5, 7, -16, -1, -14, -25, 11};
    private static int protocolVersion = 120;

    // Rebuilds an obfuscated string from the delta table.
    private static String decodeText(int lengthSeed, int indexSeed, int valueSeed) {
        // The first output byte is 4 * valueSeed + 85, each next byte adds table[index] to the
        // previous one starting at table[50 - 46 * indexSeed], and the length is 42 * lengthSeed +
        // 5.
        int index = 49 - 46 * indexSeed;
        int last = 42 * lengthSeed;
        last += 5;
        byte[] table = encodedTable;
        int value = 4 * valueSeed;
        value += 85;
        int pos = 0;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = last;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }
                previous = value;
                index++;
                pos++;
                delta = table[index];
                emit = 0;
                continue;
            }
            value = previous + delta;
            emit = 1;
        }
    }
}
