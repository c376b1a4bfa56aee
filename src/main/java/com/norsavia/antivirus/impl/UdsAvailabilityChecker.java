/*
 * Asks native code whether UDS is available, passing the handle taken from the ServiceLocator
 * singleton.
 */
package com.norsavia.antivirus.impl;

import com.evvania.ksn.locator.ServiceLocator;

public final class UdsAvailabilityChecker {

    public static boolean isUdsAvailable() {
        return isAvailable(ServiceLocator.getInstance().getHandle());
    }

    private static native boolean isAvailable(int handle);
}
