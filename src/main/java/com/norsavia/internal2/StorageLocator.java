/*
 * Builds a list of up to requestedStorageCount storage directory paths from three sources, tried
 * in order. The first is the primary external storage directory, used when its state equals a
 * decoded string. The second is lines of a file at a decoded path, and the third is tokens of an
 * environment variable named by a decoded string. Candidates from the file and the variable are
 * kept only if they are non-blank, not yet listed, and hasContents finds a non-empty directory.
 * The method returns as soon as the list reaches the requested size, so earlier sources win, and
 * every literal it compares or opens comes from decodeString.
 */
package com.norsavia.internal2;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.StringTokenizer;

public final class StorageLocator {

    public static ArrayList<String> findStorageDirectories(int requestedStorageCount) {
        ArrayList<String> result = new ArrayList<String>();

        // A count of zero returns an empty list before any lookup; a negative count never equals
        // the list size, so every source is scanned to its end.
        if (requestedStorageCount == 0) return result;

        String sdFolder = Environment.getExternalStorageState();
        if (decodeString(encodedStrings[44], decodeKey & 0x16a, decodeKey & 3).equals(sdFolder)) {
            // The primary directory is added with no hasContents or duplicate check and is always
            // first when present.
            result.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // For example, a count of 1 with the primary directory found returns a one-element list
        // without opening the file.
        if (requestedStorageCount == result.size()) {
            return result;
        }

        File file = new File(decodeString(encodedStrings[39], decodeKey & 0x2c, (decodeKey & 0x2c) + 2));
        if (file.exists()) {

            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()));

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {

                    // Lines are skipped unless they contain the first decoded token, and also when
                    // a second decoded token appears at or before that token's position.
                    if (!line.contains(decodeString(-encodedStrings[34], decodeKey & 0x161, encodedStrings[15])) ||
                            (line.contains(decodeString(40 & decodeKey, encodedStrings[39] - 1, encodedStrings[15]))
                                    && (line.indexOf(decodeString(40 & decodeKey, encodedStrings[39] - 1, encodedStrings[15])) <=
                                    line.indexOf(decodeString(-encodedStrings[34], decodeKey & 0x161, encodedStrings[15]))))) {
                        continue;
                    }

                    StringTokenizer st = new StringTokenizer(line);

                    // Only lines whose first whitespace-separated token is that same token are
                    // used; the second token is discarded and the third is taken as the path.
                    if (st.hasMoreTokens() && st.nextToken().equals(decodeString(-encodedStrings[34], decodeKey & 0x161, encodedStrings[15]))) {
                        st.nextToken();
                        String tmpSDCARDPath = st.nextToken();

                        // The path is cut at the first occurrence of the decoded separator, the
                        // same string used as delimiters for the environment variable below.
                        if (tmpSDCARDPath.contains(decodeString(40 & decodeKey, encodedStrings[30], encodedStrings[30] & 11))) {
                            tmpSDCARDPath = tmpSDCARDPath.substring(0, tmpSDCARDPath.indexOf(decodeString(40 & decodeKey,
                                    encodedStrings[30], encodedStrings[30] & 11)));
                        }

                        if (!TextUtils.isEmpty(tmpSDCARDPath.trim()) && !result.contains(tmpSDCARDPath) && hasContents(tmpSDCARDPath)) {
                            result.add(tmpSDCARDPath);
                            if (requestedStorageCount == result.size()) {
                                return result;
                            }
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                // Read errors are only printed; paths already collected are kept and the
                // environment variable is still tried.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A missing or empty variable leaves the list as built so far.
        String secondaryStoragesString = System.getenv(decodeString(encodedStrings[39] - 1, encodedStrings.length, encodedStrings[39] - 1));

        if (secondaryStoragesString != null && !secondaryStoragesString.isEmpty()) {

            // StringTokenizer treats each character of the decoded string as a delimiter, and
            // empty fields between delimiters are never returned.
            StringTokenizer st = new StringTokenizer(secondaryStoragesString, decodeString(40 & decodeKey,
                    encodedStrings[30], encodedStrings[30] & 11));

            while (st.hasMoreTokens()) {
                String path = st.nextToken();
                if (!TextUtils.isEmpty(path.trim()) && !result.contains(path) && hasContents(path)) {
                    result.add(path);
                    if (requestedStorageCount == result.size()) {
                        return result;
                    }
                }
            }
        }

        // The result can hold fewer paths than requested, or none.
        return result;
    }

    /**
     * Returns true only for an existing directory with at least one entry; a null listing from an
     * unreadable directory counts as empty.
     */
    private static boolean hasContents(String sdcardPath) {
        File sdcardRoot = new File(sdcardPath);
        if (sdcardRoot.exists() && sdcardRoot.isDirectory()) {
            File[] fileList = sdcardRoot.listFiles();
            if (fileList != null && fileList.length > 0) {
                return true;
            }
        }
        return false;
    }

    // Rebuilds a string from the difference table: each next byte is the previous one minus a table entry plus 8.
    private static String decodeString(int lengthKey, int startValue, int offsetKey) {
        byte[] table = encodedStrings;
        // The arguments set the output length and the start in the table; for example, lengthKey 5
        // gives 7 bytes and offsetKey 4 makes the first table read at index 24.
        int length = 17 - 2 * lengthKey;
        int count = 0;
        int position = 31 - 2 * offsetKey;
        int value = startValue + 35;
        byte[] decoded = new byte[length];

        while (true) {
            decoded[count++] = (byte) value;
            position++;
            if (count == length) {
                // The high-byte constructor with 0 maps each byte to the char 0 to 255, and intern
                // lets repeated decodes share one instance.
                return new String(decoded, 0).intern();
            }
            value = value - table[position] + 8;
        }
    }

    private static final byte[] encodedStrings =
            {
/* 0 */ 0x0D, 0x0D, 0x23, (byte) 0xB1, (byte) 0xD2, (byte) 0xF9,
/* 6 */ 0x19, 0x3C, (byte) 0xC1, 0x0F, 0x0B, 0x10,
/* C */ 0x3E, (byte) 0xD0, (byte) 0xFB, 0x07,
/* 10 */ 0x1B, 0x07, 0x07, (byte) 0xF7,
/* 14 */ 0x1F, (byte) 0xFA, 0x06, 0x02,
/* 18 */ 0x0F, 0x02, 0x06, 0x02,
/* 1C */ 0x0F, 0x02, 0x17, 0x09,
/* 20 */ 0x16, 0x0A, (byte) 0xFC, 0x09,
/* 24 */ 0x12, 0x0B, (byte) 0xF7, 0x01,
/* 28 */ 0x02, 0x14, 0x07, 0x0D,
/* 2C */ 0x05, 0x19, 0x02, 0x0A
    };

    /**
     * Masked with different constants at each call site to derive decodeString arguments.
     */
    private static int decodeKey = 223;

}
