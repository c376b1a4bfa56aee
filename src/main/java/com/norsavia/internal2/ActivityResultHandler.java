package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatInfo;

/**
 * Gets each threat that the real-time monitor reports; true when it was handled.
 */
interface ActivityResultHandler {
    boolean onThreatDetected(ThreatInfo verdict);
}
