package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of each scan event: its type, the result code and the object's threat details; the
 * returned code tells the scanner how to go on.
 */
@PublicAPI
public interface ScannerEventListener {
    int onScanEvent(int eventType, int result, ThreatInfo threatInfo, ThreatType threatType);
}
