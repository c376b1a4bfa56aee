/*
 * Wraps one string in a JSON object under a fixed key, which decodeString rebuilds from the
 * encodedKey byte table on every call. serialize and readString build the key the same way, so a
 * serialized string reads back unchanged.
 */
package com.norsavia.internal2;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStringConverter implements JsonConverter<String> {

    private static final byte[] encodedKey =
            new byte[] { 109, 31, 28, 9, 13, -13 };

    private static int seed = 183;

    @Override
    public JSONObject serialize(String input) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(decodeString(0, 0, -1).intern(), input);
        return jsonObject;
    }

    @Override
    public String deserialize(JSONObject input) throws JSONException {
        return readString(input);
    }

    public String readString(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when the key is absent, so deserialize fails instead of
        // returning null.
        return jsonObject.getString(decodeString(0, 0, -1).intern());
    }

    // Decodes a string from the byte table.
    private static String decodeString(int lengthKey, int valueKey, int offsetKey) {
        final byte[] data = encodedKey;
        final int length = 3 * lengthKey + 3;
        int value = 107 - 2 * valueKey;
        int index = offsetKey + 4;
        final byte[] chars = new byte[length];

        int pos = 0;
        while (true) {
            // Each character after the first is the previous one minus the next table byte plus 7,
            // so each output depends on all the bytes before it.
            chars[pos] = (byte) value;
            index++;
            if (pos == length - 1) {
                return new String(chars, 0);
            }
            pos++;
            value = value - data[index] + 7;
        }
    }

}
