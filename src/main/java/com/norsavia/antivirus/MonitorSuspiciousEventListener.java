package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of each suspicious object that the real-time monitor finds.
 */
@PublicAPI
public interface MonitorSuspiciousEventListener {
    void onMonitorEvent(ThreatInfo threatInfo, SuspiciousThreatType threatType);
}
