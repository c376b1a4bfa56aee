package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.impl.ScanOrigin;

/**
 * Records what the engine reports of a scanned object and answers what to do with it.
 */
public interface ScanEventCallback {
    ThreatRecord onScanEvent(int eventType, int resultCode, MalwareVerdict verdict, ThreatType threatType,
                             int flags, ScanOrigin origin);
}
