package com.norsavia.internal2;

public final class ProductInfo {
    private static volatile String cachedName = null;
    private static volatile int cachedCode = -1;
    private static volatile boolean enabled = true;
    private static volatile String overrideValue = null;

    /**
     * Synchronized so the name is looked up at most once.
     */
    public synchronized static String getName() {
        if (cachedName == null) {
            cachedName = LicenseUtils.getLicenseFileName();
        }
        return cachedName;
    }

    public static String getOverrideValue() {
        return overrideValue;
    }

    public static int getCode() {
        // Not synchronized, so concurrent first calls may each query; -1 is the unset marker, and
        // a result of -1 is queried again on every call.
        if (cachedCode == -1) {
            cachedCode = LicenseManager2.getInstance().getMaxDevices();
        }
        return cachedCode;
    }
}
