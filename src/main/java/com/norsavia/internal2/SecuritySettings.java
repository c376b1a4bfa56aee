/*
 * Answers yes/no questions about device security state for a SystemSecuritySetting value.
 * isSecuritySettingEnabled sends each enum case to a private check. Some compare a setting read
 * through readSettingInt with 1, using Settings.Global on API 17 and above and Settings.Secure
 * below. Others query DevicePolicyManager encryption status, read a Settings.System flag, or ask
 * KeyguardLockChecker about the lock screen. Setting keys and the service name are built at run
 * time by decodeString, and createChecker hands the Context to a SettingsSecurityChecker.
 */
package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;

public final class SecuritySettings {

    public static SecurityChecker createChecker(Context context) {
        return new SettingsSecurityChecker(context);
    }

    @SuppressLint("InlinedApi")
    private static boolean isUnknownSourcesEnabled(Context context) {
        // The same decoded key is passed for both the Global and the Secure lookup.
        return readSettingInt(context,
                decodeString(keyBytes[27], keyBytes[27] | 0x26, keyBytes[46]),
                decodeString(keyBytes[27], keyBytes[27] | 0x26, keyBytes[46])
        ) == 1;
    }

    @SuppressLint("InlinedApi")
    private static boolean isUsbDebuggingOn(Context context) {
        return readSettingInt(context,
                decodeString(keyBytes[63], keyBytes[35], keyBytes[26]),
                decodeString(keyBytes[63], keyBytes[35], keyBytes[26])
        ) == 1;
    }

    @SuppressLint("InlinedApi")
    private static boolean isBluetoothOn(Context context) {
        return readSettingInt(context,
                decodeString(-keyBytes[32], keyBytes[27], keyBytes[27] | 0x11),
                decodeString(-keyBytes[32], keyBytes[27], keyBytes[27] | 0x11)
        ) == 1;
    }

    /**
     * A missing setting reads as the default 0, so every caller comparing with 1 reports false for
     * it.
     */
    @SuppressLint("NewApi")
    private static int readSettingInt(Context context, String settingKeyV17, String settingKey) {
        int settingValue = 0;
        // JELLY_BEAN_MR1 is API 17, from which these keys are read through Settings.Global.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settingValue = android.provider.Settings.Global
                    .getInt(context.getContentResolver(), settingKeyV17, 0);
        } else {
            settingValue = android.provider.Settings.Secure
                    .getInt(context.getContentResolver(), settingKey, 0);
        }
        return settingValue;
    }


    /**
     * @return returns true if functionality is supported by the system
     */
    private static boolean isDeviceEncryptionSupported(Context context) {
        boolean ret = false;

        // Below Honeycomb (API 11), this check and isDeviceEncrypted both return false without
        // querying the system.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            DevicePolicyManager devicePolicyManager =
                    (android.app.admin.DevicePolicyManager) context.getSystemService(
                            decodeString(keyBytes[46], keyBytes[37], keyBytes[35]));
            // Any status other than unsupported counts, including inactive, so this reports
            // capability rather than current state.
            if (devicePolicyManager != null
                    && devicePolicyManager.getStorageEncryptionStatus() != android.app.admin.DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * @return returns true if user's personal data stored on the device encrypted
     */
    private static boolean isDeviceEncrypted(Context context) {
        boolean ret = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.app.admin.DevicePolicyManager devicePolicyManager =
                    (android.app.admin.DevicePolicyManager) context.getSystemService(
                            decodeString(keyBytes[46], keyBytes[37], keyBytes[35]));
            int status = devicePolicyManager.getStorageEncryptionStatus();
            // Only the active status counts; every other status returns false.
            if (status == android.app.admin.DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * @return returns true if password is by default visible
     */
    private static boolean isPasswordVisible(Context context) {
        final android.content.ContentResolver cr = context.getContentResolver();
        // Read from Settings.System with default 0, so an absent value means not visible.
        return (android.provider.Settings.System.getInt
                (cr, decodeString(keyBytes[46], keyBytes[46] | 0x11, keyBytes[27]), 0) == 1);

    }

    static boolean isSecuritySettingEnabled(SystemSecuritySetting setting, Context context) {

        boolean ok = false;
        switch (setting) {
            case UsbDebugOn:
                ok = isUsbDebuggingOn(context);
                break;
            case InstallNonMarketAppsAllowed:
                ok = isUnknownSourcesEnabled(context);
                break;
            case ActivePasswordProtection:
                ok = KeyguardLockChecker.isSecureLockEnabled(context);
                break;
            case DeviceEncryptionSupported:
                ok = isDeviceEncryptionSupported(context);
                break;
            case DeviceEncrypted:
                ok = isDeviceEncrypted(context);
                break;
            case BluetoothOn:
                ok = isBluetoothOn(context);
                break;
            case PasswordVisible:
                ok = isPasswordVisible(context);
                break;
            default:
                // Reached only for enum values without a case above; the message is a decoded
                // prefix followed by the setting's name.
                throw new IllegalArgumentException(decodeString(keyBytes[4], keyBytes[46], keyBytes[46] | 0x14) + setting);
        }

        return ok;
    }

    /**
     * Produces 23-lengthOffset bytes. The first byte is 115-charOffset, and each later byte
     * subtracts keyBytes[keyIndex] and adds 7, with keyIndex starting at 80-2*keyOffset. Callers
     * pass entries of keyBytes itself as arguments. For isUnknownSourcesEnabled, lengthOffset is
     * keyBytes[27], which is 0, giving 23 characters; for isUsbDebuggingOn, keyBytes[63] is 12,
     * giving 11. The result is interned.
     */
    private static String decodeString(int lengthOffset, int keyOffset, int charOffset)
    {
        int keyIndex = 80 - 2 * keyOffset;
        int index = 0;
        byte[] key = keyBytes;
        int last = 23 - lengthOffset;
        int value = 115 - charOffset;
        byte[] result = new byte[last];
        last--;
        while (true)
        {
            result[index] = (byte) value;
            if (index++ == last)
            {
                return new String(result, 0).intern();
            }
            value = value - key[keyIndex] + 7;
            keyIndex++;
        }

    }

    private static final byte[] keyBytes = new byte[] {
        8, -75, -68, -79, 2, 2, 6, 26, -4, 7, 20, -8, 6, 8, 22, -7, 19, -10, 14, 13, -8, 28, 5, -8, 7, 4, 18, 0, -1, 31, -10, 22, -11, 7, 3, 15, 4, 21, 6, -10, 20, 13, 5, 13, -10, 8, 10, 10, 13, -15, 4, 9, 10, 1, -2, 20, 6, -3, 14, 8, -18, 2, 5, 12, 7, 8, 4, 5, 22, 8, 75, -76, 21, -8, 7, 18, 2, 14, 52, 33, -3, -2, 23, -8, 12, 7, 2, 19, 16, -9, 8
    };

    private static int FixedValue = 189;
}
