package com.norsavia.internal2;

import org.json.JSONObject;

/**
 * Holds one configuration block read from a JSON object. Every key name is rebuilt at run time by
 * decodeString, and the values are read through the owning LicenseDetails' configLoader.
 */
public class ScanSettings {
    public String token;
    final LicenseDetails settings;
    public String mode;
    public String host;
    public int retryCount;
    public String userAgent;
    public ScanRange range;
    public int timeoutMs;
    public String path;
    private static final byte[] encodedData = {69, 76, 106, -92, -18, -18, -3, 5, 8, -14, 34, -36, 13, -2, -14, 35, -40, 7,
            10, -4, -14, -18, -18, -3, 37, -40, 7, 10, -4, -14, -18, -18, -3, 5, 8, -14, 35, -20, -13, 7, -21, -18, 6,
            5, -16, 32, -19, 1, -18, 4, -4, -18, -18, -3, 5, 8, -14, 46, -45, -7, 6, -7, 1, -8, -18, -18, -3, 5, 8, -14,
            40, -28, -36, 13, -2, -14, 35, -40, 7, 10, -4, -14, -15, -12, 6, 24, -30, -11, -2, 42, -38, 7, -10};
    private static int keySeed = 161;

    public ScanSettings(LicenseDetails s, JSONObject object) {
        this.settings = s;
        this.host = s.owner.parser.getString(object, decodeString(encodedData[47] - 1, -encodedData[6], encodedData[18] - 1));
        this.path = s.owner.parser.getString(object, decodeString(encodedData[0] - 1, -encodedData[13], -encodedData[13]));
        this.token = s.owner.parser.getString(object, decodeString(17, -encodedData[6], encodedData[47]));
        this.timeoutMs = s.owner.parser.getInt(object, decodeString(60, -encodedData[6], -encodedData[6] - 3));
        this.userAgent = s.owner.parser.getString(object, decodeString(26, -encodedData[6], -encodedData[13]));
        this.retryCount = s.owner.parser.getInt(object, decodeString(-encodedData[11], encodedData[47] - 1, -encodedData[6]));
        this.mode = s.owner.parser.getString(object, decodeString(encodedData[57] + 1, -encodedData[6], encodedData[7]));
        // The nested object is optional. When it is absent, range stays null, so callers must
        // check it before use.
        JSONObject rangeObject = s.owner.parser.getJsonObject(object, decodeString(78, encodedData[42], -encodedData[6]));
        if (rangeObject != null) {
            this.range = new ScanRange(this, rangeObject);
        }
    }

    // Decodes a string from the encoded table; each byte is derived from the previous one.
    private static String decodeString(int index, int value, int length) {
        byte[] bytes = encodedData;
        value += 77;
        length += 9;
        index += 4;
        int position = -1;
        byte[] result = new byte[length];
        // From here on, length is the last valid slot. Position starts at -1 and is incremented
        // before each write, so the loop stops right after the final slot is filled.
        length--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (bytes == null) {
            previous = index;
            delta = value;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                position++;
                result[position] = (byte) value;
                if (position == length) {
                    // The hibyte-0 String constructor maps each byte to one char in 0..255.
                    // Interning lets callers compare the result by reference.
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = bytes[index];
                write = false;
                continue;
            }
            index++;
            value = previous + -delta - 1;
            write = true;
        }
    }
}
