package com.norsavia.antivirus.appmonitor;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;

/**
 * Told of the suspicious applications found among installed or updated ones.
 */
@PublicAPI
public interface AppInstallationMonitorSuspiciousListener {
    void onSuspiciousDetected(ThreatInfo threatInfo, SuspiciousThreatType threatType);
}
