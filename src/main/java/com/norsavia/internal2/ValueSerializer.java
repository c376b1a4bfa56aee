package com.norsavia.internal2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Each value is written as a type tag, a length and then the data. Tags: 0 boolean, 1 char, 2
 * byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 string, 9 handle, 10 vector, 11 value array.
 * The caller's buffer decides the byte order.
 */
public final class ValueSerializer {
    private static final byte[] tableBytes = new byte[]{81, -54, 87, 110, -1, -14, -25, 11, -24, 69, 9, -11, 12, -11, 5, 5, -7, -71, 73, 10, -83, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -54, -14, 35, 30, 13, -71, 77, -84, 67, 12, -1, 6, -11, 5, 7, -16, -1, -14, -25, 11, -1, -14, -25, 11, -24, 69, 9, -11, 12, -11, 5, 5, -7, -71, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -54, -14, 35, 30, 13, -71, 77, -84, 67, 12, -1, 6, -11, 5, 7, -16, -55};
    private static int typeLimit = 7;

    public static void writeInt(ByteBuffer payload, int value) {
        payload.putInt(4);
        payload.putInt(4);
        payload.putInt(value);
    }

    public static void writeLong(ByteBuffer payload, long value) {
        payload.putInt(5);
        payload.putInt(8);
        payload.putLong(value);
    }

    public static void writeString(ByteBuffer payload, String value) {
        payload.putInt(8);
        byte[] bytes;
        try {
            byte b = tableBytes[28];
            bytes = value.getBytes(decode(b, b, tableBytes[26]).intern());
        } catch (UnsupportedEncodingException e) {
            byte b = tableBytes[28];
            throw new RuntimeException(decode(b, b | 20, tableBytes[28]).intern());
        }
        payload.putInt(bytes.length);
        payload.put(bytes);
    }

    public static void writeBoolean(ByteBuffer payload, boolean value) {
        payload.putInt(0);
        payload.putInt(4);
        payload.putInt(value ? 1 : 0);
    }

    public static void writeChar(ByteBuffer payload, char value) {
        payload.putInt(1);
        payload.putInt(2);
        payload.putChar(value);
    }

    public static void writeByte(ByteBuffer payload, byte value) {
        payload.putInt(2);
        payload.putInt(1);
        payload.put(value);
    }

    public static void writeShort(ByteBuffer payload, short value) {
        payload.putInt(3);
        payload.putInt(2);
        payload.putShort(value);
    }

    public static void writeFloat(ByteBuffer payload, float value) {
        payload.putInt(6);
        payload.putInt(4);
        payload.putFloat(value);
    }

    public static void writeDouble(ByteBuffer payload, double value) {
        payload.putInt(7);
        payload.putInt(8);
        payload.putDouble(value);
    }

    /**
     * The length covers the 4-byte element count plus the serialized elements. For example, two
     * Integers give 2 * 12 + 4 = 28.
     */
    public static void writeVector(ByteBuffer payload, Vector<?> value, Connection engine) {
        payload.putInt(10);
        byte[] bytes = ValueSerializer.serialize(value.toArray(), engine);
        payload.putInt(bytes.length + 4);
        payload.putInt(value.size());
        payload.put(bytes);
    }

    public static void writeValueArray(ByteBuffer payload, ValueArray value, Connection engine) {
        payload.putInt(11);
        byte[] bytes = ValueSerializer.serialize(value.values, engine);
        payload.putInt(bytes.length + 4);
        payload.putInt(value.getSize());
        payload.put(bytes);
    }

    /**
     * The buffer is sized exactly by sizeOfArray, so sizeOf and writeValue must agree for every
     * type. If they disagree, the result has trailing zeros or a BufferOverflowException is
     * thrown. Nested values are always little-endian, whatever the outer buffer's order.
     */
    public static byte[] serialize(Object[] value, Connection engine) {
        ByteBuffer buffer = ByteBuffer.allocate(ValueSerializer.sizeOfArray(value));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (Object o : value) {
            ValueSerializer.writeValue(buffer, o, engine);
        }
        return buffer.array();
    }

    /**
     * The 8 data bytes are the session id and the secure flag. Only secure handles are dispatched
     * to the engine, and that happens as a side effect of serializing.
     */
    public static void writeHandle(ByteBuffer payload, ChannelHandle value, Connection engine) {
        payload.putInt(9);
        payload.putInt(8);
        SessionKey key = engine.resolveKey(value);
        payload.putInt(key.sessionId);
        payload.putInt(key.secure ? 1 : 0);
        if (key.secure) {
            engine.dispatch(value);
        }
    }

