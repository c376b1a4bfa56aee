/*
 * Moves one named file or directory from baseDir into destDir through FileUpdateSource. A single
 * decoded name serves as the target name, the source name and the file-name list. Status is 6 when
 * DeviceCheck reports the device unsupported, otherwise 0.
 */
package com.norsavia.internal2;

import java.io.File;

/**
 * Updater component that manages all files in the specified directory.
 */
public class DirectoryUpdateSource extends StepRunner {

    private final static byte[] ENCODED = {101, -111, -2, 124, -3, -6, 7};
    private static int seed = 238;

    public DirectoryUpdateSource(File baseDir, File destDir) {
        super(new FileUpdateSource(decode(0, 0, 0).intern(), new File(baseDir, decode(0, 0, 0).intern()), destDir),
                new String[]{decode(0, 0, 0).intern()});
    }

    @Override
    int checkStatus() {
        if (!DeviceCheck.isSupported()) {
            return 6;
        }
        return 0;
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        // Each step adds the next entry plus 4 to the running value. With all keys 0, the output
        // is 4 bytes and reading starts at ENCODED[4], going through ENCODED[6].
        int index = 2 * indexKey + 4;
        int length = 4 - 4 * lengthKey;
        int value = 67 - 2 * valueKey;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(result, 0);
            }
            pos++;
            value = value + ENCODED[index++] + 4;
        }
    }

}
