package com.norsavia.internal2;

import android.text.TextUtils;

public class KeywordMatcher {
    public boolean containsFirst;
    public boolean containsSecond;
    public boolean containsThird;
    public boolean containsFourth;
    public boolean containsFifth;
    public boolean containsSixth;
    public boolean containsSeventh;

    private final static byte[] lookupBytes = {89, 42, -17, 119, 8, 1, -8, 6, 14, 17, -12, 3, -16, 6, 14, 14, -1, -11, -4, -4, 7};
    private static int decodeKey = 178;

    public KeywordMatcher(final String text) {
        // TextUtils.isEmpty treats null and zero-length text alike.
        if (!TextUtils.isEmpty(text)) {
            containsFirst = text.contains(decodeText(lookupBytes[5], lookupBytes[5] | 0xe, (lookupBytes[5] | 0xe) - 2));
            containsSecond = text.contains(decodeText(lookupBytes[5], 4 + lookupBytes[5], (4 + lookupBytes[5]) << 2));
            containsThird = text.contains(decodeText(lookupBytes[5], lookupBytes[20], lookupBytes[20] - 5));
            containsFourth = text.contains(decodeText(lookupBytes[5], lookupBytes[11], 20));
            containsFifth = text.contains(decodeText(-1 + lookupBytes[5], -1 + lookupBytes[5] | 9, 20));
            containsSixth = text.contains(decodeText(-1 + lookupBytes[5], -lookupBytes[10], -1 + lookupBytes[5]));
            containsSeventh = text.contains(decodeText(-1 + lookupBytes[5], -1 + lookupBytes[5], lookupBytes[9]));
        }
    }

    // Decodes a string from lookupBytes
    private static String decodeText(int offset, int index, int value) {
        // The output is 4 - offset bytes long, table reads start just after index + 4, and the
        // first byte is value + 67.
        int length = 4 - offset;
        index += 4;
        byte[] source = lookupBytes;
        int position = 0;
        value += 67;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int ready;
        if (source == null) {
            previous = value;
            delta = index;
            ready = 0;
        } else {
            ready = 1;
        }
        // The loop writes the current value, then sets the next one to the previous value minus
        // the table entry minus 1. It returns once the final slot is written.
        while (true) {
            if (ready != 0) {
                result[position] = (byte) value;
                if (position == length) {
                    // The result is interned, so repeated constructions share one String per
                    // substring.
                    return new String(result, 0).intern();
                }
                position++;
                previous = value;
                delta = source[index];
                ready = 0;
                continue;
            }
            index++;
            value = previous + -delta - 1;
            ready = 1;
        }
    }
}
