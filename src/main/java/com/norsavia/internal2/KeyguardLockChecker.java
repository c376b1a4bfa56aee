/*
 * Reports whether the device has a secure lock screen. On API 23 and above it asks KeyguardManager
 * and maps a secure keyguard to the level 0x00020000. Below that it loads a class by a name built
 * at run time, constructs it with the Context through reflection, and invokes a no-argument method
 * for an integer level. Any exception during that lookup leaves the level at 0.
 * isSecureLockEnabled counts levels at or above 0x00020000 as secure; class, method and service
 * names all come from decodeString over keyBytes.
 */
package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class KeyguardLockChecker {

    public static boolean isSecureLockEnabled(Context context) {
        return getLockLevel(context) >= 0x00020000;
    }

    /**
     * @return the lock level, or 0 if it can't be determined
     */
    @SuppressLint("NewApi")
    private static int getLockLevel(Context context) {

        int res = 0;
        decodeString(43, -keyBytes[17], keyBytes[18]).intern();
        try {
            Class<?> clazz;
            Object instance;

            // SDK_INT > 22 sends API 23 and later down the KeyguardManager path.
            if (Build.VERSION.SDK_INT > 22) {
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(decodeString(keyBytes[15] + 1, keyBytes[15] + 1, keyBytes[15] + 1).intern());
                res = keyguardManager.isKeyguardSecure() ? 0x00020000 : 0;
            } else {
                // Loaded by name and built through a Context constructor. A missing class or
                // constructor lands in the catch.
                clazz = Class.forName(decodeString(43, -keyBytes[17], keyBytes[18]).intern());
                Constructor<?> constructor = clazz.getConstructor(Context.class);
                instance = constructor.newInstance(context);
                Method method = clazz.getMethod(decodeString(seed, +(keyBytes[26]), -(keyBytes[15])).intern());
                // The invoked method must return an Integer; a null result or another type throws
                // during the cast or unboxing, and the catch below leaves res at 0.
                res = (Integer) method.invoke(instance);
            }
        } catch (Exception e) {
            // lookup failed; report no lock
        }
        return res;
    }

    /**
     * Builds 4*lengthFactor+8 bytes. The first byte is 107-4*charOffset, and each later byte adds
     * keyBytes[keyIndex]+1 to the previous one, with keyIndex starting at 70-keyOffset and rising
     * by one. For lengthFactor 1 that gives 12 characters, each byte widened to a char with high
     * byte 0.
     */
    private static String decodeString(int keyOffset, int lengthFactor, int charOffset)
    {
        byte[] key = keyBytes;
        int keyIndex = 70 - keyOffset;
        int last = 4 * lengthFactor + 8;
        int value = 107 - 4 * charOffset;
        int index = 0;
        byte[] result = new byte[last];
        last--;
        while (true)
        {
            result[index] = (byte) value;
            if (index == last)
            {
                return new String(result, 0);
            }
            index++;
            value = value + key[keyIndex] + 1;
            keyIndex++;
        }
    }

    private static final byte[] keyBytes = new byte[] {
        31, -50, 94, -112, -3, 14, -52, 33, 16, -12, 12, -18, -22, 16, 17, -1, 3, -9, 2, -15, -20, 35, -21, 10, -4, 10, 4, 11, -3, -64, 50, 12, -11, 13, -4, -7, -6, -55, 58, 4, 5, -16, 12, -5, -14, 10, -63, 72, -15, -6, 2, -3, 14, -71, 29, 34, -13, 7, -28, 16, 18, -1, -16, 12, -5, -26, 30, -12, 2, 6, -7, 19, -19, 13, -21, 16, -15
    };

    /**
     * Passed as the keyOffset argument when building the method name in getLockLevel.
     */
    private static int seed = 66;
}
