/*
 * Installs an archive-based update. Zip files in the source directory are renamed to a common
 * suffix. If the source manifest is not newer than the stored version, matching files are deleted
 * from the source. What remains is moved into the target directory, and the moved originals are
 * recorded as pending for the CRC cache. A manifest counts only if the file exists and has its
 * version attribute. finishAll stamps the current time into ServiceStateHolder before the base
 * cleanup runs.
 */
package com.norsavia.internal2;

import com.norsavia.shared.FileFormatRecognizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Updater component that manages all files in the specified directory.
 */
class ZipUpdateSource extends FileUpdateSource {

    private final static byte[] ENCODED = {36, -97, 91, 81, 14, -7, 65, -58, 11, -15, -58,
            11, -15, -58, -67, 6, -6, -6, 10, -18, -7, 66, -39, -13, -7, 12, -9, -1};
    private static int seed = 198;

    public ZipUpdateSource(File sourceFile, File targetDir) {
        // This decoded value becomes the base class's targetNames, which applyTargets splits when
        // finishAll runs with a scan request.
        super(decode(43, ENCODED[15], ENCODED[25]), sourceFile, targetDir);
    }

    @Override
    public boolean isAllActive() {
        try {
            // A failed rename returns false before anything is deleted or moved.
            renameArchives(sourceFile);
        } catch (IOException e) {
            return false;
        }
        // A missing manifest also counts as not newer, so the deletion pass still runs.
        if (!isNewerThanCurrent(sourceFile)) {
            // the update is not newer: remove the matching files from the source directory
            for (File file : sourceFile.listFiles()) {
                String fileName = file.getName();
                if (fileName.contains(decode(ENCODED[21], -ENCODED[5], ENCODED[18]))
                        || fileName.contains(decode(ENCODED[21], ENCODED[15], ENCODED[15]))) {
                    // The first failed delete returns false, and files already deleted stay
                    // deleted.
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }
        List<File> originalFiles = new ArrayList<File>();
        resultFiles = FileBackup.moveFiles(sourceFile, targetDir, originalFiles);

        // This override never calls the base isAllActive, so it never sets checked. Setting the
        // pending files marks the source as prepared instead, which keeps the base finishAll from
        // throwing IllegalStateException. It runs before the null check, so the flag is set even
        // when the move fails.
        setPendingFiles(originalFiles);

        if (resultFiles == null ) {
            return false;
        }
        // Runs only after a successful move. Matching files get execute permission for the owner
        // only.
        for (File file : targetDir.listFiles()) {
            if (file.getName().endsWith(decode(ENCODED[21], -ENCODED[5], ENCODED[18]))) {
                file.setExecutable(true, true);
            }
        }
        return true;
    }

    @Override
    public void finishAll(ScanRequest scanRequest) {
        // The time is recorded before the base cleanup, so it is stored even if that cleanup
        // throws.
        ServiceStateHolder.getInstance().setLongP(new Date().getTime());
        super.finishAll(scanRequest);
    }

    private void renameArchives(File dir) throws IOException {
        for(File file : dir.listFiles()) {
            String fileName = file.getName();
            // skip names containing the marker unless they end with the replaceable suffix
            if (fileName.contains(decode(ENCODED[21], -ENCODED[26], ENCODED[27] + 1))
                    && !fileName.endsWith(decode(ENCODED[21], 8, -ENCODED[26]))) {
                continue;
            }
            // Files that are not recognized as zip archives keep their names.
            if (FileFormatRecognizer.isZip(file.getAbsolutePath())) {
                String newName = "";
                // String.replace changes every occurrence of the old suffix, not just the one at
                // the end. Names without that suffix get the new suffix appended.
                if (fileName.endsWith(decode(ENCODED[21], 8, -ENCODED[26]))) {
                    newName = fileName.replace(decode(ENCODED[21], 8, -ENCODED[26]),
                            decode(ENCODED[21], ENCODED[15], ENCODED[15]));
                } else {
                    newName = fileName + decode(ENCODED[21], ENCODED[15], ENCODED[15]);
                }
                boolean result = file.renameTo(new File(
                        file.getParentFile(), newName));
                // A failed rename becomes an IOException, which isAllActive turns into false.
                if (!result) {
                    throw new IOException();
                }
            }
        }
    }

    /**
     * True when the source holds the manifest with its version attribute.
     */
    public boolean isValid() {
        return versionedManifest(sourceFile) != null;
    }

    private boolean isNewerThanCurrent (File sourceDir) {
        File manifestFile = versionedManifest(sourceDir);
        if (manifestFile == null) {
            return false;
        }
        long newVersion = JarManifestReader.getManifestVersion(manifestFile);
        // The comparison is strict, so a version equal to the stored one does not count as newer.
        return newVersion > ServiceStateHolder.getInstance().getFlags();
    }

    // The manifest of the source dir, or null when it or its version attribute is missing.
    private File versionedManifest(File sourceDir) {
        int valueKey = ENCODED[27] + 1;
        int lengthKey = valueKey + 3;
        File manifestFile = new File(sourceDir, decode(valueKey, lengthKey, lengthKey - 3));
        if (!manifestFile.exists()) {
            return null;
        }
        String attribute = JarManifestReader.getManifestAttribute(manifestFile,
                decode(32, ENCODED[27] + 1, -ENCODED[9]));
        if (attribute == null) {
            return null;
        }
        return manifestFile;
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int valueKey, int lengthKey, int indexKey) {
        // Output length is 10-lengthKey. Reading starts at index indexKey+4, and each step
        // subtracts the entry and adds 2.
        int index = indexKey + 4;
        int length = 10 - lengthKey;
        int value = 112 - valueKey;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (pos++ == length - 1) {
                return new String(result, 0).intern();
            }
            value = value - ENCODED[index++] + 2;
        }
    }

}
