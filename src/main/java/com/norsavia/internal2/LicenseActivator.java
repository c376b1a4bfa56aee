package com.norsavia.internal2;

import com.norsavia.license.SdkLicenseDateTimeException;
import com.norsavia.license.SdkLicenseException;
import com.norsavia.license.SdkLicenseNetworkException;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activation attempt: reads stored session credentials, asks the server for a ticket id, then
 * posts the hashed key to that ticket.
 */
public class LicenseActivator {


    private final String inputText;
    private final HttpSession client;
    private int retryAfter;

    private static final byte[] encodedData = {69, 76, 106, -92, 29, 19, -19, 29, 19, -15, -75, 62, 1, -63, 54, 12, 3, 0, -13, 7, -11, 19, -11, 6, -1, -65, 60, -5, 0, 0, -25, -12, 68, 0, -68, 45, 0, 0, -45, 89, 0, 0, 0, -89, 40, 0, -14, 51, 0, -51, 57, 0, -5, 10, 1, 1, 1, 1, 19, 15, -2, 7, -76, 20, 37, 14, -15, 13, -89, 31, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -76, 24, 65, -89, 50, 21, -6, 8, -6, 15, -44, 29, -4, 3, 1, 13, -80, 24, 0, 6, 7, 31, 13, -3, -40, 41, -3, -4, 9, 6, -31, 30, -14, 13, -41, -5, -2, 1, 2, -6, 4, 1, -5, 6, -2, 29, 19, -19, -14, 16, 5, -3, 8, -12, -11, 15, 13, 1, -10, 6, -1, 29, 19, -19, 18, -4, 6, -3, -15, 2, 31, 13, -3, -42, 34, 0, 12, 6, -7, 6, 3, -12, -2, 19, -11, 6, -1, -75, 62, 1, -63, 73, -17, 13, 1, -10, 6, -1, 53, -11, 4, -8, 10, 6, -1, -55, -10, -3, 39, 6, 7, 12, 0, -4, 3, -57, -11, 0, 50, 2, 17, -11, 13, -21, 19, -11, 6, -1, -65, 73, -68, -4, 61, -10, 18, -3, -11, 13, 1, -8, 14, -75, 53, 12, -2, -62, 61, -3, -6, 2, 9, 5, -14, 16, -2, -18, 6, -2, -54, 60, -5, 10, 33, -79, 84, -11, -6, 8, -6, 15, 30, 19, -15, 2, 8, 3, 7};
    private static int baseCode = 104;


    private final static SimpleDateFormat dateFormat = new SimpleDateFormat(decode(225, encodedData[84]-1, encodedData[64]), Locale.US);
    static {
        // Runs once at class load, so the zone is already set before any timestamp is formatted.
        dateFormat.setTimeZone(TimeZone.getTimeZone(decode(151, encodedData[12], encodedData[191])));
    }

    private static String currentTimestamp() {
        // SimpleDateFormat is not thread-safe, and this instance is static and shared, so every
        // format call holds its lock.
        synchronized (dateFormat) {
            return new StringBuilder(dateFormat.format(new Date(System.currentTimeMillis()), new StringBuffer(), new FieldPosition(0)))
                    .append(decode(encodedData[11], encodedData[121], encodedData[17])).toString();
        }
    }

    public LicenseActivator(String inputText) {
        this.inputText = inputText;
        client = new HttpSession(LicenseUtils.getSecondaryBaseFile(), LicenseUtils.getKeyChars());
    }

