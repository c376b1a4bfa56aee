/*
 * Runtime exception whose no-arg constructor takes its message from decodeString, seeding it from
 * entries of the class's own byte table and interning the result.
 */
package com.norsavia.remoting.protocol;

public class WrongCastException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private static final byte[] cipherBytes = {58,75,111,-101,34,4,6,0,-64,74,5,25,8,-77,76,26,-14,9,18,11,-4
    ,13,6};
    private static int cipherKey = 111;
    public WrongCastException() {
        super(decodeString(cipherBytes[7] - 1, cipherBytes[7], cipherBytes[7]).intern());
    }

    // Decodes an obfuscated string from cipherBytes.
    static private String decodeString(int position, int valueSeed, int lengthSeed)
    {
        byte[] cipher = cipherBytes;
        int index = 0;
        // The output length is 4 * lengthSeed + 20, and the first byte is 3 * valueSeed + 87. Each
        // later byte is the previous byte plus the next table entry minus 7, with reads starting
        // at the position argument plus 5.
        position += 4;
        int value = 3 * valueSeed;
        value += 87;
        int last = 4 * lengthSeed;
        last += 20;
        byte[] array = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (cipher == null) {
            previous = last;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                position++;
                array[index] = (byte) value;
                // Because index++ is part of the test, the loop returns right after it fills the
                // last slot.
                if (index++ == last) {
                    return new String(array, 0);
                }
                previous = value;
                delta = cipher[position];
                emit = false;
                continue;
            }
            value = previous + delta - 7;
            emit = true;
        }
    }
}
