package com.norsavia.internal2;

import android.os.Build;

import com.norsavia.license.SdkLicenseViolationException;

import java.io.File;

/**
 * Checks the device for root: a build signed with test keys, or an su binary in one of the
 * usual directories.
 */
public class FullScanner {
    static final String[] SU_DIRS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/", "/su/bin/"
    };

    public boolean scanForThreats() throws SdkLicenseViolationException {
        LicenseChecker.check();
        return isRooted();
    }

    static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
