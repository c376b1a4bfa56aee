package com.norsavia.internal2;

import org.json.JSONObject;

/**
 * Holds schedule values read from a JSON object. Key names come from decodeString and values from
 * the owner's configLoader.
 */
public final class ScheduleSettings {
    public String serverName;
    public int delaySeconds;
    public int maxRetries;
    public long intervalMillis;
    public int priority;
    public int repeatCount;
    final LicenseDetails settings;
    private static final byte[] encodedData = {81, -54, 87, 110, 28, -24, 14, -20, -24, 14, -9, 13, -9, -6, 36, -15, -37, 24,
            14, -20, 36, -15, -37, 24, 14, -20, -22, 32, -14, -16, 38, -22, -3, -3, -22, 12, 8, -10, 29, -8, 2, -18,
            -10, -4, 8, -34, 24, -11, 28, -24, 14, -20};
    private static int keySeed = 228;

    public ScheduleSettings(LicenseDetails s, JSONObject object) {
        this.settings = s;
        // This field is the only one stored as a parsed long. The raw string goes through
        // ConfigLoader.parseTimestamp rather than getInt.
        this.intervalMillis = ConfigLoader.parseTimestamp(s.owner.parser.getString(object,
                decodeString(encodedData[40] - 1, -encodedData[10], encodedData[6])), true);
        this.maxRetries = s.owner.parser.getInt(object, decodeString(-encodedData[32], -encodedData[15], encodedData[6]));
        this.serverName = s.owner.parser.getString(object,
                decodeString(-encodedData[32], encodedData[27] + 1, -encodedData[32]));
        this.delaySeconds = s.owner.parser.getInt(object, decodeString(encodedData[40], encodedData[17] + 1, encodedData[35]));
        this.priority = s.owner.parser.getInt(object, decodeString(0, 0 | 0x2b, 0));
        // Both seeds for repeatCount derive from one table entry, and indexSeed is always
        // lengthSeed - 4.
        int lengthSeed = -encodedData[32];
        int indexSeed = lengthSeed - 4;
        this.repeatCount = s.owner.parser.getInt(object, decodeString(lengthSeed, indexSeed, indexSeed + 1));
    }

    // Decodes a string from the encoded table; each byte is the previous one plus a table delta plus 5.
    private static String decodeString(int lengthSeed, int index, int valueSeed) {
        int position = 0;
        int length = 2 * lengthSeed;
        length += 5;
        index += 4;
        byte[] bytes = encodedData;
        int value = 83 - valueSeed;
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
                // The index advances after each write, so the first delta is read one past the
                // starting index.
                index++;
                if (position == length) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = bytes[index];
                write = false;
                continue;
            }
            value = previous + delta + 5;
            write = true;
        }
    }
}
