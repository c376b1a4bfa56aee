/*
 * Installs plugin modules packaged as zip assets into installDir and reconciles them with modules
 * already extracted there. collectModules scans the asset tree under dataDir and then installDir.
 * For each module name it keeps the extracted copy unless the asset is newer or no copy exists, in
 * which case extractModule unpacks it; extracted modules with no asset are deleted. Extraction
 * writes the marker file last, and scanInstalled deletes any directory without a valid marker, so
 * an interrupted extraction is redone on the next call.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.norsavia.shared.Architecture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class PluginInstaller {

    /**
     * Byte table that decodeString reads; the pattern, file names and error messages of this class
     * are built from it at run time.
     */
    private static final byte[] encodedStrings = {71, 75, -103, -43, -30, -11, 12, -4, -7, 63, -24, -43,
            9, -20, -2, -13, -8, 0, 4, 60, -56, 1, -21, -32, -15, 69, -79, 82, -81, -3, 9, -11, 76, -76, 7, -19, 54, 24,
            -52, -2, 12, -17, -1, 81, -69, -14, -1, -8, 17, -10, -7, 76, -79, -4, -5, 11, 67, -86, 10, 5, -15, 76, -81,
            -1, 7, 67, -69, -14, -3, -11, 87, -81, 7, 68, -86, 10, 1, 67, -85, 16, -14, 6, 67, -82, 2, -11, 12, -4, -7,
            76, -15, 11, -82, 2, -11, 12, -4, -7, 76, -80, 11, -14, 6, 41, 24, -62, 7, -19, 62, 0, -19, 3, 6, 2, -3, -9,
            -32, -15, 69, -79, 82, -72, -5, -7, 8, 66, -79, 10, -10, -7, 76, -69, -11, 9, -20, -2, 81, -72, -11, -5, 80,
            -76, 7, -19, 54, 24, 12, -37, -39, 1, 0, -10, 73, -86, 10, 5, -21, 82, -76, 7, -19, 80, -79, 10, -15, 3, 1,
            -1, -16, -3, 82, -74, 5, -20, 81, -4, -68, -4, 1, -3, 9, -15, -4, 9, 2, -16, -22, -15, 3, 1, -1, -16, -3,
            82, -72, -5, -5, 5, 67, -75, -12, 81, -80, -3, -7, 82, -72, -11, -8, 5, 8, 66, -75, -7, 76, 0, -67, -21, -2,
            0, 7, 5, -21, -1, 13, -27, -7, -4, 3, -2, -1, -5, -4, 13, -1, 66, -82, -4, 1, 10, -4, -16, -2, 2, -5, 80,
            -67, -19, 13, -7, -3, -13, 13, 0, -19, -3, 1, 11, 41, 24, -19, 3, 6, 2, -3, -9, 58, -75, 61, -44, -27, -7,
            -4, 3, -2, -1, -5, -4, 13, -1, 66, -82, 2, -11, 12, -4, -7, 76, -72, -11, -5, 3, 10, -21, 70, 10, -72, -11,
            1, 6, -3, -15, 80, -75, -7, -7, 8, 3, -3, 67, -72, -11, 1, 6, -3, -15, 80, -75, -12, 81, -80, -3, -7, 82,
            -85, -4, 3, -2, -1, -5, -4, 13, -1, 43, -78, 73, 2, -7, -78, 83, -53, -8, 50, -79, 55, 18, -47, -7, 45, 1,
            -14, -38, -32, 72, 3, -83, 82, -53, 44, 4, -54, -10, -25, 72, 3, -83, 82, -56, 53, -54, -10, -25, 72, 3,
            -83, 82, -56, 53, -54, -10, -25, 72, 3, -83, 82, -7, -68, 2, 3, 65, -71, 2, -39, 9, -14, -5, -2, 11, 0, -19,
            82, -82, 2, -11, 12, -4, -7, 76, -72, -11, -5, 3, 10, -21, 82, -81, -5, 80, -80, -3, -7, 82, -67, 63, -82,
            2, -11, 12, -4, -7, 50, 24};
    private static int seed = 49;

    private static final String className = PluginInstaller.class.getSimpleName();

    /**
     * parseModule matches this with find() against absolute paths and reads groups 1 to 4 as
     * module name and three integer version parts, so the pattern must define at least four
     * groups.
     */
    private static final Pattern moduleNamePattern = Pattern.compile(
            decodeString(encodedStrings[344], encodedStrings[266], encodedStrings[266] + 1));
    /**
     * Hash of the marker file's own name. writeMarker stores it and hasMarker compares against it,
     * so a marker file with any other content counts as absent.
     */
    private static final int markerHash =
            decodeString(encodedStrings[81], encodedStrings[389], encodedStrings[389] | 0x138).hashCode();

    /**
     * Maps each supported ABI to the name of the archive subdirectory holding its files.
     */
    private static final Map<Architecture.ARCH_ABI, String> abiDirNames;
    private static final String currentAbiDir;
    static {
        Map<Architecture.ARCH_ABI, String> tempMap = new HashMap<Architecture.ARCH_ABI, String>();
        tempMap.put(Architecture.ARCH_ABI.Arm, decodeString(encodedStrings[18], encodedStrings[9], 282));
        tempMap.put(Architecture.ARCH_ABI.Armv7, decodeString(encodedStrings[124], encodedStrings[9], 132));
        tempMap.put(Architecture.ARCH_ABI.X86, decodeString(encodedStrings[17], -encodedStrings[57], 284));
        abiDirNames = Collections.unmodifiableMap(tempMap);

        // A null here means the detected architecture is none of the three mapped ABIs. The
        // RuntimeException then fails class initialization (surfacing as
        // ExceptionInInitializerError), and the class cannot be used.
        currentAbiDir = abiDirNames.get(Architecture.detectArchitecture());

        if (currentAbiDir == null) {
            int key = seed & 0xef;
            throw new RuntimeException(decodeString(key, key | 0x12, 167) + Architecture.detectArchitecture().getStringValue());
        }
    }

    private final Context context;

    /**
     * File-system directory that receives one extracted subdirectory per module version.
     */
    private final String installDir;

    /**
     * Asset path whose tree scanDirectory walks to find module archives.
     */
    private final String dataDir;

    public PluginInstaller(Context context, String installDir, String dataDir) {
        this.context = context;
        this.installDir = installDir;
        this.dataDir = dataDir;
    }

    /**
     * Returns module name to PluginModule represented by module with biggest {@link PluginVersion}.
     */
    public Map<String, PluginModule> collectModules() throws IOException {
        // Despite the names, installedModules holds the modules found in the assets and
        // existingModules those already extracted. scanDirectory returns null for an empty asset
        // tree, which leaves result empty and deletes every extracted module.
        Map<String, PluginModule> installedModules = scanDirectory(new File(dataDir), null);
        Map<String, PluginModule> existingModules = scanInstalled();
        Map<String, PluginModule> result = new HashMap<String, PluginModule>();
        if (installedModules != null) {
            for (PluginModule installedModule : installedModules.values()) {
                PluginModule module = existingModules.get(installedModule.getModuleName());
                if (module == null) {
                    module = extractModule(installedModule);
                }
                else {
                    // Removing the match leaves in existingModules only the extracted modules that
                    // have no asset counterpart, which the final loop deletes.
                    existingModules.remove(installedModule.getModuleName());
                    // An equal or older asset keeps the extracted copy. For example, asset 1.2.0
                    // against extracted 1.1.9 deletes and re-extracts, while 1.2.0 against 1.2.0
                    // does nothing.
                    if (installedModule.isNewerThan(module)) {
                        deleteModule(module);
                        module = extractModule(installedModule);
                    }
                }
                // The value is always the extracted module, kept or new, never the asset-side one.
                result.put(installedModule.getModuleName(), module);
            }
        }
        for (PluginModule oldModule : existingModules.values()) {
            deleteModule(oldModule);
        }
        return result;
    }

    private PluginModule extractModule(PluginModule module) throws IOException {
        AssetManager assetManager;
        InputStream inputStream = null;
        Collection<String> allAbiDirs = abiDirNames.values();

        assetManager = context.getAssets();
        // The directory is named from the asset module's version, so each version gets its own
        // subdirectory under installDir.
        File outputDir = new File(installDir,
                module.getDirectoryName());
        try {
            // getDirectory holds the asset path recorded by scanDirectory, so the archive is read
            // straight from the assets.
            inputStream = new ZipInputStream(assetManager.open(module.getDirectory().getPath()));
            ZipEntry zipEntry;
            while ((zipEntry = ((ZipInputStream)inputStream).getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    // Only the entry's file name and its parent's name are used. For an entry
                    // x/y/f, f is written to outputDir/f when y equals currentAbiDir or is no ABI
                    // name at all. Top-level entries have parent "" and so are kept unless "" is
                    // an ABI name.
                    File entryFile = new File(zipEntry.getName());
                    File parentFile = entryFile.getParentFile();
                    String parentFileName = parentFile != null ? parentFile.getName() : "";
                    // entries of other ABIs are skipped
                    if (currentAbiDir.equals(parentFileName) || !allAbiDirs.contains(parentFileName)) {
                        // ZipEntry.getSize returns -1 when the size is not known before the data,
                        // so the space check may receive -1.
                        File outputFile = FileUtils2.createFileWithSpaceCheck(outputDir, entryFile.getName(), zipEntry.getSize(), true);
                        SafeFileOutputStream outputStream = new SafeFileOutputStream(outputFile);

                        try {
                            DeviceIdUtils.copyStream(inputStream, outputStream);
                        } finally {
                            DeviceIdUtils.closeQuietly(outputStream);
                        }

                        // Files whose names end in one fixed suffix are made executable, for the
                        // owner only.
                        if (entryFile.getName().endsWith(decodeString(encodedStrings[17], encodedStrings[6], encodedStrings[84]))) {
                            outputFile.setExecutable(true, true);
                        }
                        ((ZipInputStream)inputStream).closeEntry();
                    }
                } else {
                    // Only top-level directory entries are accepted. A nested one aborts with
                    // RuntimeException before the marker is written.
                    File fileName = new File(zipEntry.getName());
                    if (fileName.getParentFile() != null)
                        throw new RuntimeException(decodeString(encodedStrings[268], seed + 2, 122));
                }
            }
        } finally {
            DeviceIdUtils.closeQuietly(inputStream);
        }
        // The marker comes after every file and the companion, so its presence means the
        // extraction finished.
        copyCompanionFile(module, outputDir);
        writeMarker(outputDir);
        // The manifest value is read from the extracted file named module name plus a fixed
        // suffix, opened as a jar. If that file or its attribute is missing, readManifestValue
        // throws.
        return new PluginModule(module.getModuleName(), module.getVersion(), outputDir,
                readManifestValue(new File(outputDir, module.getModuleName()
                        + decodeString(encodedStrings[21], encodedStrings[6], encodedStrings[6] | 0x113))),
                module.hasCompanionFile());
    }

    /**
     * The companion asset sits beside the module archive, in its parent asset directory, and is
     * copied into outputDir under the same name. available() is only an estimate under the
     * InputStream contract, so it serves as the size for the space check.
     */
    private void copyCompanionFile(PluginModule module, File outputDir) throws IOException {
        if (module.hasCompanionFile()) {
            AssetManager assetManager;
            String name = module.getModuleName() + decodeString(encodedStrings[124], encodedStrings[6], 216);
            assetManager = context.getAssets();
            File inputFilePath = new File(module.getDirectory().getParentFile(), name);
            InputStream inputStream = null;
            SafeFileOutputStream outputStream = null;
            try {
                inputStream = assetManager.open(inputFilePath.getPath());
                File outputFile = FileUtils2.createFileWithSpaceCheck(outputDir, name, inputStream.available(), true);
                outputStream = new SafeFileOutputStream(outputFile);
                DeviceIdUtils.copyStream(inputStream, outputStream);
            } finally {
                DeviceIdUtils.closeQuietly(inputStream);
                DeviceIdUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * DataOutputStream writes the hash as 4 big-endian bytes, which hasMarker reads back with
     * readInt.
     */
    private void writeMarker(File outputDir) throws IOException {
        File file = FileUtils2.createFileWithSpaceCheck(outputDir,
                decodeString(encodedStrings[81], encodedStrings[389], encodedStrings[389] | 0x138), 4L, true);
        DataOutputStream out = new DataOutputStream(new SafeFileOutputStream(file));
        try {
            out.writeInt(markerHash);
        } finally {
            DeviceIdUtils.closeQuietly(out);
        }
    }

    /**
     * Returns false when the file is absent, shorter than 4 bytes (EOFException is an IOException)
     * or holds another value.
     */
    private boolean hasMarker(File outputDir) {
        File file = new File(outputDir,
                decodeString(encodedStrings[81], encodedStrings[389], encodedStrings[389] | 0x138));
        if (!file.exists()) {
            return false;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            return in.readInt() == markerHash;
        } catch (IOException e) {
            return false;
        } finally {
            DeviceIdUtils.closeQuietly(in);
        }
    }

    /**
     * Walks the asset tree recursively. A path whose listing is empty or fails counts as a leaf
     * and is parsed as a module, with its siblings' names used to detect the companion. All levels
     * share one result map, and two modules of the same name anywhere in the tree throw, even with
     * different versions. Returns null for a leaf or an empty directory.
     */
    private Map<String, PluginModule> scanDirectory(File dir, Map<String, PluginModule> result) {
        List<String> files = null;
        try {
            files = ApkEntryLister.listEntries(context, dir.getPath());
        } catch (IOException ignored) {
            // treated as a directory without entries
        }
        if (files == null || files.size() == 0)
            return null;

        if (result == null)
            result = new HashMap<String, PluginModule>();

        for (String fileName : files) {
            File file = new File(dir, fileName);
            // A non-null return means file is a directory whose modules are already in the shared
            // map, so only leaves reach parseModule.
            Map<String, PluginModule> modules = scanDirectory(file, result);
            if (modules == null) {
                PluginModule module = parseModule(file, true, files);
                if (module != null) {
                    String moduleName = module.getModuleName();
                    if (result.containsKey(moduleName)) {
                        throw new RuntimeException(decodeString(encodedStrings[389], 31, 354) + moduleName);
                    }

                    result.put(module.getModuleName(), module);
                }
            }
        }
        return result;
    }

    /**
     * Paths that match no module are left untouched. For matching ones, directories without a
     * valid marker are deleted, and of several versions of one name only the newest survives.
     */
    private Map<String, PluginModule> scanInstalled() {
        File dir = new File(installDir);
        Map<String, PluginModule> result = new HashMap<String, PluginModule>(1);
        for (String fileName : dir.list()) {
            File file = new File(dir, fileName);
            PluginModule module = parseModule(file, false, null);
            if (module != null) {
                if (!hasMarker(new File(installDir, module.getDirectoryName()))) {
                    deleteModule(module);
                }
                else {
                    PluginModule currentModule = result.get(module.getModuleName());
                    if (currentModule == null) {
                        result.put(module.getModuleName(), module);
                    }
                    else {
                        // isNewerThan is strict, so unless the kept module is strictly newer, the
                        // one listed later replaces it. For example, with 1.0.2 kept and 1.1.0
                        // listed, 1.0.2 is deleted and 1.1.0 kept.
                        if (currentModule.isNewerThan(module)) {
                            deleteModule(module);
                        }
                        else {
                            deleteModule(currentModule);
                            result.put(module.getModuleName(), module);
                        }
                    }
                }
            }
        }
        return result;
    }

    private void deleteModule(PluginModule module) {
        FileUtils2.deleteRecursively(module.getDirectory());
    }

    /**
     * Returns null when the path does not match. For assets, companion presence comes from the
     * sibling list and manifestValue stays null. For installed directories, both are read from
     * disk, the manifest only when the marker is present, and then a missing jar throws.
     */
    private PluginModule parseModule(File file, boolean flagApk, List<String> containedFileList) {
        String moduleName;
        File companionLibrary;
        boolean hasCompanionFile;
        String manifestValue = null;
        Matcher matcher;
        // find() lets the pattern match anywhere in the absolute path, parent directories
        // included.
        matcher = moduleNamePattern.matcher(file.getAbsolutePath());
        if (matcher.find()) {
            String companionName = matcher.group(1) + decodeString(encodedStrings[124], encodedStrings[6], 216);
            companionLibrary = new File(file, companionName);
            if (flagApk)
                hasCompanionFile = containedFileList.contains(companionName);
            else {
                hasCompanionFile = companionLibrary.exists();
                File jarFile = new File(file, matcher.group(1)
                        + decodeString(encodedStrings[21], encodedStrings[6], encodedStrings[6] | 0x113));
                // Without a marker the directory is incomplete, so its jar is not read;
                // scanInstalled then deletes the directory.
                if (hasMarker(file))
                    manifestValue = readManifestValue(jarFile);
            }
            moduleName = matcher.group(1);
            try {
                return new PluginModule(moduleName,
                        new PluginVersion(Integer.parseInt(matcher.group(2)),
                                Integer.parseInt(matcher.group(3)),
                                Integer.parseInt(matcher.group(4))), file, manifestValue, hasCompanionFile);
            }
            catch (NumberFormatException e) {
                // A version part that does not parse as an int, such as one beyond
                // Integer.MAX_VALUE, becomes a RuntimeException naming the path.
                throw new RuntimeException(decodeString(-encodedStrings[351], -encodedStrings[148], encodedStrings[17]) + file, e);
            }

        }
        return null;
    }

    /**
     * Opens the file as a jar without signature verification and returns one fixed main-manifest
     * attribute. A missing manifest, an empty or absent attribute, or an IOException while opening
     * each throw a RuntimeException naming the file.
     */
    private String readManifestValue(File jarFile) {
        JarFile jar = null;
        try {
            jar = new JarFile(jarFile, false, ZipFile.OPEN_READ);
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                throw new RuntimeException(decodeString(-encodedStrings[225], encodedStrings[333], 206) + jarFile);
            }

            Attributes mainAttributes = manifest.getMainAttributes();
            String pluginLibName = mainAttributes.getValue(decodeString(encodedStrings[12], seed - 3, 388));
            if (TextUtils.isEmpty(pluginLibName)) {
                throw new RuntimeException(decodeString(28, 28 + 5, 276) + jarFile
                        + decodeString(28, encodedStrings[6], 246) + decodeString(encodedStrings[12], seed - 3, 388)
                        + decodeString(encodedStrings[124], encodedStrings[17], encodedStrings[17] | 0xb1));
            }
            return pluginLibName;
        }
        catch (IOException e) {
            int key = seed & 0xef;
            throw new RuntimeException(decodeString(encodedStrings[224], key, key | 0x150) + jarFile, e);
        } finally {
            DeviceIdUtils.closeQuietly(jar);
        }
    }

    // Decodes a string from encodedStrings
    private static String decodeString(int lengthKey, int valueKey, int indexKey) {
        // Builds lengthKey+3 bytes. The first is valueKey+34; each next one is the previous minus
        // encodedStrings[index] minus 2, with index starting at 392-indexKey and rising by one per
        // byte. The cast to byte wraps modulo 256, and the keys must keep index inside the table
        // or ArrayIndexOutOfBoundsException follows. The String constructor with high byte 0 maps
        // each byte to one char from 0 to 255, and intern makes equal results share one instance.
        int index = 392 - indexKey;
        int length = lengthKey + 3;
        int value = valueKey + 34;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0).intern();
            }
            pos++;
            value = value - encodedStrings[index] - 2;
            index++;
        }
    }
}
