package com.norsavia.internal2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFileReader {

    /**
     * Reads the whole file as one JSON object using the decoded charset. The stream is closed on
     * every path, including when parsing throws.
     */
    public static JSONObject readJson(final File jsonDbFile) throws IOException, JSONException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(jsonDbFile);
            final byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            final JSONObject jsonObject = new JSONObject(new String(bytes, new StringBuilder(decode(0, 0, -1)).toString().intern()
));
            return jsonObject;
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    private static final byte encoded[] =
             new byte[]{
                     (byte)8, (byte)-75, (byte)-68, (byte)-79, (byte)-6, (byte)7,
                    (byte)18, (byte)-18
            };
    private static int tag = 10;

    // Decodes an obfuscated string constant from encoded.
    private static String decode(int p, int q, int r) {
        final byte aByte0[] = encoded;
        int value = 85 + 4 * p;
        int j1 = -1;
        int index = r + 4;
        final byte abyte0[] = new byte[5 - 4 * q];
        while (true) {
            j1++;
            abyte0[j1] = (byte)value;
            if (j1 == abyte0.length - 1) {
                return new String(abyte0, 0x0);
            }
            index++;
            value = value - aByte0[index] - 7;
        }
    }
}
