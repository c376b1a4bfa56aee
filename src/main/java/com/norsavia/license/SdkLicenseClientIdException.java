/*
 * Exception for a client-ID license violation. Its no-argument constructor builds the default
 * message from a byte table each time it is called.
 */
package com.norsavia.license;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public class SdkLicenseClientIdException extends SdkLicenseViolationException {
    private static final long serialVersionUID = 0x1L;

    private static final byte[] encodedMessage = new byte[]{
            0x6D, 0x1F, 0x1C, 0x9, 0x24, 0x1, 0x9, 0x10, 0xC, -7, -62, 0x4A, 0x10, 4, 3, 0x10, 0xD, -77, 0x30, 2, -29, 0x4C, 0x1A, -1, 0, 0x10, -6, 6
    };

    private static int seed = 124;

    public SdkLicenseClientIdException() {
        // All three arguments are the same table entry, so decodeMessage derives the buffer
        // length, start index and first byte from one value.
        super(decodeMessage(encodedMessage[24], encodedMessage[24], encodedMessage[24]).intern());
    }

    // Decodes the obfuscated default message from encodedMessage
    private static String decodeMessage(int index, int value, int length) {
        byte[] data = encodedMessage;
        length = 2 * length + 25;
        int pos = 0;
        // Each byte after the first is the previous byte plus the next table entry minus 7, cast
        // to its low 8 bits. The bytes are read with the high-byte-0 String constructor.
        value = 76 - 2 * value;
        index = 4 - 3 * index;
        byte[] buf = new byte[length];
        while (true) {
            buf[pos++] = (byte) value;
            if (pos == length) {
                return new String(buf, 0);
            }
            int delta = data[index];
            index++;
            value = value + delta - 7;
        }
    }
}
