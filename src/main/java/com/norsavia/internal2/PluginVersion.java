/*
 * Mutable three-part version. toString formats major, minor and build with the default locale,
 * using a format string that decodeString builds from its table.
 */
package com.norsavia.internal2;

import java.util.Locale;

public final class PluginVersion {
    public int major;
    public int minor;
    public int build;

    private static final byte[] encodedStrings = {6, -29, -128, -10, -59, 58, 13, -59, 58, 13, -59};
    private static int seed = 45;

    public PluginVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), decodeString(0,0,0).intern(), major, minor, build);
    }

    // Decodes a string from encodedStrings
    private static String decodeString(int indexKey, int lengthKey, int valueKey) {
        // With all keys zero, builds 8 bytes: the first is 37, and each next one is the previous
        // minus encodedStrings[index] plus 4. index runs from 4 to 10, the table's last entry.
        int length = 2 * lengthKey + 8;
        int value = 4 * valueKey + 37;
        int index = 4 - 3 * indexKey;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = -1;
        while (true) {
            pos++;
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0);
            }
            value = value - encodedStrings[index] + 4;
            index++;
        }
    }
}
