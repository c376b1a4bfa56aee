/*
 * Runs a migration step that moves files from a subdirectory of the app data directory into the
 * data directory reported by the ServiceLocator's system settings. The move goes through a
 * FileMigrationStore handed to StepRunner. checkStatus counts the step as good when the locator's
 * settings refresh completes. moveLegacyFiles forwards to that store.
 */
package com.norsavia.internal2;

import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;

public final class DataDirMigrator extends StepRunner {
    public DataDirMigrator(File appDataDir,
                           String infoFileName,
                           String statFileName,
                           String licenseFileName) {

        // The old directory's child name and the one step name come from e2s with the same
        // arguments, so they are the same interned string.
        super(new FileMigrationStore(
                new File(appDataDir, e2s(0, 0, 0).intern()),
                new File(ServiceLocator.getInstance().getSystemSettings().getDataDir()),
                ServiceLocator.getInstance(),
                infoFileName, statFileName, licenseFileName),

                new String[]{e2s(0, 0, 0).intern()});
    }

    @Override
    int checkStatus() {
        try {
            ServiceLocator.getInstance().refreshSettings();
            return 0;
        } catch (Exception e) {
        }
        // Any exception from refreshSettings is swallowed and reported as status 6, while 0 means
        // the refresh returned normally.
        return 6;
    }

    boolean moveLegacyFiles(File oldDataDir, File newDataDir) {
        // The cast relies on delegate being the FileMigrationStore passed to super in the
        // constructor.
        FileMigrationStore impl = (FileMigrationStore) delegate;
        return impl.moveLegacyFiles(oldDataDir, newDataDir);
    }

    private static int decoderSeed = 16;

    private static final byte[] encodedKey2 = new byte[]{55, 59, 28, -124, -7, 6, 2};

    // Decodes a string stored in encodedKey2.
    private static String e2s(int len, int offset, int seed) {
        // Builds 2*len+4 bytes. The first is 75-2*seed, and each next byte is the previous one
        // minus an encodedKey2 entry plus 1, with entries read from index 4*offset+4 onward.
        int index = 4 * offset;
        index += 4;
        int pos = 0;
        byte[] data = encodedKey2;
        int cur = 75 - 2 * seed;
        int last = 2 * len;
        last += 4;
        byte[] res = new byte[last];
        last--;
        int prev = 0;
        int step = 0;
        boolean emit;
        if (data == null) {
            prev = index;
            step = cur;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                res[pos] = (byte) cur;
                if (pos == last) {
                    // The String(byte[], int) constructor with high byte 0 turns each byte into
                    // the char with that low byte.
                    return new String(res, 0);
                }
                pos++;
                prev = cur;
                step = data[index];
                emit = false;
                continue;
            }
            index++;
            cur = prev - step + 1;
            emit = true;
        }
    }
}
