/*
 * Sends a request that carries the session token, using the profile id from a new SessionStore as
 * the base URL. When both values are present, the body is the token placed between two strings
 * built from the table. The path comes from the table too. The time goes into long D after
 * sendRequest returns, whatever the result. If either value is missing, the task calls onCancel
 * and reports 5 with an empty message, without any network call.
 */
package com.norsavia.internal2;

public class TrialCheckTask extends ServerRequestTask {
    private static final byte[] encodedPayload = new byte[]{14, 76, 39, 82, 79, -60, -31, -4, -18, -4, -25, 34, -39, -6, -13, -11, -23, 70, -34, -60, -12, -27, 1, -23, 11, -29, 1, -16, -9, -15, 4, -23, -14, 3, -4, -12, 44, -60, -12, -27, 1, -23, 11, -29, 1, -16, -9, -15, 4, -23, -14, 3, -4, -12, 45, -79, -13, 9, 42, -77, 3, -11, -22, 3, -24, 1, -14, -7, -4, -12, -19, -15, 4};
    private static int seedValue = 86;

    public TrialCheckTask(LicenseCallback callback, LicenseEventListener storageProvider) {
        super(callback, storageProvider);
    }

    @Override
    public void execute() {
        SessionStore store = new SessionStore();
        String profileId = store.getProfileId();
        String ownerToken = store.getToken();
        if (ownerToken != null && profileId != null) {
            StringBuilder builder = new StringBuilder();
            int prefixOffset = -encodedPayload[22];
            String part = buildAuthKey(prefixOffset, prefixOffset & 5, encodedPayload[2] - 1).intern();
            builder.append(part);
            builder.append(ownerToken);
            int suffixOffset = -encodedPayload[22];
            part = buildAuthKey(suffixOffset, suffixOffset + 1, encodedPayload[2]).intern();
            builder.append(part);
            String requestBody = builder.toString();
            // The boolean result is ignored; the outcome reaches the caller only through the
            // callback.
            this.sendRequest(profileId, buildAuthKey(encodedPayload[0], -encodedPayload[8], encodedPayload[22] - 1).intern(), requestBody);
            SettingsAccessor settings = this.storageProvider.getSettings();
            // Stamped whether the request succeeded or failed.
            settings.setLongD(System.currentTimeMillis());
            settings.reset();
        } else {
            this.callback.onCancel();
            this.callback.onResult(new LicenseCheckResult(5, ""));
        }
    }

    // Decodes a string from the encoded table.
    private static String buildAuthKey(int index, int lengthSeed, int valueSeed) {
        byte[] table = encodedPayload;
        int value = 2 * valueSeed;
        value += 47;
        index += 4;
        // The result has 3 * lengthSeed + 1 bytes; for example, lengthSeed 2 gives 7 characters.
        // The start byte is 2 * valueSeed + 47.
        int length = 3 * lengthSeed;
        length++;
        int position = 0;
        byte[] decoded = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }

        while (true) {
            if (emit != 0) {
                decoded[position] = (byte) value;
                index++;
                // position is compared before it is incremented, so the final byte is written at
                // index length - 1 of the array.
                if (position == length) {
                    return new String(decoded, 0);
                }
                previous = value;
                position++;
                delta = table[index];
                emit = 0;
                continue;
            }
            // Each next byte is the previous one minus the table entry minus 10, reading from
            // table[index + 5] onward.
            value = previous + -delta - 10;
            emit = 1;
        }
    }
}
