/*
 * License-violation exception, also the parent of the client-ID exception. Its message is either a
 * default built from a byte table or supplied by the caller, and the optional error code is passed
 * to the base class.
 */
package com.norsavia.license;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public class SdkLicenseViolationException extends SdkLicenseException {
    private static final long serialVersionUID = 0x1L;

    private static final byte[] encodedMessage = new byte[] {
        54, -108, 3, -112, 21, -14, -6, 1, -3, -22, -77, 78, -21, -2, -11, -19, 11, -19, -2, -9
    };
    private static int seed = 137;

    public SdkLicenseViolationException() {
        // Entry 7 of the table is 1, so every argument is 0: the buffer is 17 bytes, index starts
        // at 3 and the first delta is read from entry 4.
        super(decodeMessage(encodedMessage[7] - 1,
                encodedMessage[7] - 1,
                encodedMessage[7] - 1).intern());
    }

    public SdkLicenseViolationException(String message) {
        super(message);
    }

    public SdkLicenseViolationException(String message, int errorCode) {
        super(message, errorCode);
    }

    // Decodes the obfuscated default message from encodedMessage
    private static String decodeMessage(int length, int index, int value)
    {
        value = 3 * value + 76;
        int pos = -1;
        byte[] data = encodedMessage;
        length = 4 * length + 17;
        index = 3 - 2 * index;
        byte[] buf = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            buf[pos] = (byte) value;
            if (pos == last) {
                return new String(buf, 0);
            }
            index++;
            int delta = data[index];
            // Each step adds the signed delta plus 8 and truncates to a byte.
            value = value + delta + 8;
        }
    }
}
