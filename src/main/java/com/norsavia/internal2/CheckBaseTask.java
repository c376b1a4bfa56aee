/*
 * A StepRunner step over a BaseCleanupTask rooted in a subdirectory of the given directory,
 * registering one decoded file name. checkStatus builds a BaseDescriptor for that same name with
 * the ServiceLocator handle. It returns 0 when IndexUpdater.isConfigValid accepts it, or 6 when
 * the check rejects it or throws a RuntimeException.
 */
package com.norsavia.internal2;

import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;

class CheckBaseTask extends StepRunner {

    private static final byte[] ENCODED = {
            118, 22, 95, -35, 13, 20, 9, 5, 7, 65, -66, 19, 9, -19, 20, 11, -11, 23, -5,
    };

    private static int seed = 143;

    public CheckBaseTask(File file, File file1) {
        super(new BaseCleanupTask(
                new File(file, decodeString(0, 75, -1).intern()), file1
        ), new String[]{decodeString(seed & 1, (seed & 1) | 42, ((seed & 1) | 42) & 28).intern()});
    }

    @Override
    int checkStatus() {
        BaseDescriptor baseDescriptor = new BaseDescriptor(
                decodeString(seed & 1, (seed & 1) | 42, ((seed & 1) | 42) & 28).intern(),
                ServiceLocator.getInstance().getHandle(),
                decodeString(seed & 3, (seed & 3) - 3, ((seed & 3) - 3) | 8).intern()
         );
        try {
            return IndexUpdater.isConfigValid(baseDescriptor) ? 0 : 6;
        } catch (RuntimeException unused) {
            return 6;
        }
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decodeString(int offset, int valueKey, int length) {
        // The output has 10 - 3 * offset bytes, which is 7 for offset 1 and 1 for offset 3. The
        // first byte is valueKey + 42, and each next is previous - ENCODED[index] + 8. index
        // starts at length + 4 and is incremented before each read.
        int index = length + 4;
        int count = 10 - 3 * offset;
        int pos = 0;
        byte[] bytes = ENCODED;
        int value = valueKey + 42;
        byte[] buffer = new byte[count];
        count--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (bytes == null) {
            previous = value;
            delta = count;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                buffer[pos] = (byte) value;
                if (pos == count) {
                    return new String(buffer, 0);
                }
                previous = value;
                delta = bytes[index];
                pos++;
                emit = false;
                continue;
            }
            value = previous + -delta + 8;
            emit = true;
        }
    }

}
