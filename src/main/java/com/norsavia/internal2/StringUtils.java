package com.norsavia.internal2;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils
{
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final byte[] scrambledTable = {93, -27, -54, -23, -1, 12, 23, -13, 52, -2, -53, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, -33, 31, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, 0, 24, 18, -47, -9, 50, -79, 72, 1, -14, 10, -52, -33, 66, -36, 27, 26, -59, -1, -3, -3, 27, -30, 57, -61, 54, -58, 52, -3, -3, -3, -3, -3, -3, -17, -4, 22, -58, 49, -51, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, 50, -52, -3, 44, -48, 43, -48, 50, -3, 0, -53, 24, 18, -47, -9, 50, -79, 72, 1, -14, -38, -33, 31, 24, 18, -47, -9, 50, -79, 72, 1, -14, -38, 0, 24, 18, -47, -9, 50, -79, 72, 1, -14, 10, -52, -33, 66, -36, 27, 26, -59, -1, -3, -3, 27, -30, 57, -61, 54, -58, 52, -3, -3, -3, -3, -3, -3, -17, -4, 22, -58, 49, -51, 24, 18, -47, -9, 50, -79, 72, 1, -14, -37, 43, -48, 50, 3, 1, -8, 50, -79, 55, 18, -47, 40, 1, -14, 22, -4, -3, -3, -3, -3, -5, -3, -6, -16, -4, -33, -3, -3, -29, -3, -3, -3, 79, -50, 48, 1, -25, 3, -36, 44, -47, -8, 50, -79, 55, 18, -47, 40, 1, -14, 22, -4, -3, -3, -3, -3, -5, -3, -6, -16, -4, -33, -3, -3, -29, -3, -3, -3, 79, -50, 48, 0, -3, -24, 22, -25, 3, -35, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, 51, -25, 3, -35, -8, 50, -79, 55, 18, -47, 40, 1, -14, 10, -50, 49, -51, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, 50, -24, -31, 44, 3, -4, -50, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, 51, -25, 3, -35, -8, 50, -79, 55, 18, -47, 40, 1, -14, 10, -50, 49, -51, -8, 50, -79, 55, 18, -47, 40, 1, -14, -38, 50, -24, 25};
    private static int decodeKey = 80;
    /**
     * Static fields initialise in textual order. scrambledTable and decodeKey must stay above
     * these patterns, or decodeString runs before they are set.
     */
    private static final Pattern primaryPattern = Pattern.compile(decodeString(scrambledTable[33], scrambledTable[18], -scrambledTable[9]).intern());
    private static final Pattern secondaryPattern = Pattern.compile(decodeString(decodeKey + 1, scrambledTable[18], scrambledTable[33]).intern());

    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Null and "" compare equal here, unlike the CharSequence overload.
     */
    public static boolean equalsNullable(String str1, String str2) {
        boolean empty1 = StringUtils.isEmpty(str1);
        boolean empty2 = StringUtils.isEmpty(str2);
        if(empty1 && empty2) return true;
        if(empty1 != empty2) return false;

        return str1.equals(str2);
    }

    /**
     * Empty or null values sort first. Otherwise the comparison ignores case.
     */
    public static int compareNullable(String str1, String str2)
    {
        boolean empty1 = StringUtils.isEmpty(str1);
        boolean empty2 = StringUtils.isEmpty(str2);
        if (empty1 && empty2) return 0;
        if (empty1) return -1;
        if (empty2) return 1;
        return str1.compareToIgnoreCase(str2);
    }

    /**
     * Neither argument may be null. Both are lowered with the default locale.
     */
    public static boolean containsIgnoreCase(String str, String searchStr){
        return str.toLowerCase(Locale.getDefault()).contains(searchStr.toLowerCase(Locale.getDefault()));
    }

    /**
     * Upper-case digits, two per byte, e.g. {0x0A, -1} gives "0AFF". Null gives "".
     */
    public static final String toHex(byte[] theByte) {
        if (theByte == null) {
            return "";
        }

        int length = theByte.length;
        StringBuilder sb = new StringBuilder(length * 2);

        for (int i = 0; i < length; i++) {
            int curByte = theByte[i] & 0xff;
            sb.append(hexDigits[curByte >>> 4]);
            sb.append(hexDigits[curByte & 0xf]);
        }
        return sb.toString();
    }

    public static final String toHexWithSeparator(byte[] theByte, char separator) {
        if (theByte == null) {
            return "";
        }

        int length = theByte.length;

        if (length == 0) {
            return "";
        }
        // Capacity is 3n - 1, e.g. 6 bytes give 17 characters such as "00:1A:2B:3C:4D:5E".
        StringBuilder sb = new StringBuilder(length * 2 + length - 1);

        for (int i = 0; i < length; i++) {
            int curByte = theByte[i] & 0xff;
            if(i != 0){
                sb.append(separator);
            };
            sb.append(hexDigits[curByte >>> 4]);
            sb.append(hexDigits[curByte & 0xf]);
        }
        return sb.toString();
    }
    /**
     * No padding and no line breaks, so a single byte encodes to 2 characters.
     */
    public static final String toBase64(byte[] theByte){
        if (theByte == null) {
            return "";
        }
        return Base64.encodeToString(theByte, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String readToString(InputStream is) throws IOException {
        return readToString(is, decodeString(decodeKey + 3, scrambledTable[33], scrambledTable[198]).intern());
    }

    private static String readToString(InputStream is, String charsetName) throws IOException{
        return new String(StreamUtils.readBytes(is), charsetName);
    }

    /**
     * Null equals only null, and "" is not equal to null. Content is compared with equals, so a
     * String never equals a StringBuilder with the same text.
     */
    public static boolean equalsNullable(CharSequence a, CharSequence b) {
        final boolean equals;
        if (a == null && b == null) {
            equals = true;
        } else if (a != null && b == null){
            equals = false;
        } else if (a == null && b != null){
            equals = false;
        } else {
            equals = a.equals(b);
        }

        return equals;
    }

    // Rebuilds an obfuscated string: each character is the previous one minus a table delta minus two.
    private static String decodeString(int start, int seed, int size)
    {
        // The first byte is 9 * seed + 85, e.g. seed 1 gives 94. The length is 163 - 2 * size.
        // Each later byte is the previous one minus table[170 - 2 * start + k] minus two.
        int current = 9 * seed;
        current += 85;
        int lastIndex = 163 - 2 * size;

        byte[] table = scrambledTable;
        int tableIndex = 170 - 2 * start;
        int outIndex = 0;
        byte[] out = new byte[lastIndex];
        --lastIndex;
        int previous = 0;
        int delta = 0;
        boolean emit;

        if (table == null) {
            previous = lastIndex;
            delta = tableIndex;
            emit = false;
        } else {
            emit = true;
        }

        while(true)
        {
            if(emit)
            {
                out[outIndex] = ((byte)current);
                if(outIndex == lastIndex)
                {
                    // The result is not interned here. Callers intern it themselves.
                    return new String(out, 0);
                }

                ++outIndex;
                previous = current;
                delta = table[tableIndex];
                emit = false;
                continue;
            }

            current = previous + -delta - 2;
            ++tableIndex;
            emit = true;
        }
    }
}
