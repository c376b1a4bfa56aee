package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Kind of a detected threat: from its virus name (ThreatTypeMapper), or from the cloud reputation
 * service (Uds).
 */
@PublicAPI
public enum ThreatType {
    None,
    Malware,
    Riskware,
    Adware,
    UdsMalware,
    UdsPhishing
}
