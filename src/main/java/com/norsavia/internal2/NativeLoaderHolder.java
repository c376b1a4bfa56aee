/*
 * Holds one process-wide LibraryLoader chosen by initLoader. A null or empty path selects
 * DefaultLibraryLoader, and any other path selects a NativeLibraryLoader built from that path.
 * Call initLoader before getLoader, because getLoader otherwise throws a RuntimeException whose
 * message decodeString builds from the encodedNames table. A later initLoader call replaces the
 * stored loader.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

public abstract class NativeLoaderHolder {

    private static LibraryLoader loader;

    public static LibraryLoader getLoader() {
        if (loader != null) {
            return loader;
        }
        final byte b = encodedNames[46];
        throw new RuntimeException(decodeString(b, b, b).intern());
    }

    public static void initLoader(String path) {
        if (TextUtils.isEmpty(path)) {
            NativeLoaderHolder.loader = new DefaultLibraryLoader();
        } else {
            NativeLoaderHolder.loader = new NativeLibraryLoader(path);
        }
    }

    // Decodes a string from the byte table.
    private static String decodeString(int valueKey, int offsetKey, int lengthKey) {
        final byte[] data = encodedNames;
        // The keys fix the first character, the start index and the length. Each later character
        // adds the next table byte minus one.
        int value = 3 * valueKey + 78;
        int index = 3 * offsetKey + 4;
        final int length = 44 - 3 * lengthKey;
        final byte[] chars = new byte[length];

        int pos = 0;
        while (true) {
            chars[pos++] = (byte) value;
            if (pos == length) {
                return new String(chars, 0);
            }
            value = value + data[index] - 1;
            index++;
        }
    }

    private static int seed = 149;

    private static final byte[] encodedNames = new byte[] { (byte) 118,
            (byte) 7, (byte) -8, (byte) -62, (byte) 20, (byte) 20, (byte) -10, (byte) 14, (byte) -16, (byte) -24,
            (byte) 30, (byte) -6, (byte) 17, (byte) -16, (byte) 18, (byte) -8, (byte) -3, (byte) 15, (byte) -37,
            (byte) 21, (byte) 14, (byte) -12, (byte) 7, (byte) -1, (byte) 14, (byte) -43, (byte) 28, (byte) 3,
            (byte) 18, (byte) -4, (byte) 4, (byte) 8, (byte) -88, (byte) 88, (byte) -21, (byte) 19, (byte) -82, (byte) 79,
            (byte) 2, (byte) 6, (byte) -83, (byte) 68, (byte) -1, (byte) 12, (byte) 1, (byte) -6, (byte) 0 };

}
