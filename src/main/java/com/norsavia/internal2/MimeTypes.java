/*
 * Maps a lowercase file extension to a MIME type through a `HashMap` filled once in the static
 * initializer from eight decoded key/value pairs. `getMimeType` takes the text after a path's last
 * dot and returns the mapped type or null. `FileRequestHandler` treats null as a bad request. Some
 * puts use identical value arguments, so several extensions map to the same type.
 */
package com.norsavia.internal2;

import java.util.HashMap;
import java.util.Locale;

public final class MimeTypes {

    /**
     * Written only by the static initializer.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    private static final byte[] encodedTable = new byte[]{45, 58, 112, 89, -13, 21, -2, -67, 54, 18, 2, 6, -10, 8, 0, -52, 58, 4, -1, 4, -1, 18, 2, -13, 21, -2, -67, 61, -7, 23, -19, 20, -14, 17, -7, 9, 6, 8, -7, 0, -5, 8, -9, 4, 11, 6, -10, 8, 0, -52, 67, 0, -5, -13, 21, -2, -67, 59, 14, -5, 1, 14, -5, 6, -10, 8, 0, -52, 61, 8, -9, 4, 14, -5, 1};
    /**
     * Read by the static initializer as a decode argument. It must stay declared above the static
     * block so it holds 14 there instead of 0.
     */
    private static int spareValue = 14;

    static {
        // Each put decodes a key and a value with different start, length and table offsets, so
        // editing `encodedTable` can change both keys and types.
        MIME_TYPES.put(decodeString(-(int) (encodedTable)[28], -(int) (encodedTable)[4], spareValue << 1),
                decodeString((int) encodedTable[33], (int) encodedTable[14], (int) encodedTable[14] | 49));
        MIME_TYPES.put(decodeString((int) encodedTable[14], (int) encodedTable[14] | 12, 51),
                decodeString((int) encodedTable[33], -(int) encodedTable[28], (int) encodedTable[50] + 1));
        MIME_TYPES.put(decodeString(-(int) encodedTable[40], spareValue - 2, (int) encodedTable[44]),
                decodeString((int) encodedTable[33], (int) encodedTable[11], -(int) encodedTable[30]));
        MIME_TYPES.put(decodeString(-(int) encodedTable[40], (int) encodedTable[44], (int) encodedTable[14]),
                decodeString((int) encodedTable[33], (int) encodedTable[11], -(int) encodedTable[30]));
        MIME_TYPES.put(decodeString(-(int) encodedTable[4], -(int) (encodedTable[4]) - 1, 33),
                decodeString((int) encodedTable[11], (int) encodedTable[11], 27));
        MIME_TYPES.put(decodeString(-(int) encodedTable[28], -(int) encodedTable[28] + 5, 35),
                decodeString((int) encodedTable[11], -(int) encodedTable[40], (int) encodedTable[35]));
        MIME_TYPES.put(decodeString(-(int) encodedTable[28], (int) encodedTable[44], (int) encodedTable[44] | 20),
                decodeString((int) encodedTable[11], -(int) encodedTable[40], (int) encodedTable[35]));
        MIME_TYPES.put(decodeString((int) encodedTable[17], (int) encodedTable[17] | 8, (int) encodedTable[8] - 1),
                decodeString((int) encodedTable[11], (int) encodedTable[11], (int) encodedTable[27]));
    }

    public static final String getMimeType(String path) {
        // Searches the whole path, so a dot in a directory name counts: "/a.b/c" yields "b/c",
        // which is not a key, so the result is null.
        int extIndex = path.lastIndexOf('.');
        if (extIndex == -1) {
            return null;
        }
        // "page.HTML" becomes "html". A trailing dot gives the empty extension.
        String ext = path.substring(extIndex + 1).toLowerCase(Locale.getDefault());
        String mime = MIME_TYPES.get(ext);
        return mime;
    }

    // Rebuilds an obfuscated string by walking the table as a chain of differences
    private static String decodeString(int firstIndex, int secondIndex, int thirdIndex) {
        final byte[] table = encodedTable;
        // The first byte is `firstIndex` + 99, the length is 15 − `secondIndex`, and the table is
        // read from 72 − `thirdIndex`. Each later byte adds an entry minus 2. For example,
        // `secondIndex` 12 gives 3 bytes, reading `table[72−t]` and `table[73−t]`, where `t` is
        // the incoming `thirdIndex`.
        firstIndex += 99;
        final byte[] array = new byte[15 - secondIndex];
        final int lastIndex = array.length - 1;
        int tableIndex = 72 - thirdIndex;
        int tempIndex = 0;
        while (true) {
            array[tempIndex] = (byte) firstIndex;
            if (tempIndex == lastIndex) {
                return new String(array, 0).intern();
            }
            tempIndex++;
            firstIndex = firstIndex + table[tableIndex] - 2;
            tableIndex++;
        }
    }

}
