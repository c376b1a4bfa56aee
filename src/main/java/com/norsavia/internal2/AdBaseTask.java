/*
 * Builds a StepRunner step over a FileUpdateSource rooted in a subdirectory of the given
 * directory, and registers one file name. checkStatus passes a BaseDescriptor to
 * RsaPayloadEncoder.encryptPayload. That descriptor holds the same name, the ServiceLocator handle
 * and a second decoded string. It returns 0 when the result's hasPrimary() is true and 6
 * otherwise.
 */
package com.norsavia.internal2;

import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;

class AdBaseTask extends StepRunner {

    /**
     * Table read by decodeString, where each entry past the start index is a difference between
     * consecutive output bytes, so editing one entry changes every string that reads past it.
     */
    private static final byte[] ENCODED = {
            11, 85, 24, 112, 13, -25, -4, -12, 12, -16, -1, -27, -1, 62, -61, -4, -26, -34, 5, -4, -26, 8, -20,
    };

    private static int seed = 216;

    public AdBaseTask(File file, File file1) {
        super(new FileUpdateSource(
                "", new File(file, decodeString(ENCODED[10] + 1, ENCODED[4], ENCODED[10] + 1).intern()),
                file1
        ), new String[]{decodeString(32, ENCODED[18] + 1, -ENCODED[10]).intern()});
    }

    @Override
    int checkStatus() {
        return RsaPayloadEncoder.encryptPayload(
                new BaseDescriptor(decodeString(32, ENCODED[18] + 1, -ENCODED[10]).intern(),
                        ServiceLocator.getInstance().getHandle(),
                        decodeString(75, ENCODED[10] + 1, ENCODED[10] + 1).intern())
        ).hasPrimary() ? 0 : 6;
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decodeString(int offset, int size, int length) {
        // The result has size + 1 bytes, because the buffer is sized after size++ and the loop
        // stops when pos equals the decremented size. The first byte is 117 - offset. Each later
        // byte is the previous one minus ENCODED[index] minus 7. index starts at 13 * length + 4
        // and moves one step per byte.
        byte[] bytes = ENCODED;
        int index = 13 * length;
        index += 4;
        int value = 117 - offset;
        size++;
        int pos = 0;
        byte[] buffer = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (bytes == null) {
            previous = size;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                buffer[pos] = (byte) value;
                if (pos == size) {
                    return new String(buffer, 0);
                }
                previous = value;
                pos++;
                delta = bytes[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + -delta - 7;
            emit = true;
        }
    }
}
