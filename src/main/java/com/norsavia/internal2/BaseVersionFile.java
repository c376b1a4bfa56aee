/*
 * Reads the first line of a version file and splits it on a decoded separator. The first field
 * becomes an int version and the second a Date parsed by a shared SimpleDateFormat. load wraps the
 * constructor and returns null instead of throwing when the name is null or reading fails. The
 * constructor reports short lines and bad dates as IOException.
 */
package com.norsavia.internal2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseVersionFile {

    private static final byte[] ENCODED
            = {76, 63, -62, 79, -2, -2, -2, -46, -2, 21, -2, -30, -2, 35, -2, 25, 6, 1, -9, -3, -70, 82, -7, -81, 78, -17, 15, -1, -16, -71, 3, 76, -73, -14, 85, -7, -5, -3, -9, -73, 82, -7, -6, -8, 7, 3, -85, 65, 10, 4, -9, 4, -60, -28, 3, 61, 25, 6, 1, -9, -3, -70, 82, -7, -81, 78, -17, 15, -1, -16, -71};
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(decodeString(-ENCODED[11], 52, ENCODED[17] - 1).intern(), Locale.getDefault());
    private static int seed = 19;
    private final Date mDate;
    private final int mVersion;

    /**
     * A non-numeric version field raises NumberFormatException, which neither this method nor the
     * constructor catches, so it reaches the caller.
     */
    public static BaseVersionFile load(File dataDir, String fileName) {
        BaseVersionFile baseVersionFile = null;
        if (fileName != null) {
            try {
                baseVersionFile = new BaseVersionFile(new File(dataDir, fileName));
            } catch (IOException e) {
            }
        }
        return baseVersionFile;
    }

    BaseVersionFile(File versionFile) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(versionFile);
            String line = StreamUtils2.readLine(inputStream);
            String[] parts = line.split(decodeString(41, 41, -ENCODED[2]).intern());
            // Fewer than two fields is an error, and any fields after the second are ignored.
            if (parts.length < 2) {
                Object[] args = new Object[2];
                args[0] = versionFile.getAbsolutePath();
                int key = ENCODED[17] - 1;
                args[1] = Integer.valueOf(parts.length);
                // key is ENCODED[17] - 1 = 0 and seed | 32 is 51, so the message format is decoded
                // with (0, 41, 51) and filled with the path and the field count.
                throw new IOException(String.format(decodeString(key, key | 41, seed | 32).intern(), args));
            }
            mVersion = Integer.parseInt(parts[0]);
            mDate = sDateFormat.parse(parts[1]);
        } catch (ParseException e2) {
            int key = ENCODED[17] - 1;
            throw new IOException(decodeString(ENCODED[15] + 1, key, key | 51).intern() + versionFile.getAbsolutePath(), e2);
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Returns a copy so callers cannot change the stored date.
     */
    public Date getDate() {
        return new Date(mDate.getTime());
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decodeString(int lengthKey, int offset, int type) {
        // The output has 42 - lengthKey bytes, and the first byte is 121 - type. Unlike the other
        // decoders, each next byte adds the delta: previous + ENCODED[index] + 2. index is
        // advanced before each read, so the first delta comes from 56 - offset, which is index 15
        // for the (0, 41, 51) call.
        int value = 121 - type;
        int length = 42 - lengthKey;
        byte[] chars = ENCODED;
        int index = 55 - offset;
        int pos = -1;
        byte[] buffer = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (chars == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                pos++;
                buffer[pos] = (byte) value;
                index++;
                if (pos == length) {
                    return new String(buffer, 0);
                }
                previous = value;
                delta = chars[index];
                emit = false;
                continue;
            }
            value = previous + delta + 2;
            emit = true;
        }
    }
}
