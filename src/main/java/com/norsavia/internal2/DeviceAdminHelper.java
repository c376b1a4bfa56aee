/*
 * Finds the device administrator component that belongs to a given package and builds an explicit
 * Intent that carries it. The system service name, the target component's package and class names
 * and the extra's key all come from decodeString, which expands the encodedStrings table.
 * createAdminIntent calls findActiveAdmin, so its extra holds the matching admin or null.
 */
package com.norsavia.internal2;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class DeviceAdminHelper {

    private static final byte[] encodedStrings = { 83, -10, 51, -118, 12, -2, -63, 51, 13, -10, 14, -3, -6, -5, -54, 69, -14, 15, 0, -11, 5, -7, 12, -69, 22, 33, 17, -13, -6, 2, -36, 35, 9, -4, 5, -45, 35, 0, 13, -10, 14, -3, -6, -5, -54, 51, 15, 0, -66, 55, 19, -4, -2, -17, -51, 22, 1, 17, -13, -6, 2, 26, -30, 3, 9, -4, 5, 12, -2, -63, 51, 13, -10, 14, -3, -6, -5, -54, 69, -14, 15, 0, -11, 5, -7, 12, 1, 17, -13, -6, 2, -6, 17, -1, -3, -3, -6, 22 };
    private static  int unusedCode = 184;

    public static ComponentName findActiveAdmin(Context context, String packageName) {
        byte seed = encodedStrings[18];
        // getActiveAdmins returns null when no administrator is active, which the check below
        // covers; the first admin whose package name equals packageName is returned.
        List<ComponentName> activeAdmins = ((DevicePolicyManager) context
                .getSystemService((decodeString(seed, seed, seed)).intern())).getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName admin : activeAdmins) {
                if (admin.getPackageName().equals(packageName)) {
                    return admin;
                }
            }
        }
        return null;
    }

    public static Intent createAdminIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                (decodeString(encodedStrings[56], encodedStrings[50], -encodedStrings[21])).intern(),
                (decodeString(encodedStrings[56], encodedStrings[0] - 1, encodedStrings[24])).intern()));
        ComponentName admin = findActiveAdmin(context, packageName);
        // The extra is added even when findActiveAdmin found no match, in which case it holds
        // null.
        intent.putExtra((decodeString(encodedStrings[63], unusedCode & 0x74, encodedStrings[26])).intern(), admin);
        return intent;
    }

    /**
     * Produces length + 13 bytes. The first is the low eight bits of 100 - valueSeed, and each
     * later one adds the next table entry starting at index 86 - offsetSeed. With all seeds 0 this
     * gives 13 bytes built from entries 86 onward.
     */
    private static String decodeString(int valueSeed, int offsetSeed, int length) {
        byte[] data = encodedStrings;
        length += 13;
        int outIndex = 0;
        int value = 100 - valueSeed;
        int dataIndex = 85 - offsetSeed;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = length;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                dataIndex++;
                result[outIndex] = (byte) value;
                if (outIndex++ == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = data[dataIndex];
                emit = false;
                continue;
            }
            value = previous + delta;
            emit = true;
        }
    }
}
