/*
 * Reads typed values in sequence from a ByteBuffer supplied through the constructor or setBuffer,
 * so every read advances one shared position and calls must match the order of the encoded data.
 * Each top-level read skips a fixed header and then reads its payload. Lists and arrays hold a
 * validated element count followed by tagged elements. readValue reads each element according to
 * its tag and recurses into nested lists and arrays. Strings are a 4-byte byte length followed by
 * bytes decoded from the buffer's backing array.
 */
package com.norsavia.internal2;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public final class ByteBufferMessage implements ParsedMessage {

    /**
     * Null until the constructor argument or setBuffer supplies it; every read fails before then.
     */
    private ByteBuffer buffer;
    /**
     * Byte table from which buildLiteral builds the charset name and the exception messages below.
     */
    private static final byte[] lookupTable = {
            80, 79, -12, 101, 25, -3, 3, 1, 8, -9, -78, 84, 5, -9, -11, -1,
            -14, -25, 11, -1, -14, -25, 11, -24, 69, 9, -11, 12, -11, 5, 5,
            -7, -71, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -54, -14,
            35, 30, 13, -71, 77, -84, 67, 12, -1, 6, -11, 5, 7, -16
    };
    private static int marker = 211;

    public ByteBufferMessage() {}

    public ByteBufferMessage(ByteBuffer buffer) {
        setBuffer(buffer);
    }

    public void setBuffer(ByteBuffer b) {
        this.buffer = b;
    }

    @Override
    public boolean readBoolean() {
        // Skips an 8-byte header before a 4-byte int; any nonzero value reads as true.
        this.buffer.position(this.buffer.position() + 8);
        return buffer.getInt() != 0;
    }

    @Override
    public int readInt() {
        // Top-level values have an 8-byte header, while primitives nested in a list or array skip
        // only 4 (see readValue), so the two framings differ.
        this.buffer.position(this.buffer.position() + 8);
        return buffer.getInt();
    }

    @Override
    public long readLong() {
        this.buffer.position(this.buffer.position() + 8);
        return buffer.getLong();
    }

    @Override
    public String readString() {
        // A top-level string has a 4-byte header; a string nested under tag 8 has none, and both
        // then read the length prefix.
        this.buffer.position(this.buffer.position() + 4);
        return readLengthPrefixedString();
    }

    public SessionKey readKey() {
        // Passing true makes skipHeader skip 8 bytes before the id and flag.
        return readSession(true);
    }

    @Override
    public Vector<?> readList() {
        return readVector(true);
    }

    /**
     * The tag has already been consumed by the caller; this reads only the header and payload for
     * that tag.
     */
    private Object readValue(int type) {
        ByteBuffer buffer = this.buffer;

        final Object result;
        switch (type) {
            case 0:
                // Tags 0 to 7 each skip 4 bytes, then read the payload at its natural size: 4
                // bytes for boolean, int and float, 2 for char and short, 1 for byte, 8 for long
                // and double.
                this.buffer.position(this.buffer.position() + 4);
                result = buffer.getInt() != 0;
                break;
            case 1:
                this.buffer.position(this.buffer.position() + 4);
                result = Character.valueOf(buffer.getChar());
                break;
            case 2:
                this.buffer.position(this.buffer.position() + 4);
                result = Byte.valueOf(buffer.get());
                break;
            case 3:
                this.buffer.position(this.buffer.position() + 4);
                result = Short.valueOf(buffer.getShort());
                break;
            case 4:
                this.buffer.position(this.buffer.position() + 4);
                result = Integer.valueOf(buffer.getInt());
                break;
            case 5:
                this.buffer.position(this.buffer.position() + 4);
                result = Long.valueOf(buffer.getLong());
                break;
            case 6:
                this.buffer.position(this.buffer.position() + 4);
                result = Float.valueOf(buffer.getFloat());
                break;
            case 7:
                this.buffer.position(this.buffer.position() + 4);
                result = Double.valueOf(buffer.getDouble());
                break;
            case 8:
                result = readLengthPrefixedString();
                break;
            case 9:
                // Tags 9 to 11 pass false, so only a 4-byte header is skipped; lists and arrays
                // call back here for every element.
                result = readSession(false);
                break;
            case 10:
                result = readVector(false);
                break;
            case 11:
                result = readArray(false);
                break;
            default:
                // Any other tag ends parsing with an IllegalStateException, leaving the position
                // just past the tag.
                throw new IllegalStateException(buildLiteral(lookupTable[40], lookupTable[40], lookupTable[60]).intern());
        }

        return result;
    }

    private String readLengthPrefixedString () {
        final String resultString;

        int chunkLength = buffer.getInt();
        // Decoding reads the backing array directly, so the buffer must be array-backed, or
        // ByteBuffer.array throws.
        final byte[] buf = buffer.array();

        String s_enc;
        try {
            s_enc = buildLiteral(lookupTable[40], lookupTable[18], lookupTable[40]).intern();
            resultString = new String(buf, buffer.position(), chunkLength, s_enc);
            // The position moves past the string bytes only after decoding succeeds.
            buffer.position(buffer.position() + chunkLength);
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked encoding exception in an unchecked one, so readers need not
            // declare it.
            throw new RuntimeException(buildLiteral(lookupTable[40], -lookupTable[44], 39).intern());
        }

        return resultString;
    }

    private static void skipHeader(ByteBuffer buffer, int value, int value_, boolean useClassName) {
        // Example: readKey passes true and skips 8 bytes; a session nested in a list passes false
        // and skips 4.
        int offset = 4;
        if (useClassName) {
            offset += 4;
        }
        buffer.position(buffer.position() + offset);
    }

    private SessionKey readSession(boolean useClassName) {
        ByteBuffer buffer = this.buffer;
        skipHeader(buffer, 9, 8, useClassName);

        // After the header come a 4-byte id and a 4-byte flag, where any nonzero flag means
        // secure.
        final int sessionId = buffer.getInt();
        final boolean secure = buffer.getInt() != 0;
        final SessionKey currSession = new SessionKey(sessionId, secure);
        return currSession;
    }

    private ValueArray readArray(boolean useClassName) {
        ByteBuffer buffer = this.buffer;
        skipHeader(buffer, 11, 0, useClassName);

        // The count is checked before the array is sized, so a corrupt count fails early.
        int length = readElementCount(buffer);
        final ValueArray resultArray = new ValueArray(length);
        for (int i = 0; i < length; i++) {
            int type = buffer.getInt();
            resultArray.values[i] = readValue(type);
        }
        return resultArray;
    }

    private Vector<?> readVector(boolean useClassName) {
        ByteBuffer buffer = this.buffer;
        skipHeader(buffer, 10, 0, useClassName);

        // The count is validated before it becomes the Vector's initial capacity, so a corrupt
        // value cannot force a huge allocation.
        int capacity = readElementCount(buffer);
        final Vector resultVector = new Vector(capacity);
        for (int i = 0; i < capacity; i++) {
            int type = buffer.getInt();
            resultVector.add(readValue(type));
        }
        return resultVector;
    }

    // Each element takes at least its 4-byte type tag, so the count cannot exceed remaining / 4.
    private static int readElementCount(ByteBuffer buffer) {
        final int count = buffer.getInt();
        // Negative counts are rejected as well, and both cases throw the unchecked
        // BufferUnderflowException. Example: 20 remaining bytes allow at most 5 elements.
        if (count < 0 || count > buffer.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    // Decodes a string from the lookup table.
    private static String buildLiteral(int index, int shift, int length) {
        // The output has length + 5 bytes. The first byte is 4 * index + 85, and each later byte
        // is the previous one plus the next table entry, starting at table[shift + 4].
        int i = 0;
        shift += 4;
        length += 5;
        byte[] table = lookupTable;
        int lookupTableIndex = 4 * index;
        lookupTableIndex += 85;
        byte[] buffer = new byte[length];
        length--;

        int currentResult = 0;
        int nextResult = 0;
        boolean shouldShift = false;
        if (table == null) {
            currentResult = shift;
            nextResult = length;
            shouldShift = false;
        } else {
            shouldShift = true;
        }

        while (true) {
            if (shouldShift) {
                buffer[i] = ((byte) lookupTableIndex);
                int position = i;
                i++;
                if (position == length) {
                    // This constructor turns each byte into a char with a zero high byte.
                    return new String(buffer, 0);
                }
                currentResult = lookupTableIndex;
                nextResult = table[shift];
                shouldShift = false;
            } else {
                lookupTableIndex = currentResult + nextResult;
                shift++;
                shouldShift = true;
            }
        }
    }

}
