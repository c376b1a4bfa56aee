/*
 * Extracts files from a zip packaged as an Android raw resource into a target directory, and
 * builds a repackaged zip from an input zip. extractBases reads the resource once so that
 * collectFilesToExtract can decide which entry paths are needed. That decision draws on the stored
 * settings, a per-file CRC cache, the detected CPU architecture and cleanLegacyFiles. The resource
 * is then reopened and only those entries are copied flat into the directory, with the cache and
 * settings updated. createBasesPackage unpacks an input zip, runs an updater per supported ABI,
 * merges the results and zips them again. Every text value, file name and path comes from
 * decodeString over the shared byte table.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.os.Build;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.dorrarex.emulator.client.Emulator;
import com.norsavia.NorsaVia;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.Architecture;
import com.norsavia.shared.Architecture.ARCH_ABI;
import com.norsavia.updater.HttpTransport;
import com.norsavia.updater.UpdaterImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ScanCompleteNotifier {
    /**
     * Every string in the class is built from this table by decodeString. Many call sites also
     * take their decode arguments from fixed positions in it, so changing one byte can change
     * several unrelated strings at once.
     */
    private static final byte[] encodedBytes = {100, -79, -96, -57, -3, -7, 57, 8, 1, -52, -22, 18, -3, -14,
            -3, 10, 2, -4, 5, 1, -20, 14, 54, -54, -16, -3, 5, -1, 62, -55, 2, -20, -18, 4, -9, 4, 10, -10, 2, -15, 13,
            -6, 58, 0, -58, 5, -21, 5, 68, -55, 2, -20, -13, 1, -1, -3, 0, 62, -53, -19, 1, -2, 4, 1, 3, -18, 24, -20,
            10, -7, 0, 14, -5, -13, 0, 7, -4, 1, 7, -21, 9, 1, -8, 12, -20, -2, 2, 12, -13, 1, -1, -3, 0, 62, -68, 2,
            -1, -6, 15, -2, -16, 14, 1, -18, 4, -4, 67, -61, 8, -18, 2, 6, -10, 9, -22, 2, 14, -8, 60, -70, 3, -28, -9,
            -4, 6, 0, 67, -85, 4, 78, -68, -16, 12, 3, -20, 14, 68, -69, -2, -15, -2, 10, -6, 12, -20, 10, -7, 0, 77,
            -71, -10, 2, 7, -2, -14, 55, 25, -19, 1, -2, 4, 1, 3, -18, 24, -20, 10, -7, 0, 14, -5, -13, 0, 7, -4, 1, 56,
            -75, 10, 0, -8, -5, 15, -14, -8, 75, -5, 2, -11, 9, -3, 1, -64, 3, -6, 63, -61, -10, -13, -1, 3, -4, 15, 1,
            50, -61, -2, -9, -13, 1, -1, -3, 0, 2, 6, -15, 11, -10, 11, -10, 62, -61, 8, -18, -28, -9, -4, 6, 0, 67,
            -85, 4, 78, -86, 4, 11, 2, -20, 14, 68, -38, -9, -9, 26, 25, -79, -2, 78, -79, 8, -19, 86, -67, 0, -19, 13,
            -15, -22, 6, -4, 16, -14, 13, -6, 5, -18, 0, 68, -60, -6, 4, 2, -1, -6, 15, -2, -16, 14, 1, -18, 4, -4, 67,
            -61, 8, -18, 63, 1, 9, -3, -14, -3, 15, 1, 51, -55, 2, -20, -9, 4, 14, -5, -10, 2, 3, -10, -7, 65, 3, -75,
            10, -7, 0, -19, 13, -15, 19, -11, -6, 9, -2, -20, 24, -8, -4, -4, 6, 54, -55, 2, -20, -13, 1, -1, -3, 0, 62,
            -53, -19, 1, -2, 4, 1, 3, -18, 24, -20, 10, -7, 0, 14, -5, -13, 0, 7, -4, 1, 56, -75, 10, 0, -16, 12, 3,
            -20, 14, 5, -18, 14, -3, -9, 9, -7, 1, 5, -23, 6, -3, 14, -3, -9, 5, 0, -19, 1, -2, 4, 1, 3, -18, 24, -20,
            10, -7, 0, 14, -5, -13, 0, 7, -4, 1, 7, -21, 9, 1, -8, 12, -20, -2, 2, 12, 2, 6, -15, 11, -10, 62, -70, 3,
            5, -4, 0, 1, -3, 1, -7, -3, 2, -6, 9, -2, -20, -34, -15, 15, -16, 8, -8, -5, 10, -7, 0, 63, -75, 10, 0, -3,
            -1, -3, -15, -1, 9, 6, -8, -4, 2, -12, -6, 37, -19, -16, -1, 10, -6, 6, -13, 68, -61, -10, 3, 0, -26, -6,
            -3, 4, -1, 0, -4, -3, 14, 0, 67, -81, -3, 2, 11, -3, -15, -1, 3, -4, 81, -66, -18, 14, -6, -2, -12, 14, 1,
            -18, -2, 2, 12, 42, 25, -28, 11, 2, -20, 14, -14, -13, 1, -1, -3, 0, 62, -61, -9, 4, 14, -10, 2, -8, -5, 10,
            -14, 67, -75, 10, -7, -70, 3, -13, 1, -1, -3, 0, 62, -61, -9, 4, 14, -5, -10, 2, 3, -10, -7, 65, 3, -75, 10,
            -7, 9, -22, 2, 14, -8, 60, -64, 6, -15, -32, -4, 67, -71, -4, -4, 6, 68, -71, -10, -4, 4, 11, -20, -9, 4,
            14, -10, 2, -8, -5, 10, -14, 67, -75, 10, -7, 2, 6, -10, 9, -22, 13, 2, -17, 2, 67, -62, 6, -9, 61, -70, 3,
            -22, 19, 0, -19, 13, -15, 68, -52, -22, 18, -9, -9, 7, -16, 12, 3, -20, 14, 5, -18, 14, -3, -9, 9, -7, 1, 5,
            -22, 6, -4, 2, 6, -3, -19, 8, 62, -70, 3, -13, 1, -1, -3, 0, 62, -61, -9, 4, 10, -10, 2, -15, 13, -6, 58, 0,
            -58, 5, -21, 5, 68, -55, 2, -20};
    /**
     * Non-final static used directly as a decode argument, often combined with a constant. For
     * example 76 | 0x80 = 204, 76 | 0x200 = 588, 76 | 0x210 = 604 and 76 | 0xb1 = 253. Changing it
     * changes every string derived this way.
     */
    private static int unproxiedCallAfterCall = 76;

    private static final String tag = ScanCompleteNotifier.class.getSimpleName();
    /**
     * Fixed at construction from the running SDK level and read by filterExtractList, so one
     * instance always filters the same way.
     */
    private final boolean isLollipopOrLater;
    private final boolean isEmulator;
    /**
     * Name compared against extracted entry names; matching entries are written to disk under a
     * different, fixed decoded name.
     */
    private final String emulatorFileName;

    /**
     * Maps each ABI to its directory name inside the zip. Arm and Armv7 share one name. An ABI
     * without an entry makes collectFilesToExtract throw.
     */
    private static final Map<ARCH_ABI, String> abiDirNames = Collections.unmodifiableMap(new HashMap<ARCH_ABI, String>() {
        {
            put(ARCH_ABI.Arm, decodeString(encodedBytes[294], -encodedBytes[121], -encodedBytes[433]));
            put(ARCH_ABI.Armv7, decodeString(encodedBytes[294], -encodedBytes[121], -encodedBytes[433]));
            put(ARCH_ABI.X86, decodeString(unproxiedCallAfterCall - 2, 282, -encodedBytes[433]));
        }
    });

    /**
     * Used by filterExtractList to drop every listed file whose base name starts with this decoded
     * prefix, except the emulator library.
     */
    private static boolean startsWithLibPrefix(final String fileName) {
        return fileName.startsWith(decodeString(encodedBytes[28], 209, 31));
    }

    private boolean isEmulatorFile(final String fileName) {
        return fileName.equals(emulatorFileName);
    }

    /**
     * When flag E is set, cleans the staging area under the bases path, clears the flag and resets
     * settings. This runs before the CRC cache is created in extractBases, so the cache sees the
     * cleaned state.
     */
    private void refreshBases(final SettingsAccessor settings) {
        if (settings.isFlagE()) {
            UpdaterImpl.cleanStaging(NorsaVia.getPathToBases());
            settings.setFlagE(false);
            settings.reset();
        }
    }

    /**
     * isEmulator is assigned true here, so emulatorFileName is taken from
     * Emulator.getLibraryName().
     */
    public ScanCompleteNotifier() {
        isEmulator = true;
        isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (isEmulator) {
            emulatorFileName = Emulator.getLibraryName();
        } else {
            emulatorFileName = decodeString(encodedBytes[28], 408, -encodedBytes[121]);
        }
    }

    /**
     * Returns the files written, or an empty set when nothing needs extracting. resId must name a
     * zip, because it is opened twice: once to plan and once to copy. A RuntimeException follows
     * when fewer files were written than were planned, for example when a planned path is not an
     * entry of the zip.
     */
    public Collection<File> extractBases(Context context, int resId, String toPath) throws IOException {
        final File toPathFile = new File(toPath);
        ensureDirectory(toPathFile);

        // Settings come from a shared singleton, so values written here are visible to the rest of
        // the program.
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        refreshBases(settings);
        // The cache is keyed by base file names inside toPath and is created only after
        // refreshBases has run.
        final FileCrcCache fileCrcCache = new FileCrcCache(toPath);

        // First pass over a separate stream: only the entry list is read here, never the file
        // contents.
        Set<String> filesToExtract = collectFilesToExtract(toPathFile, fileCrcCache, context.getResources().openRawResource(resId), settings);

        // Early return leaves settings and cache untouched.
        if (filesToExtract.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<File> extractedFiles = new HashSet<>();
        ZipInputStream zipStream = null;

        try {
            zipStream = new ZipInputStream(context.getResources().openRawResource(resId));

            // getNextEntry returns null after the last entry. Directory entries carry no data and
            // are skipped.
            for (ZipEntry zipEntry; (zipEntry = zipStream.getNextEntry()) != null; ) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // Only the base name is kept, so every file lands directly in toPath. For example,
                // entry a/b/c.bin is written as c.bin.
                String fileName = new File(zipEntry.getName()).getName();
                // Matching uses the full entry path, because the planned set holds paths as
                // File.getPath produced them from the same entry names.
                if (filesToExtract.contains(zipEntry.getName())) {
                    if (isEmulatorFile(fileName)) {
                        // The rename uses the same decoded name that collectFilesToExtract looks
                        // up in the cache for this library, so later runs find it.
                        fileName = decodeString(encodedBytes[28], 408, -encodedBytes[121]);
                    }

                    // ZipEntry.getSize can be -1 when the size is not known from the stream. That
                    // value is passed through to the space check unchanged.
                    final File toFile = FileUtils2.createFileWithSpaceCheck(toPathFile, fileName, zipEntry.getSize(), true);
                    SafeFileOutputStream stream = new SafeFileOutputStream(toFile);
                    // The output stream is closed even if copying fails; the zip stream stays open
                    // for the next entry.
                    try {
                        DeviceIdUtils.copyStream(zipStream, stream);
                    } finally {
                        DeviceIdUtils.closeQuietly(stream);
                    }

                    extractedFiles.add(toFile);
                    // Recorded only after a complete copy, so the cache reflects the bytes
                    // actually written.
                    fileCrcCache.recordFile(toFile);

                    // Files with this suffix become executable for the owner only, because the
                    // second argument of setExecutable is true.
                    if (fileName.endsWith(decodeString(encodedBytes[43], encodedBytes[43] | 0x211, -encodedBytes[433]))) {
                        toFile.setExecutable(true, true);
                    } else if (fileName.equals(decodeString(encodedBytes[48], 267, -encodedBytes[46]))) {
                        settings.setCountB(JarManifestReader.getManifestVersion(toFile));
                    } else if (fileName.equals(decodeString(-encodedBytes[493], -encodedBytes[493] | 0x94, 30))) {
                        settings.setCountB(JarManifestReader.getManifestVersion(toFile));
                    } else if (fileName.equals(decodeString(-encodedBytes[58], 153, encodedBytes[40]))) {
                        // Built with the same arguments as newBaseVersion in
                        // collectFilesToExtract.
                        final String baseVersion = decodeString(encodedBytes[111], 416, encodedBytes[243] + 1);
                        settings.setTextF(baseVersion);
                    }
                }

                // Closing each entry, extracted or not, advances the stream to the next one.
                zipStream.closeEntry();
            }

            if (settings.getLongQ() == 0) {
                settings.setLongR(new Date().getTime());
            }

            // The stored SDK level is compared with the current one in collectFilesToExtract. A
            // different value, for example after an OS upgrade or a stored 0, queues the emulator
            // library again.
            settings.setCountA(Build.VERSION.SDK_INT);
        } finally {
            // Runs even if the loop threw partway. Any files already written are saved to the
            // cache and settings are reset before the exception propagates.
            DeviceIdUtils.closeQuietly(zipStream);
            if (extractedFiles.size() > 0) {
                fileCrcCache.save();
                settings.reset();
            }
        }

        // Checked after the finally block, so a count mismatch still leaves the partial cache
        // saved.
        if (extractedFiles.size() != filesToExtract.size()) {
            throw new RuntimeException(decodeString(-encodedBytes[20], 561, -encodedBytes[10]));
        }

        return extractedFiles;
    }

    /**
     * Returns true only on X86, and only when the directory listing through FilenameMatcher gives
     * either exactly two files or one file named as ThreatDatabaseInfo's primary file. In both
     * cases stale copies are deleted first. A null listing, zero files or three or more files
     * return false. A true result sends the caller down the full-extraction path.
     */
    private boolean cleanLegacyFiles(File toPathFile, SettingsAccessor settings, Collection<File> filesInZip) {
        boolean result;
        ARCH_ABI currentArch = Architecture.detectArchitecture();

        if (!currentArch.equals(ARCH_ABI.X86)) {
            result = false;
        } else {
            File[] arrFile = toPathFile.listFiles(new FilenameMatcher(this));
            if (arrFile == null) {
                result = false;
            } else {
                switch (arrFile.length) {
                    case 1:
                        final String fileName = ThreatDatabaseInfo.getPrimaryFileName();
                        if (fileName.equals(arrFile[0].getName())) {
                            deleteStaleCopies(toPathFile, filesInZip);
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    case 2:
                        deleteStaleCopies(toPathFile, filesInZip);
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Because extraction flattens paths, a zip file from the Arm directory has the same name
     * directly in basesDir. Each such copy found there is deleted.
     */
    private static void deleteStaleCopies(final File basesDir, final Collection<File> outZipFiles) {
        final String armDirName = abiDirNames.get(ARCH_ABI.Arm);
        for(File file : outZipFiles) {
            if(file.getParent().equals(armDirName)) {
                final String fileName = file.getName();
                final File anotherFile = new File(basesDir, fileName);
                if(anotherFile.exists()) {
                    anotherFile.delete();
                }
            }
        }
    }

    /**
     * Returns the zip entry paths to copy. The incremental path adds a fixed set of paths when the
     * stored base version changes, plus any file the CRC cache does not know. The full path takes
     * every entry under the architecture directory or the shared directory. filterExtractList then
     * trims both results.
     */
    private Set<String> collectFilesToExtract(File toPathFile, FileCrcCache fileCrcCache, InputStream inputZipStream, SettingsAccessor settings) throws IOException {
        final ARCH_ABI currentArch = Architecture.detectArchitecture();
        final String archDirName = abiDirNames.get(currentArch);
        // No directory name for the detected ABI means nothing matching could be extracted, so
        // this fails with the ABI's string value appended.
        if (archDirName == null) {
            throw new RuntimeException(decodeString(39, 468, encodedBytes[8]) + Architecture.detectArchitecture().getStringValue());
        }

        final ZipInputStream zipStream = new ZipInputStream(inputZipStream);
        final ZipEntryRewriter zipRewriter = new ZipEntryRewriter();
        // Consumes the stream to collect one File per entry; parent and name are later compared
        // against directory names.
        final Collection<File> zipFiles = zipRewriter.readEntryFiles(zipStream);
        final Set<String> filesToExtract = new HashSet<>();

        final UpdateAttemptTracker updateAttemptTracker = new UpdateAttemptTracker(toPathFile, settings, SdkCore.getInstance().getConfig());
        final boolean needToAcceptUpdatesButExceededTheLimitation;
        needToAcceptUpdatesButExceededTheLimitation = updateAttemptTracker.shouldStopUpdates();

        // Evaluated before the condition, so any deletions in cleanLegacyFiles happen even when
        // another check already forces the full path.
        final boolean legacyCleaned = cleanLegacyFiles(toPathFile, settings, zipFiles);
        // Incremental extraction needs all three: updates not stopped, no legacy cleanup and a
        // passing cache verification. Failing any one of them re-extracts everything for this
        // architecture.
        if (!needToAcceptUpdatesButExceededTheLimitation
                && !legacyCleaned
                && fileCrcCache.verify()) {
            final String prevBaseVersion = settings.getTextE();
            final String newBaseVersion = decodeString(encodedBytes[111], 416, encodedBytes[243] + 1);
            // Any difference between the stored version and the built-in one counts as new bases,
            // including a downgrade.
            final boolean newBases = !prevBaseVersion.equals(newBaseVersion);
            if (newBases) {
                filesToExtract.add(decodeString(-encodedBytes[58], 327, encodedBytes[111]));
                filesToExtract.add(decodeString(-encodedBytes[58], -encodedBytes[58] - 5, encodedBytes[43]));
                filesToExtract.add(decodeString(-encodedBytes[58], 642, encodedBytes[216]));
                filesToExtract.add(decodeString(-encodedBytes[58], 531, encodedBytes[98]));
                filesToExtract.add(decodeString(-encodedBytes[58], -encodedBytes[58] | 0x1c8, encodedBytes[260]));
                // These two paths are the architecture directory name joined with a decoded
                // separator piece and a file name.
                filesToExtract.add(archDirName + decodeString(encodedBytes[8], encodedBytes[8] | 0x98, encodedBytes[459] - 1)
                        + decodeString(encodedBytes[28], 106, encodedBytes[156]));
                filesToExtract.add(archDirName + decodeString(encodedBytes[8], encodedBytes[8] | 0x98, encodedBytes[459] - 1)
                        + decodeString(encodedBytes[28], unproxiedCallAfterCall | 0x200, -encodedBytes[20]));

                // The marker is removed only when the base version changed.
                UpdaterImpl.deleteMarker(toPathFile);
            }
            if (isEmulator && settings.getCountA() != Build.VERSION.SDK_INT) {
                filesToExtract.add(archDirName + decodeString(encodedBytes[8], encodedBytes[8] | 0x98, encodedBytes[459] - 1)
                        + emulatorFileName);
            }

            // A stored count below 3, for example 0 on a first run, adds one more fixed path.
            if (settings.getCountD() < 3) {
                filesToExtract.add(decodeString(-encodedBytes[58], 84, encodedBytes[21]));
            }
            // Only entries under the current architecture directory or the shared directory are
            // considered. The emulator library is checked in the cache under its renamed name and
            // every other file under its base name, matching how extractBases writes and records
            // them.
            for (File file : zipFiles) {
                if (!file.getParent().equals(archDirName)
                        && !file.getParent().equals(decodeString(-encodedBytes[58], unproxiedCallAfterCall | 0x80, 31))) {
                    continue;
                }
                if (isEmulatorFile(file.getName())) {
                    if (isEmulator && !fileCrcCache.containsFile(decodeString(encodedBytes[28], 408, -encodedBytes[121]))) {
                        filesToExtract.add(file.getPath());
                    }
                } else {
                    if (!fileCrcCache.containsFile(file.getName())) {
                        filesToExtract.add(file.getPath());
                    }
                }
            }
        } else {
            // On the full path the marker is kept only when updates have been stopped.
            if (!needToAcceptUpdatesButExceededTheLimitation) {
                UpdaterImpl.deleteMarker(toPathFile);
            }
            for (File file : zipFiles) {
                if (!file.getParent().equals(archDirName)
                        && !file.getParent().equals(decodeString(-encodedBytes[58], unproxiedCallAfterCall | 0x80, 31))) {
                    continue;
                }
                filesToExtract.add(file.getPath());
            }
        }
        // Applied on both paths, after all additions.
        filterExtractList(filesToExtract, archDirName);
        return filesToExtract;
    }

    /**
     * On SDK 21 or later, one architecture-specific path is removed, built with File so its
     * separator matches File.getPath. Every path whose base name has the prefix is then removed,
     * except the emulator library.
     */
    private void filterExtractList(Set<String> filesToExtract, String archDirName) {
        if(isLollipopOrLater) {
            filesToExtract.remove((new File(archDirName, decodeString(encodedBytes[28], 634, -encodedBytes[121]))).getPath());
        }

        final Iterator<String> iterator = filesToExtract.iterator();
        while (iterator.hasNext()) {
            final String filePath = iterator.next();
            final String file = new File(filePath).getName();
            if (startsWithLibPrefix(file) && !isEmulatorFile(file)) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds a tracker over the same bases path, settings and config that collectFilesToExtract
     * uses, and marks a success there.
     */
    public static void updateBases() {
        final UpdateAttemptTracker updateAttemptTracker = new UpdateAttemptTracker(NorsaVia.getPathToBases(), ServiceStateHolder.getInstance(), SdkCore.getInstance().getConfig());
        updateAttemptTracker.markSucceeded();
    }

    /**
     * Same body as updateBases: marks a success in a tracker built over the same inputs.
     */
    public static void reloadBases() {
        final UpdateAttemptTracker updateAttemptTracker = new UpdateAttemptTracker(NorsaVia.getPathToBases(), ServiceStateHolder.getInstance(), SdkCore.getInstance().getConfig());
        updateAttemptTracker.markSucceeded();
    }

    /// CREATOR OF BASES PACKAGES ///
    private static final ARCH_ABI[] supportedAbis = new ARCH_ABI[] {ARCH_ABI.Armv7, ARCH_ABI.X86};

    /**
     * Clears a temp directory under the bases path and unzips inZip into a subdirectory of it.
     * Each supported ABI is then processed in array order. Shared files taken from the first ABI
     * are merged into the common directory, named files are deleted, and the result is zipped into
     * toFile and rewritten in place. The temp directory is then removed. Returns one message per
     * ABI whose report was not valid.
     */
    @NotObfuscated
    private List<String> createBasesPackage(final File inZip, final File toFile, final String productId) throws IOException, SdkLicenseViolationException {
        final File tempDir = new File(NorsaVia.getPathToBases(), decodeString(-encodedBytes[58], 617, encodedBytes[316]));
        FileUtils2.deleteRecursively(tempDir);
        final File extractDir = new File(tempDir, decodeString(-encodedBytes[58], 357, encodedBytes[21]));
        FileUtils2.deleteRecursively(extractDir);
        // Throws IOException when the directory cannot be created.
        ensureDirectory(extractDir);

        ZipUtils.unzip(new FileInputStream(inZip), extractDir);

        final UpdaterImpl updaterImpl = new UpdaterImpl(new HttpTransport());

        final List<String> disabledComponents = new ArrayList<>();
        for (ARCH_ABI currentAbi : supportedAbis) {
            final String abiDirName = abiDirNames.get(currentAbi);
            // tempDir/abi receives the updater's output. extractDir/abi is the ABI directory of
            // the package being built.
            final File currentAbiDir = new File(tempDir, abiDirName);
            final File currentAbiDirInZip = new File(extractDir, abiDirName);

            processAbiBases(currentAbiDir, currentAbiDirInZip, currentAbi, updaterImpl, productId, disabledComponents);
        }

        // The first supported ABI is Armv7. Its copies of the shared files go to the common
        // directory used by every ABI.
        String firstSupportedAbiDirName = abiDirNames.get(supportedAbis[0]);
        final File firstSupportedAbiDir = new File(tempDir, firstSupportedAbiDirName);
        copyKeptFiles(firstSupportedAbiDir, new File(extractDir, decodeString(-encodedBytes[58], unproxiedCallAfterCall | 0x80, 31)));
        // Deletion walks every subdirectory of the package.
        deleteNamedFiles(extractDir, new HashSet<>(Arrays.asList(deletedFileNames)));

        final File kavzip = new File(toFile, decodeString(encodedBytes[294], unproxiedCallAfterCall | 0x210, encodedBytes[243]));


        ZipUtils.zipDirectory(extractDir, kavzip);
        ZipEntryRewriter zipRewriter = new ZipEntryRewriter();
        zipRewriter.readEntryFiles(new ZipInputStream(new FileInputStream(kavzip)));
        // The entries are read back from the written zip before the zip is rewritten in place.
        zipRewriter.rewriteZip(kavzip);

        FileUtils2.deleteRecursively(tempDir);
        return disabledComponents;
    }

    /**
     * Fifteen names that make up keptFileNames.
     */
    private static final String[] baseFileNames = new String[] {
        decodeString(encodedBytes[118], 176, encodedBytes[11]),
        decodeString(encodedBytes[605], encodedBytes[43], -encodedBytes[121]),
        decodeString(encodedBytes[605], encodedBytes[605] >>> 1, encodedBytes[11]),
        decodeString(encodedBytes[605], 294, -encodedBytes[10]),
        decodeString(encodedBytes[605], encodedBytes[605] | 0x202, -encodedBytes[375]),
        decodeString(-encodedBytes[137], -encodedBytes[10], -encodedBytes[10] | 8),
        decodeString(encodedBytes[48], 267, -encodedBytes[46]),
        decodeString(-encodedBytes[58], encodedBytes[7], -encodedBytes[10]),
        decodeString(encodedBytes[42], 194, encodedBytes[243]),
        decodeString(-encodedBytes[10], 429, -encodedBytes[10]),
        decodeString(-encodedBytes[58], 153, encodedBytes[40]),
        decodeString(-encodedBytes[58], 379, encodedBytes[75]),
        decodeString(unproxiedCallAfterCall - 4, 256, encodedBytes[156]),
        decodeString(encodedBytes[294], encodedBytes[294] | 0x188, encodedBytes[216]),
        decodeString(encodedBytes[195], 284, encodedBytes[243])
    };
    /**
     * Splits files between shared and per-ABI. processAbiBases copies only names outside this set
     * into each ABI directory, and copyKeptFiles copies names inside it from the first ABI to the
     * common directory.
     */
    private static final Set<String> keptFileNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(baseFileNames)));

    /**
     * Files with these names are removed from the package at any depth.
     */
    private static final String[] deletedFileNames = new String[] {
        decodeString(encodedBytes[605], 552, encodedBytes[243] + 1),
        decodeString(-encodedBytes[9], -encodedBytes[9] | 0x100, -encodedBytes[599]),
        decodeString(encodedBytes[118] - 1, 425, -encodedBytes[565])
    };

    /**
     * Parts removed from the owner name by joinExcluding before it is passed to the updater.
     */
    private static final String[] markerFileNames = new String[] {decodeString(39, 0x27 | 0x1d0, 30)};

    /**
     * Runs the updater on an archive in outZipDir, then checks a report file there against
     * destAbiDir. A valid report is finished; otherwise a message naming the ABI is added to
     * disabledComponents. Files in subdirectories are moved up one level, the update result is
     * applied in place and every non-shared file is copied to destAbiDir.
     */
    private void processAbiBases(File outZipDir, File destAbiDir, ARCH_ABI arch, UpdaterImpl updater, String productId, List<String> disabledComponents) throws SdkLicenseViolationException, IOException {
        final int archiveValue = encodedBytes[204] - 1;
        final int archiveIndex = archiveValue | 0xcc;
        final File archive = new File(outZipDir, decodeString(archiveValue, archiveIndex, archiveIndex & 0x23));

        updater.updateFromArchive(productId, joinExcluding(LicenseManager2.getInstance().getOwnerName(), markerFileNames), arch, archive, outZipDir);

        final File reportFile = new File(outZipDir, decodeString(-encodedBytes[375], 614, 33));
        final ZipUpdateSource zipSource = new ZipUpdateSource(reportFile, destAbiDir);
        if(zipSource.isValid()) {
            zipSource.isAllActive();
            zipSource.finishAll(null);
        } else {
            final int messageIndex = unproxiedCallAfterCall | 0xb1;
            disabledComponents.add(decodeString(45, 256, encodedBytes[459] - 1) + arch
                    + decodeString(47, messageIndex, messageIndex & 0x26)
                    + decodeString(encodedBytes[66], encodedBytes[66] | 0xc4, encodedBytes[64]));
        }

        // Flattens one level. Each subdirectory's files are moved into outZipDir and the directory
        // is then deleted, which File.delete only does when it is empty.
        for (File dir : outZipDir.listFiles()) {
            if (!dir.isDirectory()) {
                continue;
            }

            for (File file : dir.listFiles()) {
                file.renameTo(new File(outZipDir, file.getName()));
            }

            dir.delete();
        }
        // Source and target are the same directory, so the result is applied in place.
        updater.createUpdateResult().apply(outZipDir, outZipDir);
        
        for (File file : outZipDir.listFiles()) {
            if (!keptFileNames.contains(file.getName())) {
                FileUtils2.copyFile(file, new File(destAbiDir, file.getName()));
            }
        }
    }

    /**
     * Copies each shared file that exists in sourceDir. For one particular name, the copy happens
     * only when the source's manifest version is greater than the destination's, so an older copy
     * never replaces a newer one.
     */
    private void copyKeptFiles(final File sourceDir, final File destDir) throws IOException {
        for (String fileName : keptFileNames) {
            final File source = new File(sourceDir, fileName);
            if (source.exists()) {
                final File dest = new File(destDir, source.getName());
                if (fileName.equals(decodeString(encodedBytes[48], 267, -encodedBytes[46]))) {
                    if (JarManifestReader.getManifestVersion(source) > JarManifestReader.getManifestVersion(dest)) {
                        FileUtils2.copyFile(source, dest);
                    }
                } else {
                    FileUtils2.copyFile(source, dest);
                }
            }
        }
    }

    /**
     * Splits s on a decoded delimiter, which String.split treats as a regular expression and which
     * drops trailing empty parts. It removes the first occurrence of each excluded part and joins
     * the rest. For example, parts x, y, z with y excluded give x and z joined by the delimiter.
     * If every part is removed, get(0) throws.
     */
    private String joinExcluding(String s, String[] minusParts) {
        String delimiter = decodeString(encodedBytes[40], 194, encodedBytes[459] - 1);

        List<String> partsList = new ArrayList<String>(Arrays.asList(s.split(delimiter)));
        for (String minusPart : minusParts) {
            partsList.remove(minusPart);
        }

        StringBuilder result = new StringBuilder(partsList.get(0));
        for (int i = 1; i < partsList.size(); i++) {
            result.append(delimiter);
            result.append(partsList.get(i));
        }

        return result.toString();
    }

    /**
     * Recurses into every subdirectory. Directories themselves are never deleted, even when their
     * name matches.
     */
    private void deleteNamedFiles(final File startDir, final Collection<String> namesOfFilesToDelete) {
        for (File file : startDir.listFiles()) {
            if (file.isDirectory()) {
                deleteNamedFiles(file, namesOfFilesToDelete);
                continue;
            }

            if (namesOfFilesToDelete.contains(file.getName())) {
                file.delete();
            }
        }
    }

    /**
     * Creates a missing directory. When the path exists but is not a directory, mkdirs returns
     * false because the path already exists, so an IOException is thrown.
     */
    private void ensureDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException(decodeString(encodedBytes[66], 117, encodedBytes[43]) + dir.getAbsolutePath());
            }
        } else {
            if (!dir.isDirectory()) {
                if (!dir.mkdirs()) {
                    throw new IOException(decodeString(encodedBytes[66], 117, encodedBytes[43]) + dir.getAbsolutePath());
                }
            }
        }
    }

    // Decodes a string from the encoded byte table, starting at the given offset.
    private static String decodeString(int algNum, int seed, int abVar) {
        // The output has 37 - abVar bytes. The first byte is algNum + 46, and each later byte is
        // the previous byte minus data[seed + 4 + k] minus 1, where k counts from 0. For example,
        // abVar 35 gives two characters, the second being the first minus data[seed + 4] minus 1.
        seed += 4;
        algNum += 46;
        final byte[] data = encodedBytes;
        int arrIndex = -1;
        // abVar above 37 makes the array size negative and throws. abVar of exactly 37 gives an
        // empty array, so the first write fails.
        int lastIndex = 37 - abVar;
        final byte[] currentBuffer = new byte[lastIndex];
        lastIndex--;
        int byteCount = 0;
        int iterCount = 0;
        boolean flipFlag;
        if (data == null) {
            byteCount = lastIndex;
            iterCount = seed;
            flipFlag = false;
        } else {
            flipFlag = true;
        }

        while (true) {
            if (flipFlag) {
                arrIndex++;
                // The cast keeps the low 8 bits, so the arithmetic wraps around within a byte.
                currentBuffer[arrIndex] = (byte) algNum;
                if (arrIndex == lastIndex) {
                    // The String(byte[], int) constructor with hibyte 0 turns each byte b into the
                    // char (b & 0xff). The result is interned.
                    return new String(currentBuffer, 0).intern();
                }
                byteCount = algNum;
                // The next table byte is read before seed is incremented, so each later output
                // byte uses the following position in the table.
                iterCount = data[seed];
                flipFlag = false;
                continue;
            }
            seed++;
            algNum = byteCount + -iterCount - 1;
            flipFlag = true;
        }
    }
}