    /**
     * Throws when either stored credential is null; returns false when the ticket request was
     * rate-limited, leaving any server delay in retryAfter.
     */
    public boolean checkLicense() throws SdkLicenseException {
        // Get profile ID and token
        SessionStore store = new SessionStore();
        String profileId = store.getProfileId();
        String token = store.getToken();
        if (token == null || profileId == null) {
            throw new SdkLicenseException(decode(encodedData[90], encodedData[19], encodedData[35]+1));
        }
        // Get ticket identifier
        String ticketId = requestToken(token);
        if (ticketId != null) {
            return submitActivation(ticketId);
        }
        return false;
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    private ServerInfo sendRequest(String urlPath, String body) throws SdkLicenseException {
        // Headers are set only when a request object exists; a null or not-ready request yields
        // null, which requestToken reports as a network failure.
        ServiceCallback result = client.createRequest(urlPath + decode((baseCode & 0x01de), encodedData[74], encodedData[69]), body);
        if (result != null) {
            result.onEvent(decode(encodedData[247]-1, encodedData[53], encodedData[39]-1),
                    decode(134, encodedData[90], encodedData[147]));
            result.onEvent(decode(243, encodedData[203], encodedData[39]-1),
                    decode(199, encodedData[16], encodedData[203]));
            result.onEvent(decode(246, encodedData[121], encodedData[64]-1),
                    currentTimestamp());
            if (result.isReady()) {
			return client.getResult();
		}
        }
        return null;
    }

    private String requestToken(String profileId) throws SdkLicenseException {
        StringBuilder builder = new StringBuilder();
        builder.append(decode(185, 0xb9 & 0x60, 91));
        builder.append(profileId);
        builder.append(decode(152, encodedData[17], encodedData[17] | 0x5d));
        String requestBody = builder.toString();
        ServerInfo response = sendRequest(decode(encodedData[26]-1, encodedData[87], (baseCode & 0x01de)), requestBody);
        if (response != null) {
            // 201 returns the ticket id, 429 returns null so the caller waits and retries, and 400
            // maps to a date/time error; any other status, or no response, throws a network
            // exception.
            switch (response.getTimeout()) {
                case 201:
                    return response.resolve(decode(encodedData[39] + 1, encodedData[23], encodedData[1]));
                case 429:
                    String timeoutVal = response.resolve(decode(195, encodedData[74], encodedData[87]));
                    if (!StringUtils.isEmpty(timeoutVal)) {
                        // A non-numeric value makes parseInt throw NumberFormatException, which is
                        // unchecked and escapes the retry loop.
                        retryAfter = Integer.parseInt(timeoutVal);
                    }
                    return null;
                case 400:
                    throw new SdkLicenseDateTimeException();
            }
        }
        throw new SdkLicenseNetworkException();
    }

    /**
     * True only for status 201; a null response gives false so the caller retries, and JSON errors
     * become a network exception.
     */
    private boolean submitActivation(String ticketId) throws SdkLicenseException {
        JSONObject bodyParams = new JSONObject();
        try {
            bodyParams.put(decode(baseCode + 5, encodedData[90], encodedData[64]-1), decode(201, encodedData[12], encodedData[12] | 0x2a));
            bodyParams.put(decode(encodedData[17], encodedData[23], encodedData[157]+1), decode(baseCode - 4, encodedData[74], encodedData[157]));
            bodyParams.put(decode(baseCode | 0x15, encodedData[59], encodedData[64]-1), 1);
            JSONObject licenseSection = new JSONObject();
            licenseSection.put(decode(149, encodedData[65], encodedData[157]), inputText);
            bodyParams.put(decode(baseCode | 0x91, encodedData[121], encodedData[64]-1), licenseSection);
            ServerInfo serverInfo = sendRequest(ticketId, bodyParams.toString());
            if (serverInfo != null) {
                return serverInfo.getTimeout() == 201;
            }
        } catch (JSONException ex) {
            throw new SdkLicenseNetworkException(ex.getMessage());
        }
        return false;
    }

    // Decodes an obfuscated string from encodedData
    private static String decode(int offset, int size, int seed) {
        byte[] data = encodedData;
        int pos = 253 - offset;
        int value = seed + 32;
        int length = size + 2;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            result[count++] = (byte) value;
            if (count == length) {
                return new String(result, 0).intern();
            }
            value += data[pos++];
        }
    }


}
