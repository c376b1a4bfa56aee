package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

class ReceiverRegistration {

    private static final byte[] lookupBytes = {4, 66, -93, 114, -62, 5, 5, 0, 23, -5, 61, -11, 10, 6, 4, -5, 25, -5, -1};
    private static final int mask = 187;

    final IntentFilter filter;
    final BroadcastReceiver receiver;
    boolean registered;

    ReceiverRegistration(IntentFilter f, BroadcastReceiver r) {
        filter = f;
        receiver = r;
    }

    @Override //Object
    public String toString() {
        // 128 is only an initial capacity; longer output grows the builder.
        StringBuilder builder = new StringBuilder(128);
        builder.append(decodeText(mask & 0x0c, lookupBytes[13], mask & 0x76).intern());
        builder.append(receiver);
        builder.append(decodeText(lookupBytes[13] + 1, lookupBytes[18], lookupBytes[7]).intern());
        builder.append(filter);
        builder.append(decodeText(lookupBytes[7], lookupBytes[7] | 0xe, -lookupBytes[2]).intern());
        return builder.toString();
    }

    // Decodes a string from lookupBytes
    private static String decodeText(int last, int index, int value) {
        // The output is last + 1 bytes long and the first byte is value + 32. Because index is
        // bumped before each read, the first table read is at index + 5.
        byte[] source = lookupBytes;
        index += 4;
        value += 32;
        int position = -1;
        last++;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int ready;
        if (source == null) {
            previous = last;
            delta = value;
            ready = 0;
        } else {
            ready = 1;
        }
        while (true) {
            if (ready != 0) {
                position++;
                result[position] = (byte) value;
                index++;
                if (position == last) {
                    return new String(result, 0);
                }
                previous = value;
                delta = source[index];
                ready = 0;
                continue;
            }
            // The next byte is the previous byte minus the table entry plus 8.
            value = previous + -delta + 8;
            ready = 1;
        }
    }
}
