package com.norsavia.internal2;

import java.io.File;

/**
 * Read-only device properties. Every getter takes no arguments.
 */
public interface DeviceInfo {
    int getScreenDensity();

    String getLocale();

    short getBatteryLevel();

    String getOsVersion();

    String getModel();

    File getDataDir();

    File getCacheDir();

    String getSerial();

    int getSdkLevel();

    String getTimeZone();

    String getDeviceId();

    String getMacAddress();

    String getAndroidId();

    String getWifiName();

    String getCountry();
}
