package com.norsavia.internal2;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Provider URIs and column names, built once when the class loads.
 */
public final class CallFilterContract {
    public static final Uri blockedNumbersUri;
    public static final Uri callFilterUri;
    public static final String[] columns;
    private static final String TAG;
    private static final byte[] stringTable = {34, -127, 35, 11, -13, -1, 4, 1, -2, 19, -8, 5, 2, -17, 3, -19, 15, -13, 11, -21, -5, 9, 11, -1, 19, -19, -1, 2, -12, 1, -6, 15, -9, -6, 58, 11, 0, -68, 6, -6, 13, 4, -3, 12, -10, 13, 4, -3, 5, -10, 5, 13, -11, 4, -13, 26, -17, 15, -19, 12, 9, -17, -2, 13, -14, 14, -9, -6, -2, 3, -5, 5, 12, -12, 3, 14, -13, -4, 13, 6, -2, 6, -4, -2, -9, -6, 15, -13, -3, 0, -14, 13, -14, 0, -12, 1, -6, 15, -9, -6, 58, 11, 0, -68, 6, -6, 68};
    private static int key = 98;

    static {
        TAG = CallFilterContract.class.getSimpleName();
        callFilterUri = Uri.parse(decodeString(stringTable[21], (-stringTable[13]), ((-stringTable[13])|8)));
        // Both calls pass the same arguments, so the two URIs are equal.
        blockedNumbersUri = Uri.parse(decodeString(stringTable[21], (-stringTable[13]), ((-stringTable[13])|8)));
        columns = new String[]{decodeString(stringTable[11], stringTable[36], (stringTable[36]|40)), decodeString(stringTable[14], stringTable[9], 85), decodeString(stringTable[12], stringTable[6], stringTable[36]), decodeString(stringTable[36], (stringTable[36]|16), stringTable[3]), decodeString(stringTable[36], stringTable[12], 37), decodeString(stringTable[12], stringTable[7], (stringTable[9] + 1)), decodeString(stringTable[36], stringTable[36], (-stringTable[13])), decodeString(stringTable[36], (stringTable[36]|18), stringTable[65]), decodeString(stringTable[14], stringTable[7], stringTable[11]), decodeString(stringTable[6], stringTable[6], 65), decodeString(stringTable[65], stringTable[12], 48), decodeString((-stringTable[44]), stringTable[7], 72)};
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int size, int offset, int charOffset) {
        // Table reads start at charOffset + 3, and the result has size + 4 bytes.
        charOffset += 3;
        int index = -1;
        int value = 116 - offset;
        size += 4;
        byte[] d = stringTable;
        byte[] out = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (d == null) {
            previous = size;
            delta = charOffset;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                index++;
                out[index] = (byte) value;
                if (index == size) {
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = d[charOffset];
                write = false;
                continue;
            }
            charOffset++;
            // Each next byte is the previous byte minus the current table entry.
            value = previous + -delta;
            write = true;
        }
    }

    public static int deleteById(ContentResolver resolver, long groupId) {
        int count = 0;
        try {
            // The group id is appended directly to the base string to form the target URI.
            count = resolver.delete(Uri.parse(decodeString((-stringTable[44]), (-stringTable[13]), (-stringTable[13]) | 0x4a) + groupId), null, null);
        } catch (Exception e) {
            // Any failure is printed and 0 is returned, so a failed delete looks the same as one
            // that matched no rows.
            e.printStackTrace();
        }
        return count;
    }
}
