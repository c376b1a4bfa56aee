/*
 * Connects Java callers to a native update check that is tied to the device. The constructor
 * passes six identifiers from DeviceInfo to init and keeps the int it returns. Each checkEntries
 * call hands that int and six request strings to check and returns its boolean array unchanged.
 * isConfigValid and getUrls are static and need no instance.
 */
package com.dorrarex.components.updater;

import com.norsavia.internal2.DeviceInfo;

public final class TinyUpdater {
    /**
     * Set once from init and never inspected in Java; it is only passed back to check and free.
     */
    private final int nativeHandle;

    public TinyUpdater(DeviceInfo deviceInfo) {
        nativeHandle = init(deviceInfo.getDeviceId(),
                            deviceInfo.getSerial(),
                            deviceInfo.getMacAddress(),
                            deviceInfo.getAndroidId(),
                            deviceInfo.getWifiName(),
                            deviceInfo.getModel());
    }

    public boolean[] checkEntries(String serverUrl,
                                  String questToken,
                                  String deviceIdHash,
                                  String productId,
                                  String version,
                                  String checksum) {
        return check(nativeHandle,
                     serverUrl,
                     questToken,
                     deviceIdHash,
                     productId,
                     version,
                     checksum);
    }

    public static native boolean isConfigValid(String certPath, int admin);

    public static native String[] getUrls(String serverUrl, String addonId, int customerId);

    private static native int  init(String deviceId, String serialNumber, String macAddress, String androidId, String wifiName, String model);
    private static native void free(int handle);
    private static native boolean[] check(int handle,  String serverUrl,
                                                String questToken,
                                                String deviceIdHash,
                                                String productId,
                                                String version,
                                                String checksum);

    @Override
    protected void finalize() throws Throwable {
        // Runs when the collector finalizes the object, after which the handle has been passed to
        // free and must not reach check again.
        free(nativeHandle);
        super.finalize();
    }
}
