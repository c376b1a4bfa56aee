package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of each threat that the real-time monitor finds.
 */
@PublicAPI
public interface MonitorEventListener {
    void onMonitorEvent(ThreatInfo threatInfo, ThreatType threatType);
}
