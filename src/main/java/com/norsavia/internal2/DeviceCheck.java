package com.norsavia.internal2;

/**
 * Whether the bases have a build for this device's architecture.
 */
final class DeviceCheck {
    private DeviceCheck() {
    }

    static boolean isSupported() {
        return ThreatDatabaseInfo.getAbiFileName() != null;
    }
}
