/*
 * Wraps a FileUpdateSource with the service locator's config lock, and adds renaming of three
 * legacy files to new names. isAllActive first runs moveLegacyFiles on sourceFile, then holds the
 * lock around the superclass check. runAll holds the same lock around the superclass run and does
 * nothing when the lock is not obtained. The three original file names come from the constructor,
 * and the target names come from e2s.
 */
package com.norsavia.internal2;

import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;

class FileMigrationStore extends FileUpdateSource {
    private final ServiceLocator locator;
    private final String firstFileName;
    private final String secondFileName;
    private final String thirdFileName;

    FileMigrationStore(File oldDataDir,
                       File newDataDir,
                       ServiceLocator serviceLocator,
                       String infoAttribute,
                       String statAttribute,
                       String licenseAttribute) {
        // The name passed up is computed by e2s with offset -1, so decoding reads encodedKey2 from
        // index 4.
        super(e2s(0, -1, 0).intern(), oldDataDir, newDataDir);

        locator = serviceLocator;
        firstFileName = infoAttribute;
        secondFileName = statAttribute;
        thirdFileName = licenseAttribute;
    }

    @Override
    public boolean isAllActive() {
        // Both arguments are sourceFile, so the renames stay within that directory. A failed
        // rename ends the check as false before the lock is tried.
        if (!moveLegacyFiles(sourceFile, sourceFile))
            return false;

        // When tryLockConfigs returns false, the check fails without the superclass running, and
        // no unlock is made.
        if (!locator.tryLockConfigs())
            return false;

        try {
            return super.isAllActive();
        } finally {
            locator.unlockConfigs();
        }
    }

    @Override
    public void runAll(ScanRequest request) {
        // If the lock is not obtained, the run is skipped and the caller gets no sign that it was.
        if (!locator.tryLockConfigs())
            return;

        try {
            // The lock is released in finally, even if the superclass work throws.
            super.runAll(request);
        } finally {
            locator.unlockConfigs();
        }
    }

    /**
     * Renames run in the order info, stat, license, and a file that does not exist is skipped. A
     * failed rename returns false at once, leaving later files in place and earlier renames not
     * undone.
     */
    public boolean moveLegacyFiles(File oldDataDir, File newDataDir) {
        File infoFile = new File(oldDataDir, firstFileName);
        if (infoFile.exists() &&
                !infoFile.renameTo(new File(newDataDir,
                        e2s(encodedKey2[47], 20, encodedKey2[28] - 1).intern()))) {
            return false;
        }

        File statFile = new File(oldDataDir, secondFileName);
        if (statFile.exists() &&
                !statFile.renameTo(new File(newDataDir,
                        e2s(encodedKey2[47] - 1, 34, encodedKey2[28] - 1).intern())))
            return false;

        File licenseFile = new File(oldDataDir, thirdFileName);
        if (licenseFile.exists() &&
                !licenseFile.renameTo(new File(newDataDir,
                        e2s(15, encodedKey2[28], encodedKey2[28] - 1).intern()))) {
            return false;
        }

        // True means every file that existed was renamed, which includes the case where none
        // existed.
        return true;
    }

    private static int decoderSeed = 134;

    private static final byte[] encodedKey2 = new byte[]{58, 75, 111, -101, 6, -7, -3, 6, -7, -13,
            7, -5, 12, -16, 3, -61, -3, 55, -8, 18, -8, -71, 52, -5, 17, 6, -7,
            -17, 2, 7, -5, -6, 7, 4, -68, -6, 72, -13, 4, 6, -7, -17, 7, -5,
            5, 2, -13, 11, -70, 72, -13, 4};

    // Decodes a string stored in encodedKey2.
    private static String e2s(int len, int offset, int seed) {
        // Builds len+4 bytes. The first is 32*seed+75, and each next byte is the previous one plus
        // an encodedKey2 entry plus 2, with entries read from index offset+5 onward.
        byte[] data = encodedKey2;
        offset += 4;
        int cur = 32 * seed;
        cur += 75;
        int pos = 0;
        len += 4;
        byte[] res = new byte[len];
        int prev = 0;
        int step = 0;
        boolean emit;
        if (data == null) {
            prev = cur;
            step = len;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                offset++;
                res[pos++] = (byte) cur;
                if (pos == len) {
                    return new String(res, 0);
                }
                prev = cur;
                step = data[offset];
                emit = false;
                continue;
            }
            cur = prev + step + 2;
            emit = true;
        }
    }
}
