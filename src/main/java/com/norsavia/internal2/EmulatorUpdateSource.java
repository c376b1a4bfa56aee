/*
 * Unpacks the emulator update from baseDir into destDir through ZipUpdateSource. Status comes from
 * resetting EmulatorManager. Only when that reset returns 0, the version read from a manifest file
 * in the target directory is stored in ServiceStateHolder, and then the holder is reset.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.impl.EmulatorManager;

import java.io.File;

/**
 * Updater component that manages emulator files.
 */
public class EmulatorUpdateSource extends StepRunner {

    private final static byte[] ENCODED = {71, 75, -103, -43, -11, 10, -62, 61, -8, 18, 9, 9, -7};
    private static int seed = 104;

    /**
     * Kept so that checkStatus can find the installed manifest after the files have moved.
     */
    private final File targetDir;

    public EmulatorUpdateSource(File baseDir, File destDir) {
        super(new ZipUpdateSource(new File(baseDir, decode(0, 1, 0).intern()), destDir),
                new String[]{decode(0, 1, 0).intern()});
        this.targetDir = destDir;
    }

    @Override
    int checkStatus() {
        ServiceStateHolder stateHolder = ServiceStateHolder.getInstance();
        int result = EmulatorManager.getInstance().reset();
        if (result == 0) {
            stateHolder.setCountB(JarManifestReader.getManifestVersion(
                    new File(targetDir, decode(1, 0, 1).intern())));
            stateHolder.reset();
        }
        return result;
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int indexKey, int valueKey, int lengthKey) {
        // decode(0, 1, 0) gives 4 bytes, reading ENCODED[10] to ENCODED[12]. decode(1, 0, 1) gives
        // 7 bytes, reading ENCODED[4] to ENCODED[9].
        int length = 3 * lengthKey + 4;
        int value = 112 - 43 * valueKey;
        int index = 10 - 6 * indexKey;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos++] = (byte) value;
            if (pos == length) {
                return new String(result, 0);
            }
            value = value + ENCODED[index++] - 1;
        }
    }

}
