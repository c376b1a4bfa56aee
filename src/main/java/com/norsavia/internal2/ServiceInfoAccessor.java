/*
 * Reads the AccessibilityServiceInfo held in a field of AccessibilityService through reflection,
 * returning null if the field is absent or cannot be accessed. decodeString builds the field name
 * at runtime from the byte table.
 */
package com.norsavia.internal2;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import java.lang.reflect.Field;

public final class ServiceInfoAccessor {
    private static final String TAG = ServiceInfoAccessor.class.getSimpleName();

    public static AccessibilityServiceInfo getServiceInfo(AccessibilityService service) {
        Field serviceInfoField = null;
        try {
            // getDeclaredField searches only AccessibilityService itself, not its superclasses;
            // setAccessible lifts the access check for the read.
            serviceInfoField = AccessibilityService.class.getDeclaredField(decodeString(-1, 0, 0).intern());
            serviceInfoField.setAccessible(true);
            return (AccessibilityServiceInfo) serviceInfoField.get(service);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    private static final byte[] expectedHeader = { 58, 75, 111, -101, 36, -37, 8, -9 };
    private static int version = 26;
    private ServiceInfoAccessor() {
    }

    /**
     * Produces 3*len+5 bytes: the first is 3*key plus 0x6d, and each following one subtracts
     * expectedHeader at offset+5 onwards. With offset -1 and len 0 the five bytes use table slots
     * 4 to 7, the end of the eight-entry table.
     */
    private static String decodeString(int offset, int key, int len) {
        int start = (offset + 4);
        int c = 3 * key + 0x6d;
        byte[] keys = expectedHeader;
        byte[] bytes = new byte[3 * len + 5];

        for (int i = 0; ; i++) {
            bytes[i] = (byte) c;
            if (i == bytes.length - 1) break;
            start++;
            c -= keys[start];
        }

        return new String(bytes, 0);
    }
}
