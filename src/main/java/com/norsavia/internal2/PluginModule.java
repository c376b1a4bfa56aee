/*
 * Describes one plugin module: name, version, directory (an asset path or an extracted directory),
 * manifest value, companion flag, and a mutable stale flag. isNewerThan orders versions by major,
 * then minor, then build. getDirectoryName builds the per-version directory name under which
 * PluginInstaller both creates and looks up extracted modules.
 */
package com.norsavia.internal2;

import java.io.File;

public final class PluginModule {

    private final String moduleName;
    private final PluginVersion version;
    private final File directory;
    private final String manifestValue;
    private final boolean companionPresent;

    private boolean stale;

    private static final byte[] encodedStrings = {87, -100, -83, 28, 36, -34, -35};
    private static int seed = 197;

    PluginModule(String moduleName, PluginVersion version, File directory, String manifestValue, boolean companionPresent) {
        this.moduleName = moduleName;
        this.version = version;
        this.directory = directory;
        this.manifestValue = manifestValue;
        this.companionPresent = companionPresent;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean hasCompanionFile() {
        return companionPresent;
    }

    public String getManifestValue() {
        return manifestValue;
    }

    /**
     * Follows name.major_minor_build plus a fixed suffix; a module m at version 1.2.3 gives
     * m.1_2_3 followed by the suffix.
     */
    public String getDirectoryName() {
        return moduleName + "." + version.major + "_" + version.minor + "_" + version.build + decodeString(0,0,0).intern();
    }

    public PluginVersion getVersion() {
        return version;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Strict ordering, so equal versions return false both ways. 2.0.0 is newer than 1.9.9, and
     * 1.2.3 is newer than 1.2.2 but not newer than 1.3.0.
     */
    public boolean isNewerThan(PluginModule other) {
        if (version.major > other.version.major)
            return true;
        else if (version.major == other.version.major) {
            if (version.minor > other.version.minor)
                return true;
            else if (version.minor == other.version.minor
                    && version.build > other.version.build)
                return true;
        }
        return false;
    }

    public boolean isStale() {
        return stale;
    }

    void setStale(boolean stale) {
        this.stale = stale;
    }

    // Decodes a string from encodedStrings
    private static String decodeString(int valueKey, int lengthKey, int indexKey) {
        // Builds 2*lengthKey+4 bytes from 46-3*valueKey, each next byte adding
        // encodedStrings[index]+30, with index starting at 2*indexKey+4. With all keys zero it
        // yields four bytes and reads indices 4 to 6.
        int value = 46 - 3 * valueKey;
        int length = 2 * lengthKey + 4;
        int index = 2 * indexKey + 4;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos++] = (byte) value;
            if (pos == length) {
                return new String(result, 0);
            }
            value = value + encodedStrings[index] + 30;
            index++;
        }
    }
}
