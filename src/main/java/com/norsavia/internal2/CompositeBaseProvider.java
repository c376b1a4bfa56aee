/*
 * Combines a CheckBaseTask and an AdBaseTask placed in the same decoded subdirectory of the given
 * directory. evaluate runs the AdBaseTask first and the CheckBaseTask second. The CheckBaseTask
 * result decides the outcome unless it is 1.
 */
package com.norsavia.internal2;

import java.io.File;

public class CompositeBaseProvider implements BaseProvider {

    private final CheckBaseTask primaryTask;
    private final AdBaseTask secondaryTask;
    private static final byte[] ENCODED = {55, 59, 28, -124, -21, 18, 9, -13, 21, -7};

    private static int seed = 223;

    public CompositeBaseProvider(File file, File file1) {
        this.primaryTask = new CheckBaseTask(
                new File(file, decodeString(0, -1, 0).intern()), file1
        );
        this.secondaryTask = new AdBaseTask(
                new File(file, decodeString(0, -1, 0).intern()), file1
        );
    }

    @Override
    public int evaluate(ScanRequest scanRequest) {
        // Both steps run on every call, even when the CheckBaseTask result alone decides the
        // outcome.
        int evaluate = this.secondaryTask.evaluate(scanRequest);
        int evaluate2 = this.primaryTask.evaluate(scanRequest);
        // A check result other than 1 is returned unchanged. On 1, the result is 0 if the ad step
        // gave 0 and 1 otherwise. For example, check 1 with ad 0 gives 0, check 1 with ad 6 gives
        // 1, and check 6 gives 6 whatever the ad step returned.
        return evaluate2 != 1 ? evaluate2 : (evaluate == 0) ? 0 : 1;
    }

    @Override
    public String[] getFileNames() {
        // Reports only the shared subdirectory name, in a new array on each call.
        return new String[]{decodeString(0, -1, 0).intern()};
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decodeString(int offset, int outerLength, int length) {
        // The (0, -1, 0) arguments used everywhere give 7 bytes, with the first byte 85. index
        // starts at 3 and is incremented before each read, so the deltas come from ENCODED[4]
        // through ENCODED[9]. Each next byte is previous - ENCODED[index] + 6.
        int pos = 0;
        int size = 4 * length;
        size += 7;
        int value = 4 * offset;
        value += 85;
        int index = outerLength + 4;
        byte[] bytes = ENCODED;
        byte[] buffer = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (bytes == null) {
            previous = size;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                buffer[pos] = (byte) value;
                if (pos++ == size) {
                    return new String(buffer, 0);
                }
                previous = value;
                delta = bytes[index];
                emit = false;
                continue;
            }
            value = previous + -delta + 6;
            emit = true;
        }
    }

}
