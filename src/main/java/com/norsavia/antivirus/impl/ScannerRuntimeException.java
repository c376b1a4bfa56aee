/*
 * A runtime exception that carries an integer error code; the message is a decoded prefix with the
 * code appended, and the same code is returned by getErrorCode.
 */
package com.norsavia.antivirus.impl;

public class ScannerRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -4145453438983699447L;

    private final int mErrorCode;

    // Packed data read by decode(int, int, int)
    private static final byte[] encodedStrings = {80, 79, -12, 101, -25, 9, -19, 8, 11, 2, -17, 15, 1, 68, -69, -13,
            0, 3, -3, 82, -67, -12, 11, -1, 69, -73, -5, 78, -83, 16, 2, -13, 0, 9, -13, 56, 26};

    public ScannerRuntimeException(int errorCode) {
        // All three seeds come from the same table entry, and the code is appended to the decoded
        // prefix as decimal text.
        super(decode(encodedStrings[16], encodedStrings[16], encodedStrings[16]).intern() + errorCode);

        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Produces 4 * lengthSeed + 34 bytes. The first byte comes from valueSeed, and each later byte
     * subtracts the next table byte, reached by pre-incrementing from 3 - 4 * offsetSeed.
     */
    private static String decode(int offsetSeed,
                                 int lengthSeed,
                                 int valueSeed) {
        byte[] data = encodedStrings;
        int index = 3 - 4 * offsetSeed;
        int length = 4 * lengthSeed + 34;
        int value = 4 * valueSeed + 85;
        byte[] result = new byte[length];
        int last = length - 1;
        int count = 0;
        while (true) {
            result[count] = (byte) value;
            if (count == last)
                return new String(result, 0);
            count++;
            value = value - data[++index];
        }
    }
}
