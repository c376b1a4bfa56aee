package com.norsavia.antivirus.foldermonitor;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;

/**
 * Despite its name, objCure carries the ThreatType. The boolean from onVirusDetected goes back to
 * the monitor that called it.
 */
@PublicAPI
public interface FolderMonitorListener {
    /**
     * This method is called when a threat is detected.
     *
     * @param threatInfo Object contains information about threat.
     * @param objCure    Type of the threat.
     */
    boolean onVirusDetected(ThreatInfo threatInfo, ThreatType objCure);

    /**
     * This method is called when monitoring stops.
     *
     * @param folderMonitor Monitor that generates this event.
     */
    void onMonitorStop(FolderMonitor folderMonitor);
}
