package com.norsavia.internal2;

import com.norsavia.antivirus.SuspiciousThreatType;

/**
 * A suspicious finding of a scan: the verdict and how it is suspicious.
 */
public final class SuspiciousEntry {
    public final MalwareVerdict threat;
    public final SuspiciousThreatType type;

    public SuspiciousEntry(MalwareVerdict threat, SuspiciousThreatType type) {
        this.threat = threat;
        this.type = type;
    }
}
