package com.norsavia.antivirus.appmonitor;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;

/**
 * Told of the threats found in installed or updated applications.
 */
@PublicAPI
public interface AppInstallationMonitorListener {
    /**
     * @return true to stop the application's scan
     */
    boolean onVirusDetected(ThreatInfo threatInfo, ThreatType threatType);
}
