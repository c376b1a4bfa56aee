package com.dorrarex.components.systemsecurity;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The system settings that a security checker reports on.
 */
@PublicAPI
public enum SystemSecuritySetting {
    UsbDebugOn,
    InstallNonMarketAppsAllowed,
    ActivePasswordProtection,
    DeviceEncryptionSupported,
    DeviceEncrypted,
    BluetoothOn,
    PasswordVisible
}
