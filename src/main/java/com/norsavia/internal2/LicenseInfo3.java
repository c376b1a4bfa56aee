/*
 * Builds license fields from a JSON object, reading each key name built from the byte table by
 * buildJsonKey. Three of the values are date strings that ConfigLoader.parseTimestamp turns into
 * longs. The lookups run in a fixed order. A missing key or wrong type throws JSONException, which
 * is printed and swallowed. In that case earlier fields keep their values and the rest stay null
 * or 0.
 */
package com.norsavia.internal2;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo3 {
    final ConfigLoader activationContext;
    public String deviceId;
    public String licenseKey;
    public String serverUrl;
    public String productName;
    public long expirationDate;
    public String licenseType;
    public String signature;
    public long startDate;
    public long updateDate;
    public int statusCode;
    private static final byte[] encodedData = new byte[]{87, -100, -83, 28, 20, -7, 7, -7, 14, -34, 17, 11, 3, -17, 8, -12, 1, -29, 26, 44, -12, 20, -50, 24, 17, -12, 20, -7, 7, -7, 14, -44, 26, 10, 10, -4, -6, -17, 26, 46, -14, -5, 18, -16, -2, -36, 50, 28, -7, 1, 8, 4, -15, -19, 32, -20, 18, -16, 28, -7, 1, 8, 4, -15, -29, 26, 33, 16, -12, 12, -22, 18, -12, 5, -2, -44, 43, -12, 0, -30, 24, 17, -12, 10, 10, -4, -6, -31, 43, -4, -3, 33, 16, -12, 12, -22, 18, -12, 5, -2, -44, 33, 8, 5, -16, 12, -42, 26};
    private static int protocolVersion = 129;

    public LicenseInfo3(ConfigLoader activationContext, JSONObject jsonObject) {
        // Assigned before parsing, so it is set even when a JSON lookup fails.
        this.activationContext = activationContext;

        try {
            this.licenseKey = jsonObject.getString(buildJsonKey(encodedData[0] - 1, encodedData[11], encodedData[4] + 1));
            this.serverUrl = jsonObject.getString(buildJsonKey(61, encodedData[11], encodedData[4] + 1));
            this.productName = jsonObject.getString(buildJsonKey(encodedData[8], encodedData[16], encodedData[4]));
            // Dates are parsed from string values, so a date stored as a JSON number still reaches
            // parseTimestamp in string form through getString's coercion.
            this.expirationDate = ConfigLoader.parseTimestamp(jsonObject.getString(buildJsonKey(-encodedData[9], -encodedData[44], -encodedData[53])), true);
            this.deviceId = jsonObject.getString(buildJsonKey(53, -encodedData[44], encodedData[33]));
            this.licenseType = jsonObject.getString(buildJsonKey(encodedData[4] + 1, encodedData[16], -encodedData[44]));
            int signatureOffset = -encodedData[16];
            this.signature = jsonObject.getString(buildJsonKey(signatureOffset, signatureOffset & 9, -encodedData[44]));
            this.startDate = ConfigLoader.parseTimestamp(jsonObject.getString(buildJsonKey(78, -encodedData[44], encodedData[78])), true);
            byte updateOffset = encodedData[3];
            byte updateLength = encodedData[78];
            this.updateDate = ConfigLoader.parseTimestamp(jsonObject.getString(buildJsonKey(updateOffset, updateLength, updateLength)), true);
            // The last lookup; a failure here leaves only statusCode at its default of 0.
            this.statusCode = jsonObject.getInt(buildJsonKey(-encodedData[106], encodedData[73], encodedData[33]));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Decodes a JSON key from the encoded table.
    private static String buildJsonKey(int index, int length, int seed) {
        // The key has length + 7 bytes; for example, a length argument of 3 yields 10 characters.
        length += 7;
        // Starts at -1 because it is incremented before each write.
        int position = -1;
        int value = 86 - seed;
        index += 4;
        byte[] table = encodedData;
        byte[] decoded = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = index;
            delta = value;
            emit = 0;
        } else {
            emit = 1;
        }

        while (true) {
            if (emit != 0) {
                position++;
                decoded[position] = (byte) value;
                index++;
                if (position == length) {
                    // The key is interned, so equal keys share one String instance.
                    return new String(decoded, 0).intern();
                }
                previous = value;
                delta = table[index];
                emit = 0;
                continue;
            }
            // Each next byte is the previous one plus the table entry plus 1, reading from
            // table[index + 5] onward.
            value = previous + delta + 1;
            emit = 1;
        }
    }
}
