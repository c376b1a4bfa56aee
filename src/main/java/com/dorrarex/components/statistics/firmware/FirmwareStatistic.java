package com.dorrarex.components.statistics.firmware;

/**
 * The device's firmware as the firmware statistics report it: the build fields as bytes, and
 * whether the device is rooted.
 */
public class FirmwareStatistic {
    public boolean mIsRooted;
    public byte[] mDeviceName;
    public byte[] mDisplay;
    public byte[] mFingerprint;
    public byte[] mId;
    public byte[] mManufacturer;
    public byte[] mModel;
    public byte[] mProduct;
    public byte[] mType;
    public byte[] mCodename;
    public byte[] mIncremental;
    public byte[] mRelease;
}
