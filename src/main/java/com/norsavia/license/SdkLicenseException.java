/*
 * Base checked license exception carrying an int error code. The code is 0 unless the two-argument
 * constructor supplies one, and the no-argument form takes its message from a byte table.
 */
package com.norsavia.license;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public class SdkLicenseException extends Exception {
    private static final long serialVersionUID = 0x1L;
    /**
     * Final, so it is fixed at construction: 0 from the first two constructors, the caller's value
     * from the third.
     */
    private final int mErrorCode;
    private static final byte[] encodedMessage = new byte[]{
            14, 76, 39, 82, -22, 13, 5, -2, 2, 21
    };
    private static int seed= 191;

    public SdkLicenseException() {
        super(decodeMessage(0, 0, 0).intern());
        mErrorCode = 0;
    }

    public SdkLicenseException(String message) {
        super(message);
        mErrorCode = 0;
    }

    public SdkLicenseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    // Decodes the obfuscated default message from encodedMessage
    private static String decodeMessage(int value, int index, int length) {
        index = 4 - 3 * index;
        value = 76 - 2 * value;
        int pos = -1;
        byte[] data = encodedMessage;
        // With length 0 the buffer holds 7 bytes; pos starts at -1 so the first increment writes
        // slot 0.
        byte[] buf = new byte[7 - 4 * length];
        int last = buf.length - 1;
        while (true) {
            pos++;
            buf[pos] = (byte) value;
            if (pos == last) {
                return new String(buf, 0);
            }
            int delta = data[index];
            index++;
            // Here the delta is subtracted and 7 added, the reverse of the sign used in the
            // subclasses.
            value = value - delta + 7;
        }
    }
}
