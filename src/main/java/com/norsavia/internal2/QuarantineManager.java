package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatInfo;

/**
 * Told when a threat was removed by the user outside the SDK.
 */
interface QuarantineManager {
    void markThreatDeleted(ThreatInfo threat);
}
