package com.norsavia.internal2;

import android.text.format.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json's put drops the key for a null value, so any field left unset is omitted from the
 * output rather than written as null.
 */
public class ActivationRequest {

    private String licenseKey;
    private int[] deviceIds;
    private String appName;
    private String platform;
    private String appVersion;
    private String locale;
    private String timestamp;
    private String signature;
    private Integer userId;
    private Integer sessionId;

    private static final byte[] encodedData = {50, -23, -93, 121, -43, 4, 8, 7, 10, 6, -15, 15, -2, 5, 38, -31, 16, 6, -7, 7, -13, 29, -15, 15, -2, 5, 41, -23, -40, 6, 1, 2, 17, -10, 4, 14, -2, 5, 30, -33, 13, 15, -33, -1, 3, 23, -7, 4, 15, -15, 15, -2, 5, 41, -23, -16, 2, -1, 3, -1, 13, 32, -23, -17, 10, -4, 10, -11, 40, -13, 2, -4, 14, -2, 2, -1, 11, 28, -29, 0, 15, -2, 5, -1, -16, 2, -1, 3, -1, 13, 20, -21, 9, -9, 21, -9, 3, 22, -7, 28, -17, 0, 12, -30, -13, 15, -9, 25, -15, 15, -2, 5, 47, -40, 5, -2, 19, -15, 8, -43, 4, 8, 7, 10, 6, -15, 15, -2, 5, 41, -23, -11, -30, -13, 15, -9, 25, -15, 15, -2, 5, 47, -40, 15, 3, -30, 7, 15, -13, 22, -13, 47, -23, -30, 17, -13, 17, -2, -2, 6, 54, -30, -13, 15, -9, 25, -15, 15, -2, 5, 47, -40, 15, 3, -43, 4, 8, 7, 10, 6, -15, 15, -2, 5, 28, -11, -9, 3, 14, -2, 5, -48, 48, 12, -68, 68, 12, -59, 20, 51, -31, 18, 25, -36, 23, 25, -42, -3};
    private static int baseCode = 189;


    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setDeviceIds(int[] deviceIds) {
        this.deviceIds = deviceIds;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * The argument is milliseconds since the epoch; Time formats it in the device's default time
     * zone.
     */
    public void setTimestamp(long timestamp) {
        Time time = new Time();
        time.set(timestamp);
        this.timestamp = time.format(decode(encodedData[79], encodedData[79], encodedData[7]));
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * sessionId is a boxed Integer, so until this is called the session object serializes as
     * empty.
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(decode(encodedData[77], -encodedData[197], encodedData[76]), licenseKey);

            // Device information object
            JSONObject deviceJson = new JSONObject();
            // A null deviceIds leaves this null and the key is dropped, while an empty array is
            // written as [].
            JSONArray deviceIdsJson = null;
            if (deviceIds != null) {
                deviceIdsJson = new JSONArray();
                for (int i : deviceIds) {
                    deviceIdsJson.put(i);
                }
            }
            deviceJson.put(decode(encodedData[77], 72, encodedData[76]), deviceIdsJson);
            deviceJson.put(decode(encodedData[77], baseCode - 2, encodedData[79]), appName);
            deviceJson.put(decode(encodedData[77], encodedData[32], encodedData[7]), platform);
            deviceJson.put(decode(-encodedData[203], baseCode & 0x3d7, encodedData[76]), appVersion);
            deviceJson.put(decode(encodedData[68], baseCode & 0x3ca, encodedData[16]), locale);

            deviceJson.put(decode(encodedData[68], encodedData[68] | 0x43, encodedData[13]), timestamp);
            deviceJson.put(decode(-encodedData[4], encodedData[14], encodedData[44]), signature);
            deviceJson.put(decode(-encodedData[4], -encodedData[4] + 3, encodedData[16]), userId);
            json.put(decode(encodedData[77], 88, encodedData[6]), deviceJson);

            // Session information object
            JSONObject sessionJson = new JSONObject();
            sessionJson.put(decode(encodedData[38], 163, encodedData[8]), sessionId);
            json.put(decode(encodedData[112], baseCode & 0x3c0, encodedData[44]), sessionJson);

        } catch (JSONException e) {
            // Only put with a null key or a non-finite number throws here; the method then still
            // returns the keys added so far.
            e.printStackTrace();
        }
        return json.toString();
    }

    // Decodes an obfuscated string from encodedData
    private static String decode(int seed, int offset, int size) {
        byte[] data = encodedData;
        int value = seed + 37;
        int pos = 191 - offset;
        int length = 25 - size;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            result[count] = (byte) value;
            if (count == length - 1) {
                return new String(result, 0).intern();
            }
            value = value - data[pos] + 4;
            pos++;
            count++;
        }
    }
}
