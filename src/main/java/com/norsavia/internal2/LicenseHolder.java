package com.norsavia.internal2;

import com.norsavia.license.SdkLicense;

/**
 * Holds the SDK's key licence, which the start creates. Until then there is none, and
 * {@link LicenseChecker} refuses.
 */
public final class LicenseHolder {
    private static SdkLicense license;

    private LicenseHolder() {
    }

    public static SdkLicense getLicense() {
        return license;
    }
}
