/*
 * Reports a mobile threat count through the ThreatCounter contract: getCount delegates to
 * getMobileThreats, which passes the ServiceLocator singleton's handle to a native method.
 */
package com.dorrarex.components.cloudinfo;

import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.internal2.ThreatCounter;

public class CloudInfoService extends ThreatCounter {

    private static native long getMobileThreatsImpl(int ksnInstanceHandle);

    public long getMobileThreats() {
        return getMobileThreatsImpl(ServiceLocator.getInstance().getHandle());
    }

    @Override
    public long getCount() {
        return getMobileThreats();
    }
}
