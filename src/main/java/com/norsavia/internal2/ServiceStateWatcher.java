package com.norsavia.internal2;

import android.telephony.ServiceState;

/**
 * Told of each service-state change by {@link PhoneStateMonitor}.
 */
interface ServiceStateWatcher {
    /**
     * @return true to stop watching
     */
    boolean handle(ServiceState serviceState);
}
