/*
 * Answers plugin data requests by comparing the key with four strings built at run time. A match
 * returns the service locator's handle, the module's plugin directory or file, or the license's
 * maximum device count; any other key gives null. The first two keys match case-insensitively
 * through English lowercasing, the last two exactly.
 */
package com.norsavia.internal2;

import com.norsavia.plugins.SdkDataProvider;
import com.norsavia.plugins.impl.PluginManagerImpl;
import com.evvania.ksn.locator.ServiceLocator;

import java.util.Locale;

public final class SdkDataProviderImpl implements SdkDataProvider {
    private static final byte[] encodedStrings = {50, -74, 38, -59, -16, 16, 1, -7, -10, 12, -20, 14, 6, -9, -12, 2, 12,
            -16, 18, -13, -10, 20, -6, -17, 16, -5, 8, -15, 1, 4, -16, 3, 11, -2, -9, 2, -3, 2, -13, -3, 18, -6, 2, -20,
            14, -14, 18, -12, 12, -18, -7, 16, -2, -7, 4, 5, -16, 12, -16, 18, -13, -10, 20, -6, -17, 14, -14, 18, -12,
            12, -18, -7, 12, -4, -8, 15, -18, 16, -10, -5, 13};
    private static int seed = 161;

    @Override
    public Object getSdkData(String moduleName, String dataKey) {
        String lower = dataKey.toLowerCase(Locale.ENGLISH);
        if (decodeString(encodedStrings[15], encodedStrings[21] + 1, encodedStrings[6]).intern().equals(lower))
            return ServiceLocator.getInstance().getHandle();

        int key = encodedStrings[6] - 1;
        if (decodeString(key, key, key).intern().equals(lower))
            return PluginManagerImpl.getInstance().getPluginDir(moduleName);

        if (decodeString(encodedStrings[31], 41, encodedStrings[6] - 1).intern().equals(dataKey))
            return PluginManagerImpl.getInstance().getPluginFile(moduleName);

        if (decodeString(-encodedStrings[8], 54, encodedStrings[6] - 1).intern().equals(dataKey))
            return LicenseManager2.getInstance().getMaxDevices();

        return null;
    }

    @Override
    public void setSdkData(String s, String s1, Object o) {

    }

    // Decodes a string from encodedStrings
    private static String decodeString(int lengthKey, int indexKey, int valueKey) {
        // Builds 24-lengthKey bytes starting from 112-4*valueKey. Each next byte adds
        // encodedStrings[index]+1, with index incremented before each byte from 57-indexKey.
        int length = 24 - lengthKey;
        int value = 112 - 4 * valueKey;
        int index = 57 - indexKey;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = -1;
        while (true) {
            index++;
            pos++;
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0);
            }
            value = value + encodedStrings[index] + 1;
        }
    }
}
