/*
 * A FileUpdateSource that checks one named file before running the normal update, and deletes it
 * from targetDir when resultFiles exist but FileBackup.findBackup finds no backup entry for it.
 * The deletion comes before super.runAll, so the parent pass starts without that file.
 */
package com.norsavia.internal2;

import java.io.File;

class BaseCleanupTask extends FileUpdateSource {

    private static final byte[] ENCODED = {11, -32, -122, -8, 13, 20, 9, 5, 7, 65, -66, 19, 9, -19, 20, 11, -11, 23, -5};
    private static int seed = 93;

    public BaseCleanupTask(File file, File file1) {
        super(decodeString(0, 0, 0).intern(), file, file1);
    }

    @Override
    public void runAll(ScanRequest scanRequest) {
        // While seed keeps its initial 93, seed & 3 is 1, so all three decodeString arguments are
        // 1 here.
        if (this.resultFiles != null && FileBackup.findBackup(this.resultFiles, decodeString(seed & 3, seed & 3, seed & 3).intern()) == null) {
            new File(this.targetDir, decodeString(seed & 3, seed & 3, seed & 3).intern()).delete();
        }
        super.runAll(scanRequest);
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decodeString(int offset, int length, int salt) {
        // The output has 3 * salt + 7 bytes, which is 10 for salt 1. The first byte is 32 * length
        // + 85. Each next byte is previous - ENCODED[index] + 8. The first delta is read at 13 - 9
        // * offset, and index advances one per byte.
        int value = 32 * length;
        value += 85;
        int index = 13 - 9 * offset;
        int size = 3 * salt;
        size += 7;
        int pos = 0;
        byte[] bytes = ENCODED;
        byte[] buffer = new byte[size];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (bytes == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                buffer[pos++] = (byte) value;
                if (pos == size) {
                    return new String(buffer, 0);
                }
                previous = value;
                delta = bytes[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + -delta + 8;
            emit = true;
        }
    }
}
