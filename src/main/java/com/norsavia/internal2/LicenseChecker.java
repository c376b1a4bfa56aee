package com.norsavia.internal2;

import com.norsavia.license.SdkLicense;
import com.norsavia.license.SdkLicenseClientIdException;
import com.norsavia.license.SdkLicenseViolationException;

/**
 * The key licence check in front of the licensed public calls: it throws unless the SDK's licence
 * is valid, with {@link SdkLicenseClientIdException} when the client's user ID, which a per-user
 * licence waits for, is overdue. Callers use it as {@link #check()}, {@link #verify()} and
 * {@link #checkLicense()}.
 */
public final class LicenseChecker {
    private LicenseChecker() {
    }

    public static void check() throws SdkLicenseViolationException {
        SdkLicense license = LicenseHolder.getLicense();
        if (license == null || !license.isValid()) {
            if (license instanceof BaseLicense && ((BaseLicense) license).isActive()) {
                throw new SdkLicenseClientIdException();
            }
            throw new SdkLicenseViolationException();
        }
    }

    public static void verify() throws SdkLicenseViolationException {
        check();
    }

    public static void checkLicense() throws SdkLicenseViolationException {
        check();
    }
}
