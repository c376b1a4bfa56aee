package com.dorrarex.components.cloudinfo;

import com.evvania.ksn.locator.ServiceLocator;

public class CloudInfoService {

    private static native long getMobileThreatsImpl(int ksnInstanceHandle);

    /**
     * Fetches the native handle on every call instead of caching it.
     */
    public long getMobileThreats() {
        return getMobileThreatsImpl(ServiceLocator.getInstance().getHandle());
    }
}
