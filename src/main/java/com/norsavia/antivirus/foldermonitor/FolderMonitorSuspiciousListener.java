package com.norsavia.antivirus.foldermonitor;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;

/**
 * Told of the suspicious objects that a folder monitor finds.
 */
@PublicAPI
public interface FolderMonitorSuspiciousListener {
    void onSuspiciousDetected(ThreatInfo threatInfo, SuspiciousThreatType threatType);
}
