/*
 * Network license exception with a default message built from a byte table, or a caller-supplied
 * message. Its error code stays 0 because it uses only the message-only super constructor.
 */
package com.norsavia.license;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public class SdkLicenseNetworkException extends SdkLicenseException {
    private static final long serialVersionUID = 0x1L;
    private static final byte[] encodedMessage = new byte[] {
        50, -74, 38, -59, 0x19, -10, -2, 5, 1, -18, -73, 74, -13, 11, -1, -12, -1, -11
    };
    private static int seed = 163;
    public SdkLicenseNetworkException() {
        // Entry 8 of the table is 1, so each argument is 0: the buffer is 15 bytes long and index
        // starts at 3.
        super(decodeMessage(
                encodedMessage[8] - 1,
                encodedMessage[8] - 1,
                encodedMessage[8] - 1).intern());
    }

    public SdkLicenseNetworkException(String message) {
        super(message);
        }

    // Decodes the obfuscated default message from encodedMessage
    private static String decodeMessage(int index, int length, int value) {
        byte[] data = encodedMessage;
        value = 4 * value + 76;
        int pos = 0;
        length = 2 * length + 15;
        index = 3 - 4 * index;
        byte[] buf = new byte[length];
        while (true) {
            // index is incremented before use, so the first delta comes from entry 4, and each
            // step adds that delta plus 4.
            index++;
            buf[pos++] = (byte) value;
            if (pos == length) {
                return new String(buf, 0);
            }
            int delta = data[index];
            value = value + delta + 4;
        }
    }
}
