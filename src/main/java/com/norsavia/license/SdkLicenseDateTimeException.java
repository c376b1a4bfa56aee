/*
 * Date/time license exception whose default message is rebuilt from a byte table on each
 * no-argument construction.
 */
package com.norsavia.license;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public class SdkLicenseDateTimeException extends SdkLicenseException {
    private static final long serialVersionUID = 0x1L;
    private static final byte[] encodedMessage = new byte[] {
        0x18, -14, 15, 0x24, 29, -6, 2, 9, 5, -14, -69, 0x44, -3, 19, -15, 15, -11, 4, -8
    };
    private static int seed = 72;

    public SdkLicenseDateTimeException() {
        // With all zeros, decodeMessage sizes the buffer to 16 and starts reading deltas at table
        // index 4.
        super(decodeMessage(0, 0, 0).intern());
    }

    public SdkLicenseDateTimeException(String message) {
        super(message);
    }

    // Decodes the obfuscated default message from encodedMessage
    private static String decodeMessage(int length, int index, int value) {
        int pos = 0;
        index = 4 * index + 4;
        value = 76 - 3 * value;
        length = 16 - 4 * length;
        byte[] data = encodedMessage;
        byte[] buf = new byte[length];
        while (true) {
            // A byte is written before the count check, so a buffer of n bytes consumes n - 1
            // table entries, each added as a signed value.
            buf[pos++] = (byte) value;
            if (pos == length) {
                return new String(buf, 0);
            }
            int delta = data[index];
            value = value + delta;
            index++;
        }
    }
}
