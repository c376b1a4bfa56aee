/*
 * Stores one phone number with every match of a pattern removed. The pattern is rebuilt by
 * decodeString from a fixed byte table each time an item is created.
 */
package com.norsavia.securesms;

import java.io.Serializable;

final class SecureSmsFilterItemImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    private final static byte[] scrambledBytes = new byte[] {54, -108, 3, -112, 65, 36, 22, -66, 9};
    private static int scrambleSeed = 163;

    private final String mPhone;

    public SecureSmsFilterItemImpl(String phone) {
        // A null phone throws NullPointerException here. replaceAll treats the decoded text as a
        // regular expression, not as a literal.
        mPhone = phone.replaceAll(decodeString(0, 0, 0).intern(), "");
    }

    /**
     * @return scrubbed phone number
     */
    public String getPhoneNumber() {
        return mPhone;
    }

    // Rebuilds a string from the scrambled bytes by accumulating differences
    private static String decodeString(int valueOffset, int positionOffset, int lengthOffset) {
        int index = 0;
        // Each later byte is the byte before it plus the next table entry minus 13. The table is
        // read from index 4 - 3 * positionOffset, and the result holds 6 - 2 * lengthOffset bytes,
        // so arguments 0, 0, 0 read table entries 4 through 8.
        int value = 3 * valueOffset;
        value += 40;
        int length = 6 - 2 * lengthOffset;
        byte[] source = scrambledBytes;
        int position = 4 - 3 * positionOffset;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = value;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[index] = (byte) value;
                if (index++ == length) {
                    // With a high byte of 0, String(byte[], int) turns each byte into the char
                    // with the same low 8 bits.
                    return new String(result, 0);
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            position++;
            value = previous + delta - 13;
            emit = true;
        }
    }
}
