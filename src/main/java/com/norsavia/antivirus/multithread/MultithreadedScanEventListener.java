package com.norsavia.antivirus.multithread;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;

/**
 * Interface defining the interaction between {@link com.norsavia.antivirus.multithread.MultithreadedScanner} and its listeners. The listeners are notified
 * about different scan events by corresponding callback methods.
 */

@PublicAPI
public interface MultithreadedScanEventListener {
    /**
     * Called when scan of file started.
     * @param objectInfo general information about the scanned object.
     */
    void onScanObjectBegin(ObjectInfo objectInfo);

    /**
     * Called when scan of file finished.
     * @param objectInfo general information about the scanned object.
     * @param status the scanning verdict.
     */
    void onScanObjectEnd(ObjectInfo objectInfo, ObjectStatus status);

    /**
     * Provides information about detected malware.
     * @param objectInfo general information about the scanned object.
     * @param threatInfo threat details.
     * @param threatType type of found malware.
     */
    void onMalwareDetected(ObjectInfo objectInfo, ThreatInfo threatInfo, ThreatType threatType);

    /**
     * Provides information about a detected suspicious object.
     * @param objectInfo general information about the scanned object.
     * @param threatInfo threat details.
     * @param threatType type of found suspicious.
     */
    void onSuspiciousDetected(ObjectInfo objectInfo, ThreatInfo threatInfo, SuspiciousThreatType threatType);
}
