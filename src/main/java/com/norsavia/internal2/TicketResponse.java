package com.norsavia.internal2;

import com.norsavia.licensing.activation2.KssTicketData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one server response; the constructor throws JSONException when the text is not a JSON
 * object.
 */
public class TicketResponse {

    private JSONObject responseJson;

    private static final byte[] encodedData = {115, -75, -115, 114, -36, -19, 9, -15, 19, -21, 9, -8, -1, 41, -36, -11, -8, 13, -15, -3, -21, -16, -4, 7, -10, 47, -46, 9, -3, -23, 4, -10, 4, -17, 48, -47, 9, -23, -23, 4, -10, 4, -17, 42, -31, 2, -5, -3, -15, -32, 12, -15, 44, -31, -21, 17, 25, -43, -5, 3};
    private static int baseCode = 172;




    public TicketResponse(String rawResponse) throws JSONException {
        responseJson = new JSONObject(rawResponse);
    }

    /**
     * Unlike the other getters, this throws when the key is missing or not numeric instead of
     * returning a default.
     */
    public int getErrorCode() throws JSONException {
        return responseJson.getInt(decode(encodedData[55], -encodedData[7], encodedData[23]));
    }


    /**
     * Returns null when the object is absent; expireTime is handed to KssTicketData unchanged.
     */
    public Ticket getTicket(long expireTime) {
        JSONObject ticketJson = responseJson.optJSONObject(decode(encodedData[8], 33, -encodedData[46]));
        return ticketJson == null ? null : new KssTicketData(ticketJson, expireTime);
    }

    public Ticket getSecondaryTicket(long expireTime) {
        JSONObject ticketJson = responseJson.optJSONObject(decode(encodedData[8], encodedData[8] + 5, encodedData[23]));
        return ticketJson == null ? null : new KssTicketData(ticketJson, expireTime);
    }

    public String getServerMessage() {
        return responseJson.optString(decode(encodedData[8]+1, encodedData[52], -encodedData[46]), null);
    }

    /**
     * Returns null when the array is absent; entries are filled from the last index down, keeping
     * array order.
     */
    public String[] getStringList() {
        String[] strings = null;
        JSONArray jsonArray = responseJson.optJSONArray(decode(encodedData[12]+1, encodedData[12], encodedData[12]+1));
        if (jsonArray != null) {
            int i = jsonArray.length();
            strings = new String[i];
            while(--i >= 0) {
                strings[i] = jsonArray.optString(i, null);
            }
        }
        return strings;
    }

    // Decodes an obfuscated string from encodedData
    private static String decode(int seed, int offset, int size) {
        byte[] data = encodedData;
        int value = seed + 65;
        int pos = offset + 4;
        int length = 17 - size;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            pos++;
            result[count++] = (byte) value;
            if (count == length) {
                return new String(result, 0).intern();
            }
            value = value - data[pos] - 2;
        }
    }
}
