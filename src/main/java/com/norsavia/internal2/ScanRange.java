package com.norsavia.internal2;

import org.json.JSONObject;

/**
 * Holds a nested range block of ScanSettings. Each field comes from a key name built by
 * decodeString.
 */
class ScanRange {
    public String defaultValue;
    public String lowerBound;
    public String label;
    final ScanSettings owner;
    public String upperBound;
    private static final byte[] bytecode = {37, 113, -47, -75, 17, 13, -5, -42, 44, -11, 1, 37, -9, -11, -34, 44, -11, 1,
            35, -12, -2, 11, -3, 17, -25, 19, -11, 6, -1, -43, 44, -11, 1, 19, 12, -8};
    private static int keySeed = 133;

    public ScanRange(ScanSettings x, JSONObject object) {
        this.owner = x;
        this.lowerBound = x.settings.owner.parser.getString(object, decodeString(-bytecode[22], bytecode[10], bytecode[10] - 1).intern());
        // The minus binds tighter than |, so the last argument is (2 - bytecode[20]) | 25, not 2 -
        // (bytecode[20] | 25).
        this.upperBound = x.settings.owner.parser.getString(object, decodeString(-bytecode[20], 2 - bytecode[20], 2 - bytecode[20] | 25).intern());
        this.defaultValue = x.settings.owner.parser.getString(object, decodeString(-bytecode[20], 2 - bytecode[20], 2 - bytecode[20] | 18).intern());
        this.label = x.settings.owner.parser.getString(object, decodeString(bytecode[10] - 1, bytecode[10] - 1, bytecode[10] - 1 | 15).intern());
    }

    // Decodes a string from the encoded table; each byte is the previous one plus a table delta.
    private static String decodeString(int lengthSeed, int valueSeed, int indexSeed) {
        byte[] bytes = bytecode;
        int index = 32 - indexSeed;
        int length = 16 - 4 * lengthSeed;
        int position = 0;
        int value = 2 * valueSeed;
        value += 76;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean write;
        if (bytes == null) {
            previous = value;
            delta = index;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                result[position++] = (byte) value;
                // The index advances before the next delta is read, so the first delta used comes
                // from position start + 1.
                index++;
                if (position == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = bytes[index];
                write = false;
                continue;
            }
            value = previous + delta;
            write = true;
        }
    }
}