    public static int sizeOfArray(Object[] value) {
        int size = 0;
        for (Object o : value) {
            size += ValueSerializer.sizeOf(o);
        }
        return size;
    }

    /**
     * The starting 4 accounts for the element count that writeVector writes before the elements.
     */
    public static int sizeOfVector(Vector<?> value) {
        int size = 4;
        for (int i = 0; i < value.size(); i++) {
            size += ValueSerializer.sizeOf(value.elementAt(i));
        }
        return size;
    }

    /**
     * Every value costs 8 bytes for its tag and length. Types are matched by exact class name,
     * while Vector and ValueArray are matched with instanceof. A null value throws
     * NullPointerException.
     */
    public static int sizeOf(Object value) {
        int size = 8;
        Class<?> valueClass = value.getClass();
        String className = valueClass.getName();
        if (className.equals(Integer.class.getName())) {
            size += 4;
        } else if (className.equals(String.class.getName())) {
            String valueString = (String) value;
            try {
                byte b = tableBytes[28];
                // Uses the same charset as writeString so that the counted bytes match the written
                // bytes.
                size += valueString.getBytes(decode(b, b, tableBytes[26]).intern()).length;
            } catch (UnsupportedEncodingException e) {
                byte b = tableBytes[28];
                throw new RuntimeException(decode(b, 0x15 | b, -tableBytes[6]).intern());
            }
        } else if (className.equals(Boolean.class.getName())) {
            size += 4;
        } else if (className.equals(Long.class.getName())) {
            size += 8;
        } else if (className.equals(Byte.class.getName())) {
            size++;
        } else if (className.equals(Character.class.getName())) {
            size += 2;
        } else if (className.equals(Short.class.getName())) {
            size += 2;
        } else if (className.equals(Double.class.getName())) {
            size += 8;
        } else if (className.equals(Float.class.getName())) {
            size += 4;
        } else if (className.equals(ChannelHandle.class.getName())) {
            size += 8;
        } else if (value instanceof Vector) {
            size += ValueSerializer.sizeOfVector((Vector<?>) value);
        } else if (value instanceof ValueArray) {
            size += ((ValueArray) value).serializedSize();
        }
        return size;
    }

    /**
     * The branches must stay in step with sizeOf. A type that matches no branch writes nothing,
     * and null throws NullPointerException.
     */
    public static void writeValue(ByteBuffer payload, Object value, Connection engine) {
        String className = value.getClass().getName();
        if (className.equals(Integer.class.getName())) {
            ValueSerializer.writeInt(payload, (int) value);
        } else if (className.equals(String.class.getName())) {
            ValueSerializer.writeString(payload, (String) value);
        } else if (className.equals(Boolean.class.getName())) {
            ValueSerializer.writeBoolean(payload, (boolean) value);
        } else if (className.equals(Long.class.getName())) {
            ValueSerializer.writeLong(payload, (long) value);
        } else if (className.equals(Byte.class.getName())) {
            ValueSerializer.writeByte(payload, (byte) value);
        } else if (className.equals(Character.class.getName())) {
            ValueSerializer.writeChar(payload, (char) value);
        } else if (className.equals(Short.class.getName())) {
            ValueSerializer.writeShort(payload, (short) value);
        } else if (className.equals(Double.class.getName())) {
            ValueSerializer.writeDouble(payload, (double) value);
        } else if (className.equals(Float.class.getName())) {
            ValueSerializer.writeFloat(payload, (float) value);
        } else if (className.equals(ChannelHandle.class.getName())) {
            ValueSerializer.writeHandle(payload, (ChannelHandle) value, engine);
        } else if (value instanceof Vector) {
            ValueSerializer.writeVector(payload, (Vector<?>) value, engine);
        } else if (value instanceof ValueArray) {
            ValueSerializer.writeValueArray(payload, (ValueArray) value, engine);
        }
    }

    // Rebuilds an obfuscated string from the table.
    private static String decode(int start, int lengthKey, int offset) {
        byte[] table = tableBytes;
        // Output length is 2 * lengthKey + 5 and the first byte is 4 * start + 85. Each later byte
        // adds the next table entry, starting at index 54 - 2 * offset.
        byte[] bytes = new byte[2 * lengthKey + 5];
        int last = bytes.length - 1;
        int index = 54 - 2 * offset;
        int value = 4 * start + 85;
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0);
            }
            pos++;
            value += table[index];
            index++;
        }
    }
}
