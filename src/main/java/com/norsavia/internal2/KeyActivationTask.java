/*
 * Sends a key-activation request and, once the server accepts it, stores the new key locally. The
 * constructor works on a copy of the given ProxySnapshot and normalizes two codes into
 * dash-separated blocks: the snapshot's label and the settings' text A. execute builds the JSON
 * body with RequestBodyBuilder and posts it through the inherited sendRequest. The base URL and
 * path for that call are built from the byte table by buildCheckKey. Only an accepted request
 * writes the time and label back to settings.
 */
package com.norsavia.internal2;

import android.content.Context;

public class KeyActivationTask extends ServerRequestTask {
    private final Context context;
    private final String activationCode;
    private final ProxySnapshot config;
    private static final byte[] encodedData = new byte[]{25, -48, 41, -15, -51, -3, -18, 10, -14, 20, -20, 10, -7, 0, -6, 13, -14, -5, 12, 5, -3, 53, -51, -3, -18, 10, -14, 20, -20, 10, -7, 0, -6, 13, -14, -5, 12, 5, -3, 54, -70, -4, 18, 51, -51, -3, -18, 10, -14, 20, -20, 14, -8, 2, 5, -3, -10, -6, 13, -13, -1, 3, -4, 56, 10, -1, -51, -3, -18, 10, -14, 20, -20, 10, -7, 0, 64, -74, 67, 3, -62, 9, -19, 2, 10, -14, -2, 7, -15, 74, -54, -13, 1};
    private static int formatVersion = 207;

    public KeyActivationTask(LicenseCallback callback, LicenseEventListener storageProvider, Context context, ProxySnapshot config) {
        super(callback, storageProvider);
        this.context = context;
        this.config = config.copy();
        // The label is normalized on the object returned by copy(), not on the argument.
        this.config.label = formatActivationCode(this.config.label);
        SettingsAccessor settingsAccessor = this.storageProvider.getSettings();
        // The stored code, normalized the same way, becomes the request signature in
        // RequestBodyBuilder.
        this.activationCode = formatActivationCode(settingsAccessor.getTextA());
    }

    // Strips the separator and regroups a 20-character code into blocks of five.
    private static String formatActivationCode(String code) {
        // Blank codes come back unchanged, so replace is never called on them.
        if (StringUtils.isBlank(code)) {
            return code;
        } else {
            byte offset = encodedData[13];
            byte length = encodedData[60];
            // Every occurrence of the separator string built from the table is removed before the
            // length test.
            String stripped = code.replace(buildCheckKey(offset, length, length & 0x37).intern(), "");
            // Only exactly 20 remaining characters are regrouped, giving four blocks of five
            // joined by dashes (23 characters in total). Any other length returns the original
            // input, not the stripped one.
            if (stripped.length() == 20) {
                StringBuilder builder = new StringBuilder();

                for (int block = 0; block < 4; ++block) {
                    builder.append(stripped.substring(block * 5, (block + 1) * 5));
                    if (block != 3) {
                        builder.append('-');
                    }
                }

                return builder.toString();
            }

            return code;
        }
    }

    @Override
    public void execute() {
        RequestBodyBuilder requestBuilder = new RequestBodyBuilder(this.config, this.activationCode);
        String service = buildCheckKey(59, encodedData[39], encodedData[9] + 1).intern();
        String deviceId = buildCheckKey(encodedData[53], encodedData[60], encodedData[13]).intern();
        String payload = requestBuilder.buildRequestBody(this.context);
        // sendRequest reports its own outcome to the callback; true only decides whether the
        // settings below are written.
        boolean wasAccepted = this.sendRequest(service, deviceId, payload);
        if (wasAccepted) {
            SettingsAccessor settings = this.storageProvider.getSettings();
            // The time, label and reset are applied only after acceptance, so a failed request
            // leaves the stored key as it was.
            settings.setLongB(System.currentTimeMillis());
            settings.setTextA(this.config.label);
            settings.reset();
        }

    }

    // Decodes a string from the encoded table.
    private static String buildCheckKey(int value, int index, int lengthSeed) {
        // The result has 56 - lengthSeed bytes; for example, lengthSeed 50 gives 6 characters. A
        // lengthSeed above 56 makes the array size negative and throws NegativeArraySizeException.
        int length = 56 - lengthSeed;
        index += 4;
        byte[] table = encodedData;
        value += 45;
        int position = 0;
        byte[] decoded = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = length;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }

        while (true) {
            if (emit != 0) {
                decoded[position] = (byte) value;
                index++;
                if (position++ == length) {
                    // new String(byte[], 0) maps each byte to a char with a zero high byte, so
                    // negative bytes become chars 128 to 255.
                    return new String(decoded, 0);
                }
                previous = value;
                delta = table[index];
                emit = 0;
                continue;
            }
            // Each next byte is the previous one minus the table entry minus 1. The index is
            // advanced before the read, so the first entry used is table[index + 5].
            value = previous + -delta - 1;
            emit = 1;
        }
    }
}
