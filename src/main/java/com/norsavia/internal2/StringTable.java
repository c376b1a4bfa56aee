/*
 * Builds a fixed table of ten strings once, in the static initializer. Each entry comes from
 * decode, called with key arguments derived from ENCODED and seed, and every result is interned.
 * Callers only ever receive copies, so the shared array cannot be changed from outside.
 */
package com.norsavia.internal2;

import java.util.Arrays;

public final class StringTable {

    private static final String[] names;
    private static final byte[] ENCODED = {3, 120, 103, 73, 3, -10, -6, 10, 0, -13, -3, 1, -16, 3, -6, -10, -11,
            -10, 22, -17, -8, 14, -20, 8, -4, -7, 6, -3, 1, -16, -33, 34, -11, -10, 3, 3, -13, -11, -10, -33, 26, -3, 1,
            -16};
    private static int seed = 3;

    static {
        // ENCODED and seed are declared above this block, so they already hold their values when
        // it runs. If the block were moved above them, it would see null and 0.
        String[] table = new String[10];
        table[0] = decode(-ENCODED[24], -ENCODED[24] + 1, seed | 0x18);
        table[1] = decode(seed + 2, seed + 2 + 4, ENCODED[18] - 1);
        table[2] = decode(ENCODED[8], ENCODED[8] + 5, ENCODED[7]);
        table[3] = decode(ENCODED[8], ENCODED[8] | 9, ENCODED[8]);
        table[4] = decode(-ENCODED[24], -ENCODED[24] - 2, seed);
        table[5] = decode(-ENCODED[24], ENCODED[8], ENCODED[8] | 0x1e);
        table[6] = decode(-ENCODED[24], -ENCODED[24] + 1, -ENCODED[30]);
        table[7] = decode(-ENCODED[24], -ENCODED[24] + 1, 24);
        table[8] = decode(ENCODED[11], ENCODED[7], seed | 0x10);
        table[9] = decode(-ENCODED[24], ENCODED[11], -ENCODED[9]);
        names = table;
    }

    /**
     * This method returns a copy of an array from package private string table.
     * @return Copy of an array from package private string table
     */
    public static String[] getNames() {
        // A shallow copy is enough, because the elements are immutable strings.
        return Arrays.copyOf(names, names.length);
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        // Output length is 8-lengthKey. Reading starts at index 37-indexKey, and each step adds
        // the entry plus 5.
        int index = 36 - indexKey;
        int length = 8 - lengthKey;
        int value = 2 * valueKey + 65;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(result, 0).intern();
            }
            pos++;
            value = value + ENCODED[++index] + 5;
        }
    }

}
