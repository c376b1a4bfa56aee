package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of each suspicious object that a scan finds.
 */
@PublicAPI
public interface ScannerSuspiciousEventListener {
    void onScanEvent(ThreatInfo threatInfo, SuspiciousThreatType threatType);
}
