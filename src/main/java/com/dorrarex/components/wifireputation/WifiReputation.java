/*
 * Looks up a reputation verdict for a Wi-Fi network from its SSID and BSSID. Both values are
 * checked and stripped of characters matching a pattern built at run time by decode. They are then
 * passed, with the ServiceLocator singleton's handle, to a native check. The integer it returns is
 * mapped onto a Verdict constant, and NotFound is used when the integer is out of range.
 */
package com.dorrarex.components.wifireputation;

import android.text.TextUtils;

import com.evvania.ksn.locator.ServiceLocator;

import java.io.IOException;

public class WifiReputation {

    private static final String TAG = WifiReputation.class.getSimpleName();

    /**
     * Returns an index into Verdict.values(), and any other value is treated as no result. It may
     * throw IOException, which getReputation passes to its caller.
     */
    native private int checkReputation(String ssid, String bssid, int serviceLocatorHandle) throws IOException;

    /**
     * Get Wi-Fi network reputation.
     *
     * @param ssid  Wi-Fi network SSID
     * @param bssid Wi-Fi network BSSID
     * @return {@link Verdict}
     * @throws IOException if an I/O error occurs.
     */
    public Verdict getReputation(String ssid, String bssid) throws IOException {
        // A null or empty SSID or BSSID is rejected with IllegalArgumentException before any
        // native work is done.
        if (TextUtils.isEmpty(ssid)) {
            int key = KEY_MASK & 0x5a;
            throw new IllegalArgumentException(decode(key, key + 1, ENCODED_BYTES[13]).intern());
        }

        if (TextUtils.isEmpty(bssid)) {
            throw new IllegalArgumentException(decode(31, 0x1f & 0x79, ENCODED_BYTES[34]).intern());
        }

        // This stays the result unless the native index falls inside the enum.
        Verdict verdict = Verdict.NotFound;

        String ssidString = ssid.replaceAll(decode(ENCODED_BYTES[13],ENCODED_BYTES[13],ENCODED_BYTES[34]).intern(), "");
        String bssidString = bssid.replaceAll(decode(ENCODED_BYTES[13],ENCODED_BYTES[8],ENCODED_BYTES[34]).intern(), "");
        int wifiRep = checkReputation(ssidString, bssidString, ServiceLocator.getInstance().getHandle());

        // For example, if Verdict had 3 constants, only 0, 1 and 2 would select a constant, and -1
        // or 3 would give NotFound.
        if (wifiRep > -1 && wifiRep < Verdict.values().length) {
            verdict = Verdict.values()[wifiRep];
        }

        return verdict;
    }

    // Decodes a string from ENCODED_BYTES.
    private static String decode(int lastIndex, int seed, int start) {
        // The first output byte is 2 * seed + 34, and each later byte subtracts the next table
        // entry, starting at index 35 - 31 * start. The output holds lastIndex + 1 bytes, and each
        // byte is a single char.
        int index = 35 - 31 * start;
        int value = 2 * seed + 34;
        byte[] data = ENCODED_BYTES;
        int length = lastIndex + 1;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            result[count] = (byte) value;
            if (++count == length) {
                return new String(result, 0);
            }
            value = value - data[index];
            index++;
        }
    }

    private static final byte[] ENCODED_BYTES = { 111,-12,-18,-18,-20,3,69,-77,12,-2,67,-65,-3,0,-14,13,-14,0,83,-73,-10,83,-78,-1,-5,84,-83,3,11,2,-6,3,-3,4,1,-20,3,69,-51,0,10,5,36,-73,-10,83,-78,-1,-5,84,-83,3,11,2,-6,3,-3,4,1 };
    private static int KEY_MASK = 189;

}
